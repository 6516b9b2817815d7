// Stand-in for the game client, with no window or rendering: started by a loader's launcher, it prints the current
// screen and reads commands from standard input (see the README).
package net.minecraft.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.server.packs.repository.PackRepository;

public class Minecraft {
    private static Minecraft instance;
    public final File gameDirectory;
    public final GameRenderer gameRenderer = new GameRenderer();
    private final Window window;
    private final PackRepository resourcePackRepository;
    private final ShaderManager shaderManager = new ShaderManager();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final Loader loader;
    private Screen screen;
    private boolean inWorld;

    /** A mod loader: loads its mods and fires its events. */
    public interface Loader {
        void load(Minecraft game) throws Exception;
        void screenInit(Screen screen);
        void join();
        void leave();
    }

    private Minecraft(File gameDirectory, Window window, Loader loader) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.window = window;
        this.loader = loader;
        resourcePackRepository = new PackRepository(gameDirectory.toPath().resolve("resourcepacks"));
    }

    public static void launch(String[] args, Loader loader) throws Exception {
        Map<String, String> options = new HashMap<>(Map.of("--gameDir", "run", "--width", "854", "--height", "480"));
        for (int i = 0; i + 1 < args.length; i += 2) options.put(args[i], args[i + 1]);
        Window window = new Window(Integer.parseInt(options.get("--width")), Integer.parseInt(options.get("--height")));
        Minecraft game = new Minecraft(new File(options.get("--gameDir")), window, loader);
        loader.load(game);
        game.run(new BufferedReader(new InputStreamReader(System.in)), System.out);
    }

    public static Minecraft getInstance() { return instance; }
    public Window getWindow() { return window; }
    public PackRepository getResourcePackRepository() { return resourcePackRepository; }
    public ShaderManager getShaderManager() { return shaderManager; }
    /** Runs the task on the game's thread after the current command. */
    public void execute(Runnable task) { tasks.add(task); }

    public CompletableFuture<Void> reloadResourcePacks() {
        CompletableFuture<Void> done = new CompletableFuture<>();
        execute(() -> {
            try {
                // Only the shader manager reloads, from this repository, once the current command
                // ends; the real game reloads all its resource listeners asynchronously.
                shaderManager.reload(resourcePackRepository);
                done.complete(null);
            } catch (IOException | RuntimeException failure) {
                done.completeExceptionally(failure);
            }
        });
        return done;
    }

    /** Inits the screen at GUI scale 2, then fires the loader's screen-init event. */
    public void setScreenAndShow(Screen screen) {
        this.screen = screen;
        if (screen == null) return;
        // The GUI scale is fixed here, with odd sizes rounded up (1919 x 1079 gives 960 x 540),
        // whereas the real game takes its scale from its options and window size.
        screen.init(this, (window.getWidth() + 1) / 2, (window.getHeight() + 1) / 2);
        loader.screenInit(screen);
    }

    private void run(BufferedReader in, PrintStream out) throws IOException {
        setScreenAndShow(new TitleScreen());
        print(out);
        for (String line; (line = in.readLine()) != null && !(line = line.trim()).equals("quit"); ) {
            out.println("> " + line);
            try {
                String refusal = command(line);
                // Queued tasks run right after each command and before the screen is printed, so a
                // reload's whenComplete has already finished in the next dump; the real game
                // drains them each frame.
                for (Runnable task; (task = tasks.poll()) != null; ) task.run();
                if (refusal != null) out.println(refusal);
            } catch (RuntimeException failure) {
                out.println("Failed: " + failure);
            }
            print(out);
        }
    }

    /** Carries out a command, or says why it can't. */
    private String command(String line) {
        String[] words = line.split(" ", 2);
        switch (words[0]) {
            case "click":
                for (Button button : screen == null ? List.<Button>of() : List.copyOf(screen.children())) {
                    if (words.length > 1 && button.getMessage().getString().equals(words[1])) {
                        button.onPress();
                        return null;
                    }
                }
                return "No such button here.";
            case "pause":
                if (!inWorld) return "Not in a world.";
                setScreenAndShow(new PauseScreen());
                return null;
            case "join":
                if (inWorld) return "Already in a world.";
                inWorld = true;
                setScreenAndShow(null);
                loader.join();
                return null;
            case "leave":
                if (!inWorld) return "Not in a world.";
                inWorld = false;
                loader.leave();
                setScreenAndShow(new TitleScreen());
                return null;
            default:
                return "Commands: click LABEL, pause, join, leave, quit.";
        }
    }

    private void print(PrintStream out) {
        if (screen == null) {
            out.println("== In a world, no screen");
        } else {
            out.println("== " + screen.getTitle().getString() + " (" + screen.width + " x " + screen.height + ")");
            screen.children().forEach(button -> out.println("  " + button));
            GuiGraphics graphics = new GuiGraphics();
            screen.render(graphics, 0, 0, 0);
            graphics.lines.forEach(text -> out.println("  text: " + text));
        }
        Object current = gameRenderer.currentPostEffect() == null ? "none" : gameRenderer.currentPostEffect();
        out.println("  status: post effects requested " + gameRenderer.getRequestedPostEffects() + ", current " + current
                + "; selected packs " + resourcePackRepository.getSelectedIds());
    }
}
