/*
 * Turns shader files kept in the game directory's shaderpacks/lowram folder into a generated
 * resource pack holding a two-pass post effect, then makes the game renderer use it. initialize
 * must run first, because it sets the directory paths that listShaders, apply and writeRuntimePack
 * read. apply reads the chosen pair, writes and selects the pack, reloads resources, and then, on
 * the client thread, records activeShader and turns the effect on. setEnabled and resetForWorld
 * change that shared static state and the renderer together.
 */
package dev.lowram.shader;

import dev.lowram.LowRam;
import dev.lowram.mixin.GameRendererAccessor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackFormat;
import net.minecraft.server.packs.repository.PackRepository;

public final class ShaderPackManager {
    /**
     * readShader rejects any shader source larger than this (1 MiB).
     */
    private static final long MAX_SHADER_BYTES = 1_048_576;
    private static final String RUNTIME_PACK_ID = "lowram-runtime";
    private static final Identifier POST_EFFECT = Identifier.fromNamespaceAndPath(LowRam.MOD_ID, "current");
    /**
     * Each side of the first pass's target is the window size divided by this, so the user shader
     * shades about a quarter of the pixels.
     */
    private static final int SHADER_RENDER_SCALE_DIVISOR = 2;

    private static Path packDirectory;
    private static Path runtimePackDirectory;
    private static String activeShader;
    private static boolean enabled;

    /**
     * Pass one runs the user shader on the main target and writes into a smaller "temp" target.
     * Pass two copies temp back to main with bilinear filtering, stretching it to full size. The
     * two %d slots take the temp width and height.
     */
    private static final String POST_EFFECT_CONFIG = """
        {
          "targets": { "temp": { "width": %d, "height": %d } },
          "passes": [
            {
              "vertex_shader": "lowram:core/current",
              "fragment_shader": "lowram:post/current",
              "inputs": [{ "sampler_name": "In", "target": "minecraft:main", "bilinear": true }],
              "output": "temp"
            },
            {
              "vertex_shader": "minecraft:core/screenquad",
              "fragment_shader": "lowram:post/passthrough",
              "inputs": [{ "sampler_name": "In", "target": "temp", "bilinear": true }],
              "output": "minecraft:main"
            }
          ]
        }
        """;
    /**
     * Draws one oversized triangle using only gl_VertexID. Vertices 0, 1 and 2 get uv (0,0), (2,0)
     * and (0,2), which covers the whole screen with texCoord running from 0 to 1 across it.
     */
    private static final String DEFAULT_VERTEX = """
        #version 330
        #extension GL_ARB_separate_shader_objects : require
        layout(location = 0) out vec2 texCoord;
        void main() {
            vec2 uv = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2);
            gl_Position = vec4(uv * 2.0 - 1.0, 0.0, 1.0);
            texCoord = uv;
        }
        """;
    /**
     * Copies the input sampler unchanged; it fills in a missing fragment half and is always the
     * second pass.
     */
    private static final String DEFAULT_FRAGMENT = """
        #version 330
        #extension GL_ARB_separate_shader_objects : require
        uniform sampler2D InSampler;
        layout(location = 0) in vec2 texCoord;
        layout(location = 0) out vec4 fragColor;
        void main() {
            fragColor = texture(InSampler, texCoord);
        }
        """;

    private ShaderPackManager() {}

    /**
     * This is called on every pause or title screen init, so it must be repeatable: directory
     * creation and writeDefault leave existing files alone. Any IO failure becomes an unchecked
     * IllegalStateException.
     */
    public static void initialize() {
        Path gameDirectory = Minecraft.getInstance().gameDirectory.toPath();
        packDirectory = gameDirectory.resolve("shaderpacks").resolve(LowRam.MOD_ID);
        runtimePackDirectory = gameDirectory.resolve("resourcepacks").resolve(RUNTIME_PACK_ID);
        try {
            Files.createDirectories(packDirectory);
            writeDefault("passthrough.vsh", DEFAULT_VERTEX);
            writeDefault("passthrough.fsh", DEFAULT_FRAGMENT);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not initialize LowRam shader pack directory", exception);
        }
    }

