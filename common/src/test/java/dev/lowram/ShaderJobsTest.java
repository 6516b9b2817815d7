/*
 * Starts a mod loader's launcher in a JVM of its own against a fresh game folder. It types
 * commands such as join, pause and click LABEL into the game's standard input, then checks the
 * screen dumps and status lines the game prints. Subclasses supply only the launcher class and the
 * status text that means the shader effect is on or off, so each test here runs once for each
 * loader. Tests put shader files in place through shader, drive the game with play, then read the
 * generated runtime pack with runtimeFile.
 */
package dev.lowram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs both parts share, each run as the README starts a part: its launcher in a JVM of its own, typed to. */
abstract class ShaderJobsTest {
    /**
     * JUnit gives each test method its own empty folder, so no shader, resource pack or pack
     * selection carries over from one test to the next.
     */
    @TempDir
    Path gameDir;

    abstract String launcher();

    /**
     * The exact status fragment printed while the applied shader is active; the two loaders report
     * it in different ways.
     */
    abstract String effectOn();

    abstract String effectOff();

    /** What the game prints for these commands; this JVM's options, such as an agent, carry over. */
    String play(String commands, String... options) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
        // The parent's JVM arguments are copied so that a -javaagent, which the Fabric launcher's
        // main refuses to run without, reaches the child too.
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), launcher(), "--gameDir", gameDir.toString()));
        // Extra options follow --gameDir and are read in pairs, so --width and --height replace
        // the default 854 x 480.
        command.addAll(List.of(options));
        Process game = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Closing the input gives the game's command loop end of stream, which ends it; without
        // this the game would wait for more lines and readAllBytes would never return.
        try (OutputStream input = game.getOutputStream()) {
            input.write(commands.getBytes(StandardCharsets.UTF_8));
        }
        String output = new String(game.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A nonzero exit fails the test, with the whole output as the message.
        assertEquals(0, game.waitFor(), output);
        return output;
    }

    Path shader(String name, String text) throws Exception {
        Path folder = Files.createDirectories(gameDir.resolve("shaderpacks/lowram"));
        return Files.writeString(folder.resolve(name), text);
    }

    String runtimeFile(String path) throws Exception {
        return Files.readString(gameDir.resolve("resourcepacks/lowram-runtime").resolve(path));
    }

    @Test
    void titleAndPauseScreensGetOneShadersButtonAndTheDefaultShaders() throws Exception {
        shader("passthrough.vsh", "// edited by the user");
        String output = play("join\npause\nclick Shaders\n");
        // 427 x 240 is the default 854 x 480 window at GUI scale 2.
        String button = " (427 x 240)\n  button 'Shaders' at 315, 8, 104 x 20";
        assertTrue(output.contains("Title Screen" + button) && output.contains("Game Menu" + button), output);
        // Three pieces means exactly two Shaders buttons in all the output: one on the title
        // screen, one on the pause menu, and none on the Shaders screen itself.
        assertEquals(3, output.split("button 'Shaders'").length, output);
        assertEquals("// edited by the user", Files.readString(gameDir.resolve("shaderpacks/lowram/passthrough.vsh")));
        assertTrue(Files.readString(gameDir.resolve("shaderpacks/lowram/passthrough.fsh")).contains("texture(InSampler"));
    }

    @Test
    void shadersScreenListsBothHalvesIgnoringCaseAndDoneReturnsToTheParent() throws Exception {
        shader("b.fsh", "b");
        shader("A.vsh", "a");
        shader("notes.txt", "not a shader");
        String output = play("join\npause\nclick Shaders\nclick Done\n");
        String screen = output.substring(output.indexOf("== Shaders"), output.indexOf("text: Folder"));
        // Files sort ignoring case, so A.vsh comes before b.fsh; notes.txt is left out; the toggle
        // and Done buttons come after the files.
        assertEquals(List.of("A.vsh", "b.fsh", "passthrough.fsh", "passthrough.vsh", "Shader: OFF", "Done"),
                screen.lines().skip(1).filter(line -> line.contains("'")).map(line -> line.substring(line.indexOf('\'') + 1, line.lastIndexOf('\''))).toList());
        assertTrue(output.substring(output.lastIndexOf(">")).startsWith("> click Done\n== Game Menu"), output);
    }

    @Test
    void pressingAFileAppliesItsPairThroughTheRuntimePack() throws Exception {
        shader("water.vsh", "// water vertex");
        shader("water.fsh", "// water fragment");
        // An odd window of 1919 x 1079 tests the rounding: the expected post effect size of 960 x
        // 540 is half of it, rounded up.
        String output = play("click Shaders\nclick water.fsh\nclick water.vsh\n", "--width", "1919", "--height", "1079");
        assertTrue(output.contains("text: Active shader: water\n  text: Applied water.\n"), output);
        assertTrue(output.endsWith(effectOn() + "; selected packs [vanilla, lowram-runtime]\n"), output);
        assertTrue(runtimeFile("assets/lowram/post_effect/current.json").contains("\"width\": 960, \"height\": 540"));
        assertEquals("// water vertex", runtimeFile("assets/lowram/shaders/core/current.vsh"));
        assertEquals("// water fragment", runtimeFile("assets/lowram/shaders/post/current.fsh"));
        assertTrue(runtimeFile("assets/lowram/shaders/post/passthrough.fsh").contains("texture(InSampler"));
    }

    @Test
    void toggleRefusesBeforeAnApplyThenTurnsTheShaderOffAndOn() throws Exception {
        String output = play("click Shaders\nclick Shader: OFF\nclick passthrough.vsh\nclick Shader: ON\nclick Shader: OFF\n");
        // Splitting on the prompt makes steps[n] the output of the nth command. Step 2 is the
        // refused toggle, step 3 the apply that turns the shader on, and steps 4 and 5 the toggles
        // off and back on.
        String[] steps = output.split("> ");
        assertTrue(steps[2].contains("Apply a shader first") && steps[2].contains(effectOff()), steps[2]);
        assertTrue(steps[3].contains("button 'Shader: ON'") && steps[3].contains(effectOn()), steps[3]);
        assertTrue(steps[4].contains("button 'Shader: OFF'") && steps[4].contains(effectOff()), steps[4]);
        assertTrue(steps[5].contains("button 'Shader: ON'") && steps[5].contains(effectOn()), steps[5]);
    }

    @Test
    void joiningAndLeavingAWorldEachClearTheShader() throws Exception {
        String apply = "click Shaders\nclick passthrough.fsh\n";
        String output = play(apply + "click Done\njoin\npause\n" + apply + "leave\nclick Shaders\n");
        // Steps 4 and 8 are join and leave, which both clear the effect. Steps 6 and 9 reopen the
        // Shaders screen and find no active shader.
        String[] steps = output.split("> ");
        assertTrue(steps[4].startsWith("join") && steps[4].contains(effectOff()), steps[4]);
        assertTrue(steps[6].contains("Active shader: none"), steps[6]);
        assertTrue(steps[7].contains(effectOn()), steps[7]);
        assertTrue(steps[8].startsWith("leave") && steps[8].contains(effectOff()), steps[8]);
        assertTrue(steps[9].contains("Active shader: none"), steps[9]);
    }

    @Test
    void failedAppliesShowTheirErrorAndKeepThePreviousShader() throws Exception {
        // One byte over 1 MiB fails with the size message, while the empty file fails only when
        // the game loads it; after both, passthrough stays active.
        shader("big.fsh", "x".repeat(1024 * 1024 + 1));
        shader("empty.fsh", "");
        String output = play("click Shaders\nclick passthrough.fsh\nclick big.fsh\nclick empty.fsh\n");
        String[] steps = output.split("> ");
        assertTrue(steps[3].contains("big.fsh exceeds the 1 MiB shader size limit."), steps[3]);
        assertTrue(steps[4].contains("Minecraft could not load the shader post effect."), steps[4]);
        assertTrue(steps[3].contains("Active shader: passthrough") && steps[4].contains("Active shader: passthrough"), output);
    }

    @Test
    void anotherPackAtTheRuntimePathIsLeftAlone() throws Exception {
        Path foreign = Files.createDirectories(gameDir.resolve("resourcepacks/lowram-runtime")).resolve("pack.mcmeta");
        // A pack.mcmeta the mod did not write marks the folder as another pack's; the apply is
        // refused and the file keeps its text.
        Files.writeString(foreign, "{\"pack\": {\"description\": \"Someone else's pack\"}}");
        String output = play("click Shaders\nclick passthrough.fsh\n");
        assertTrue(output.contains("The generated pack path is already used by another resource pack"), output);
        assertTrue(output.contains("Active shader: none"), output);
        assertEquals("{\"pack\": {\"description\": \"Someone else's pack\"}}", Files.readString(foreign));
    }

    @Test
    void aMissingHalfTakesTheDefaultAndARepeatedApplySelectsThePackOnce() throws Exception {
        shader("water.fsh", "// water fragment");
        // Only the fragment half exists, so the vertex half comes from the default
        // passthrough.vsh; applying twice still selects lowram-runtime just once.
        String output = play("click Shaders\nclick water.fsh\nclick water.fsh\n");
        assertTrue(output.endsWith("selected packs [vanilla, lowram-runtime]\n"), output);
        String vertex = runtimeFile("assets/lowram/shaders/core/current.vsh");
        assertEquals(Files.readString(gameDir.resolve("shaderpacks/lowram/passthrough.vsh")), vertex);
        assertTrue(vertex.contains("(gl_VertexID << 1) & 2, gl_VertexID & 2"), vertex);
    }
}
