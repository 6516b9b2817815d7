// Stand-in for Fabric Loader and the Mixin runtime: reads each fabric.mod.json, applies the @Invoker accessors of its
// mixin configs as a -javaagent (the target implements the accessor, whose methods call the named ones), calls the
// client entrypoints and fires Fabric API's events for the game.
package net.fabricmc.loader;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

public final class FabricLauncher implements Minecraft.Loader, ClassFileTransformer {
    private static Instrumentation instrumentation;
    /** Accessor mixins by their target's internal name. */
    private final Map<String, List<ClassNode>> accessors = new HashMap<>();
    private final List<String> entrypoints = new ArrayList<>();

    public static void premain(String options, Instrumentation instrumentation) { FabricLauncher.instrumentation = instrumentation; }

    public static void main(String[] args) throws Exception {
        if (instrumentation == null) throw new IllegalStateException("Start with -javaagent: on the stubs jar.");
        FabricLauncher launcher = new FabricLauncher();
        ClassLoader loader = FabricLauncher.class.getClassLoader();
        for (URL metadata : Collections.list(loader.getResources("fabric.mod.json"))) {
            JsonObject mod = json(metadata);
            for (JsonElement config : mod.getAsJsonArray("mixins")) launcher.applyMixins(loader, config.getAsString());
            mod.getAsJsonObject("entrypoints").getAsJsonArray("client").forEach(entrypoint -> launcher.entrypoints.add(entrypoint.getAsString()));
        }
        instrumentation.addTransformer(launcher);
        Minecraft.launch(args, launcher);
    }

    private static JsonObject json(URL url) throws Exception {
        try (var in = url.openStream()) { return JsonParser.parseString(new String(in.readAllBytes())).getAsJsonObject(); }
    }

    private void applyMixins(ClassLoader loader, String config) throws Exception {
        JsonObject mixins = json(loader.getResource(config));
        // Only the config's client list is read and only @Invoker methods become code, whereas
        // Mixin also applies the mixins and server lists and its other annotations.
        for (JsonElement name : mixins.getAsJsonArray("client")) {
            ClassNode mixin = new ClassNode();
            try (var in = loader.getResourceAsStream((mixins.get("package").getAsString() + "." + name.getAsString()).replace('.', '/') + ".class")) { new ClassReader(in).accept(mixin, 0); }
            // The target is taken as the first class in the annotation's first value, so one class
            // target is handled, while Mixin accepts several targets, given as classes or as
            // names.
            String target = ((List<Type>) annotation(mixin.invisibleAnnotations, mixin.visibleAnnotations, "Mixin").values.get(1)).get(0).getInternalName();
            accessors.computeIfAbsent(target, ignored -> new ArrayList<>()).add(mixin);
            System.out.println("[Fabric] mixin " + mixin.name.replace('/', '.') + " applies to " + target.replace('/', '.'));
        }
    }

    private static AnnotationNode annotation(List<AnnotationNode> invisible, List<AnnotationNode> visible, String name) {
        return Stream.of(invisible, visible).filter(list -> list != null).flatMap(List::stream).filter(node -> node.desc.endsWith("/" + name + ";")).findFirst().orElse(null);
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        List<ClassNode> mixins = accessors.get(name);
        if (mixins == null) return null;
        ClassNode target = new ClassNode();
        new ClassReader(bytes).accept(target, 0);
        for (ClassNode mixin : mixins) {
            target.interfaces.add(mixin.name);
            for (MethodNode method : mixin.methods) {
                AnnotationNode invoker = annotation(method.invisibleAnnotations, method.visibleAnnotations, "Invoker");
                if (invoker == null) continue;
                MethodNode bridge = new MethodNode(Opcodes.ACC_PUBLIC, method.name, method.desc, null, null);
                bridge.visitVarInsn(Opcodes.ALOAD, 0);
                int slot = 1;
                for (Type argument : Type.getArgumentTypes(method.desc)) {
                    bridge.visitVarInsn(argument.getOpcode(Opcodes.ILOAD), slot);
                    slot += argument.getSize();
                }
                // The invoked name comes only from the annotation's value, whereas Mixin can also
                // derive it from the accessor method's own name.
                String invoked = (String) invoker.values.get(invoker.values.indexOf("value") + 1);
                bridge.visitMethodInsn(Opcodes.INVOKESPECIAL, name, invoked, method.desc, false);
                bridge.visitInsn(Type.getReturnType(method.desc).getOpcode(Opcodes.IRETURN));
                target.methods.add(bridge);
            }
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        target.accept(writer);
        return writer.toByteArray();
    }

    @Override
    public void load(Minecraft game) throws Exception {
        for (String entrypoint : entrypoints) {
            ((ClientModInitializer) Class.forName(entrypoint).getDeclaredConstructor().newInstance()).onInitializeClient();
            System.out.println("[Fabric] initialized client entrypoint " + entrypoint);
        }
    }

    @Override public void screenInit(Screen screen) { ScreenEvents.AFTER_INIT.invoker().afterInit(Minecraft.getInstance(), screen, screen.width, screen.height); }
    @Override public void join() { ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(null, null, Minecraft.getInstance()); }
    @Override public void leave() { ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(null, Minecraft.getInstance()); }
}