    /**
     * Returns the .vsh and .fsh files that sit directly in the pack folder, matched and sorted
     * case-insensitively by name; the two halves of a pair appear as separate entries.
     */
    public static List<Path> listShaders() throws IOException {
        try (Stream<Path> paths = Files.list(packDirectory)) {
            return paths.filter(Files::isRegularFile).filter(ShaderPackManager::isShader).sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase())).toList();
        }
    }

    public static String activeShader() { return activeShader; }
    public static boolean isEnabled() { return enabled; }
    public static Identifier postEffectId() { return POST_EFFECT; }
    public static Path packDirectory() { return packDirectory; }

    public static CompletableFuture<String> apply(Path selectedFile) throws IOException {
        Path normalized = selectedFile.toAbsolutePath().normalize();
        // A file counts only if it sits directly in the pack folder, so paths into subfolders or
        // anywhere else are refused.
        if (!normalized.getParent().equals(packDirectory.toAbsolutePath().normalize()) || !isShader(normalized)) throw new IOException("Select a .vsh or .fsh file from the LowRam shader pack folder.");
        String fileName = normalized.getFileName().toString();
        // Drops the four-character extension, so "water.fsh" gives "water".
        String baseName = fileName.substring(0, fileName.length() - 4);
        // The other half keeps the selected extension's case, so "WATER.FSH" pairs with "WATER.VSH".
        String extension = fileName.substring(fileName.length() - 4);
        Path vertexPath = packDirectory.resolve(baseName + extension.replace('f', 'v').replace('F', 'V'));
        Path fragmentPath = packDirectory.resolve(baseName + extension.replace('v', 'f').replace('V', 'F'));
        // A missing half falls back to the built-in pass-through source, so a lone .fsh still
        // forms a working pair.
        String vertex = Files.isRegularFile(vertexPath) ? readShader(vertexPath) : DEFAULT_VERTEX;
        String fragment = Files.isRegularFile(fragmentPath) ? readShader(fragmentPath) : DEFAULT_FRAGMENT;

        Minecraft client = Minecraft.getInstance();
        // The shader pass renders into a target scaled down from the window size, rounded up.
        int targetWidth = Math.max(1, (client.getWindow().getWidth() + SHADER_RENDER_SCALE_DIVISOR - 1) / SHADER_RENDER_SCALE_DIVISOR);
        // Example for both sizes: a 1921 by 1080 window gives (1921+1)/2 = 961 by 540, and
        // Math.max keeps a zero-size window at 1.
        int targetHeight = Math.max(1, (client.getWindow().getHeight() + SHADER_RENDER_SCALE_DIVISOR - 1) / SHADER_RENDER_SCALE_DIVISOR);
        writeRuntimePack(vertex, fragment, targetWidth, targetHeight);
        PackRepository repository = client.getResourcePackRepository();
        // The repository is rescanned so that a newly created pack folder can be found by id.
        repository.reload();
        String runtimePack = repository.getAvailableIds().stream().filter(id -> id.equals(RUNTIME_PACK_ID)).findFirst().orElseThrow(() -> new IOException("Minecraft did not discover the generated LowRam resource pack."));
        List<String> selectedPacks = new ArrayList<>(repository.getSelectedIds());
        // The pack is added only when absent, so repeated applies leave no duplicate entries.
        if (!selectedPacks.contains(runtimePack)) selectedPacks.add(runtimePack);
        repository.setSelected(selectedPacks);

        CompletableFuture<String> result = new CompletableFuture<>();
        // The reload callback moves onto the client thread through execute before it touches the
        // renderer or static state. The returned future completes there, and it fails on a reload
        // error or when the post chain did not load.
        client.reloadResourcePacks().whenComplete((ignored, failure) -> client.execute(() -> {
            if (failure != null) {
                result.completeExceptionally(failure);
                return;
            }
            if (client.getShaderManager().getPostChain(POST_EFFECT, LevelTargetBundle.MAIN_TARGETS) == null) {
                result.completeExceptionally(new IOException("Minecraft could not load the shader post effect."));
                return;
            }
            // activeShader and enabled change only after the post chain is confirmed loaded.
            activeShader = baseName;
            setEnabled(true);
            result.complete("Applied " + baseName + ".");
        }));
        return result;
    }

    /**
     * Returns false and changes nothing when asked to enable before any apply has succeeded.
     * Disabling clears the renderer's post effect only when it is this one, leaving any other
     * effect in place.
     */
    public static boolean setEnabled(boolean value) {
        if (value && activeShader == null) return false;
        enabled = value;
        GameRenderer renderer = Minecraft.getInstance().gameRenderer;
        if (value) ((GameRendererAccessor) renderer).lowram$setPostEffect(POST_EFFECT);
        else if (POST_EFFECT.equals(renderer.currentPostEffect())) renderer.clearPostEffect();
        return true;
    }

    /**
     * Runs on world join and disconnect, so a shader has to be applied again in each world.
     */
    public static void resetForWorld() {
        enabled = false;
        activeShader = null;
        GameRenderer renderer = Minecraft.getInstance().gameRenderer;
        if (POST_EFFECT.equals(renderer.currentPostEffect())) renderer.clearPostEffect();
    }

    private static void writeRuntimePack(String vertex, String fragment, int targetWidth, int targetHeight) throws IOException {
        Path metadataFile = runtimePackDirectory.resolve("pack.mcmeta");
        // An existing pack.mcmeta without this description marks a folder this code did not write,
        // so the method stops instead of overwriting it.
        if (Files.exists(metadataFile) && !Files.readString(metadataFile, StandardCharsets.UTF_8).contains("\"description\": \"LowRam generated shader resources\"")) throw new IOException("The generated pack path is already used by another resource pack: " + runtimePackDirectory);
        Path assets = runtimePackDirectory.resolve("assets").resolve(LowRam.MOD_ID);
        Path shaderAssets = assets.resolve("shaders");
        Files.createDirectories(assets.resolve("post_effect"));
        Files.createDirectories(shaderAssets.resolve("core"));
        Files.createDirectories(shaderAssets.resolve("post"));

        // pack_format and supported_formats use the major number, while min_format and max_format
        // both use the [major, minor] pair.
        PackFormat format = PackFormat.of(PackFormat.lastPreMinorVersion(PackType.CLIENT_RESOURCES));
        String formatRange = "[" + format.major() + ", " + format.minor() + "]";
        String metadata = """
            {
              "pack": {
                "description": "LowRam generated shader resources",
                "pack_format": %d,
                "min_format": %s,
                "max_format": %s,
                "supported_formats": [%d, %d]
              }
            }
            """.formatted(format.major(), formatRange, formatRange, format.major(), format.major());
        Files.writeString(metadataFile, metadata, StandardCharsets.UTF_8);
        Files.writeString(assets.resolve("post_effect").resolve("current.json"), POST_EFFECT_CONFIG.formatted(targetWidth, targetHeight), StandardCharsets.UTF_8);
        Files.writeString(shaderAssets.resolve("core").resolve("current.vsh"), vertex, StandardCharsets.UTF_8);
        Files.writeString(shaderAssets.resolve("post").resolve("current.fsh"), fragment, StandardCharsets.UTF_8);
        // The passthrough fragment for the second pass is rewritten on every apply, along with the
        // user's pair.
        Files.writeString(shaderAssets.resolve("post").resolve("passthrough.fsh"), DEFAULT_FRAGMENT, StandardCharsets.UTF_8);
    }

    private static String readShader(Path path) throws IOException {
        if (Files.size(path) > MAX_SHADER_BYTES) throw new IOException(path.getFileName() + " exceeds the 1 MiB shader size limit.");
        return Files.readString(path, StandardCharsets.UTF_8);
    }

    private static boolean isShader(Path path) {
        // Lower-casing makes the extension check case-insensitive, so "A.FSH" qualifies.
        String name = path.getFileName().toString().toLowerCase();
        return name.endsWith(".vsh") || name.endsWith(".fsh");
    }

    /**
     * A default is written only when the name is free, so any edits to passthrough.vsh or
     * passthrough.fsh survive later calls.
     */
    private static void writeDefault(String name, String contents) throws IOException {
        Path file = packDirectory.resolve(name);
        if (!Files.exists(file)) Files.writeString(file, contents, StandardCharsets.UTF_8);
    }
}
