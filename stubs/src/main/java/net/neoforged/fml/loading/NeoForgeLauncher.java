// Stand-in for the NeoForge loader: finds mods through META-INF/neoforge.mods.toml, constructs each @Mod class,
// registers its client @EventBusSubscriber classes on NeoForge.EVENT_BUS and posts the game's events there.
package net.neoforged.fml.loading;

import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class NeoForgeLauncher implements Minecraft.Loader {
    private static final String METADATA = "META-INF/neoforge.mods.toml";

    public static void main(String[] args) throws Exception {
        // The bus logs through Log4j, whose simple logger stands in for the loader's.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        Minecraft.launch(args, new NeoForgeLauncher());
    }

    @Override
    public void load(Minecraft game) throws Exception {
        ClassLoader loader = NeoForgeLauncher.class.getClassLoader();
        for (URL url : Collections.list(loader.getResources(METADATA))) {
            URI uri = url.toURI();
            Path root = uri.getScheme().equals("jar") ? FileSystems.newFileSystem(uri, Map.of()).getPath("/") : Path.of(uri).getParent().getParent();
            List<Class<?>> classes = new ArrayList<>();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : files.filter(file -> file.toString().endsWith(".class") && !file.endsWith("module-info.class")).toList()) {
                    String name = root.relativize(file).toString();
                    classes.add(Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader));
                }
            }
            // Mod ids are picked out by a regex over the file's text rather than by a TOML parser,
            // so every line of the form modId = "..." counts, whatever table it sits in.
            Matcher modIds = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(root.resolve(METADATA)));
            while (modIds.find()) load(modIds.group(1), classes);
        }
    }

    private static void load(String modId, List<Class<?>> classes) throws Exception {
        for (Class<?> type : classes) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod == null || !mod.value().equals(modId)) continue;
            // This stub calls only a no-argument constructor, unlike NeoForge, which can also pass
            // the mod's event bus, container or side to the constructor of the @Mod class.
            type.getDeclaredConstructor().newInstance();
            System.out.println("[NeoForge] constructed mod " + modId + ": " + type.getName());
        }
        for (Class<?> type : classes) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber == null || !subscriber.modid().equals(modId) || !Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) continue;
            NeoForge.EVENT_BUS.register(type);
            System.out.println("[NeoForge] registered " + type.getName() + " on NeoForge.EVENT_BUS");
        }
    }

    @Override public void screenInit(Screen screen) { NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(screen)); }
    @Override public void join() { NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn()); }
    @Override public void leave() { NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut()); }
}
