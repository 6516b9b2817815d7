/*
 * Turns a chosen .vsh or .fsh file from shaderpacks/lowram into a post-processing effect. It does
 * this by generating a resource pack under resourcepacks/lowram-runtime, selecting that pack and
 * reloading resources. initialize must run first, because it sets the two directory paths that
 * every other method resolves against. apply reads the shader pair, writes the pack and reloads,
 * and it records the active shader and requests the effect only after the reload succeeds and the
 * effect validates. setEnabled and resetForWorld then toggle or clear that request in the game
 * renderer's list, through the shared static activeShader and enabled fields.
 */
package dev.lowram.shader;

import static dev.lowram.LowRam.MOD_ID;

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
import net.minecraft.client.renderer.LevelTargetBundle;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.pack.PackFormat;
import net.minecraft.server.packs.repository.PackRepository;

public final class ShaderPackManager {
    /**
     * Upper size bound of 1,048,576 bytes, checked by readShader before a file is read.
     */
    private static final long MAX_SHADER_BYTES = 1024L * 1024L;
    private static final String RUNTIME_PACK_ID = "lowram-runtime";
    private static final Identifier POST_EFFECT = Identifier.fromNamespaceAndPath(MOD_ID, "current");
    /** Screen shaders run at half resolution and the result is upscaled with bilinear filtering. */
    private static final int SHADER_RENDER_SCALE_DIVISOR = 2;
    /**
     * Fallback vertex stage, used when a selected shader has no matching .vsh. It draws one
     * oversized triangle from gl_VertexID alone: IDs 0, 1 and 2 give uv (0,0), (2,0) and (0,2).
     * That triangle covers the whole screen, with texCoord running from 0 to 1 across the visible
     * part.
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
     * Fallback fragment stage that copies the input unchanged. It is also written out as the
     * passthrough shader for the upscale pass.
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

    /**
     * Two-pass effect template whose %d placeholders take the reduced width and height. The first
     * pass runs the user's shaders from the main target into the smaller temp target. The second
     * copies temp back into the main target with bilinear sampling.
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
     * Set by initialize and null until then.
     */
    private static Path packDirectory;
    private static Path runtimePackDirectory;
    /**
     * Base file name of the last successfully applied shader, or null after a reset. Enabling is
     * refused while it is null.
     */
    private static String activeShader;
    private static boolean enabled;

    private ShaderPackManager() {
    }

    /**
     * Can run on every screen init, because directory creation tolerates existing folders and the
     * defaults are only written when absent, so user edits to them survive. Any I/O failure is
     * rethrown as an IllegalStateException.
     */
    public static void initialize() {
        Path gameDirectory = Minecraft.getInstance().gameDirectory.toPath();
        packDirectory = gameDirectory.resolve("shaderpacks").resolve(MOD_ID);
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
     * Lists the .vsh and .fsh files directly inside the pack folder, ignoring the extension's
     * case. They are sorted by lower-cased file name, so "Water.fsh" and "water.vsh" sit together
     * and a pair appears as two entries.
     */
    public static List<Path> listShaders() throws IOException {
        try (Stream<Path> paths = Files.list(packDirectory)) {
            return paths.filter(Files::isRegularFile)
                    .filter(ShaderPackManager::isShader)
                    .sorted(Comparator.comparing(path -> path.getFileName().toString().toLowerCase()))
                    .toList();
        }
    }

    public static String activeShader() {
        return activeShader;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static Identifier postEffectId() {
        return POST_EFFECT;
    }

    public static Path packDirectory() {
        return packDirectory;
    }

    public static CompletableFuture<String> apply(Path selectedFile) throws IOException {
        Path selected = selectedFile.toAbsolutePath().normalize();
        // Only files directly inside the pack folder are accepted. Comparing normalized absolute
        // parent paths also rejects selections reached through ".." segments.
        if (!selected.getParent().equals(packDirectory.toAbsolutePath().normalize()) || !isShader(selected)) {
            throw new IOException("Select a .vsh or .fsh file from the LowRam shader pack folder.");
        }

        String name = selected.getFileName().toString();
        // Strips the 4-character extension, so "water.fsh" gives base "water" and extension
        // ".fsh".
        String base = name.substring(0, name.length() - 4);
        // The other half keeps the selected extension's case, so "WATER.FSH" pairs with "WATER.VSH".
        String extension = name.substring(name.length() - 4);
        // Selecting either half yields the same pair. From ".fsh", 'f' becomes 'v' for the vertex
        // name and the fragment name stays as it is; from ".vsh" the reverse happens.
        Path vertexFile = packDirectory.resolve(base + extension.replace('f', 'v').replace('F', 'V'));
        Path fragmentFile = packDirectory.resolve(base + extension.replace('v', 'f').replace('V', 'F'));

        // A missing half falls back to the built-in default, so a lone fragment shader still runs.
        String vertex = Files.isRegularFile(vertexFile) ? readShader(vertexFile) : DEFAULT_VERTEX;
        String fragment = Files.isRegularFile(fragmentFile) ? readShader(fragmentFile) : DEFAULT_FRAGMENT;
        Minecraft client = Minecraft.getInstance();
        // Ceiling division by the divisor: a 1921x1081 window gives (1921+1)/2 = 961 by (1081+1)/2
        // = 541. Math.max turns a zero-size window into 1x1.
        int width = Math.max(1, (client.getWindow().getWidth() + SHADER_RENDER_SCALE_DIVISOR - 1)
                / SHADER_RENDER_SCALE_DIVISOR);
        int height = Math.max(1, (client.getWindow().getHeight() + SHADER_RENDER_SCALE_DIVISOR - 1)
                / SHADER_RENDER_SCALE_DIVISOR);
        writeRuntimePack(vertex, fragment, width, height);

        PackRepository repository = client.getResourcePackRepository();
        // Rescan so the freshly written runtime pack is discovered.
        repository.reload();
        // If the rescan did not find the pack, apply fails here with an IOException, before the
        // pack selection is changed.
        String runtimeId = repository.getAvailableIds()
                .stream()
                .filter(id -> id.equals(RUNTIME_PACK_ID))
                .findFirst()
                .orElseThrow(() -> new IOException("Minecraft did not discover the generated LowRam resource pack."));

        // Copies the current selection and appends the runtime pack only if it is absent. Repeated
        // applies add no duplicates, and the user's other selected packs stay selected.
        List<String> selectedIds = new ArrayList<>(repository.getSelectedIds());
        if (!selectedIds.contains(runtimeId)) {
            selectedIds.add(runtimeId);
        }
        repository.setSelected(selectedIds);

        CompletableFuture<String> result = new CompletableFuture<>();
        // The reload finishes asynchronously, and the callback moves onto the client thread before
        // touching shader state. The returned future therefore also completes on that thread.
        client.reloadResourcePacks().whenComplete((ignored, throwable) -> client.execute(() -> {
            if (throwable != null) {
                result.completeExceptionally(throwable);
                return;
            }

            // A reload can succeed while the generated effect still fails to load, so the effect
            // is checked before anything is recorded.
            if (!client.getShaderManager().isPostEffectValid(POST_EFFECT, LevelTargetBundle.MAIN_TARGETS)) {
                result.completeExceptionally(new IOException("Minecraft could not load the shader post effect."));
                return;
            }

            // State changes only after a validated reload. On any failure, the previous
            // activeShader and enabled values remain.
            activeShader = base;
            setEnabled(true);
            result.complete("Applied " + base + ".");
        }));
        return result;
    }

    /**
     * Returns false and changes nothing when asked to enable with no applied shader. Disabling
     * always proceeds and removes the request.
     */
    public static boolean setEnabled(boolean value) {
        if (value && activeShader == null) {
            return false;
        }

        enabled = value;
        List<Identifier> effects = Minecraft.getInstance().gameRenderer.getRequestedPostEffects();
        // Removing first keeps this mod's effect requested at most once; other requested effects stay.
        effects.remove(POST_EFFECT);
        if (value) {
            effects.add(POST_EFFECT);
        }

        return true;
    }

    /**
     * Clears the shader choice and its effect request. The runtime pack stays on disk and stays
     * selected, and a later apply rewrites it.
     */
    public static void resetForWorld() {
        enabled = false;
        activeShader = null;
        Minecraft.getInstance().gameRenderer.getRequestedPostEffects().remove(POST_EFFECT);
    }

    /**
     * Requires initialize to have set runtimePackDirectory.
     */
    private static void writeRuntimePack(String vertex, String fragment, int width, int height) throws IOException {
        Path metadataPath = runtimePackDirectory.resolve("pack.mcmeta");
        // An existing pack.mcmeta without this mod's description marks the folder as another pack,
        // so nothing is overwritten. The metadata written below contains that exact marker, so
        // later runs pass this check.
        if (Files.exists(metadataPath)) {
            String content = Files.readString(metadataPath, StandardCharsets.UTF_8);
            if (!content.contains("\"description\": \"LowRam generated shader resources\"")) {
                throw new IOException("The generated pack path is already used by another resource pack: "
                        + runtimePackDirectory);
            }
        }

        Path assets = runtimePackDirectory.resolve("assets").resolve(MOD_ID);
        Path shaderAssets = assets.resolve("shaders");
        Files.createDirectories(assets.resolve("post_effect"));
        Files.createDirectories(shaderAssets.resolve("core"));
        Files.createDirectories(shaderAssets.resolve("post"));

        // The format numbers come from the running game's client resource type. pack_format and
        // supported_formats use the major number, while min_format and max_format use the [major,
        // minor] pair.
        PackFormat clientFormat = PackFormat.of(PackFormat.lastPreMinorVersion(PackType.CLIENT_RESOURCES));
        String packFormat = "[" + clientFormat.major() + ", " + clientFormat.minor() + "]";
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
                """.formatted(
                clientFormat.major(),
                packFormat,
                packFormat,
                clientFormat.major(),
                clientFormat.major());
        // Every file is rewritten on each apply, so the pack always holds the latest selection and
        // the current reduced size.
        Files.writeString(metadataPath, metadata, StandardCharsets.UTF_8);
        Files.writeString(assets.resolve("post_effect").resolve("current.json"),
                POST_EFFECT_CONFIG.formatted(width, height), StandardCharsets.UTF_8);
        Files.writeString(shaderAssets.resolve("core").resolve("current.vsh"), vertex, StandardCharsets.UTF_8);
        Files.writeString(shaderAssets.resolve("post").resolve("current.fsh"), fragment, StandardCharsets.UTF_8);
        // Passthrough fragment shader for the second, upscaling pass.
        Files.writeString(shaderAssets.resolve("post").resolve("passthrough.fsh"), DEFAULT_FRAGMENT,
                StandardCharsets.UTF_8);
    }

    private static String readShader(Path path) throws IOException {
        // The size is checked before reading, so oversized files are rejected without being
        // loaded.
        if (Files.size(path) > MAX_SHADER_BYTES) {
            throw new IOException(path.getFileName() + " exceeds the 1 MiB shader size limit.");
        }

        return Files.readString(path, StandardCharsets.UTF_8);
    }

    private static boolean isShader(Path path) {
        String name = path.getFileName().toString().toLowerCase();
        return name.endsWith(".vsh") || name.endsWith(".fsh");
    }

    private static void writeDefault(String name, String content) throws IOException {
        Path path = packDirectory.resolve(name);
        // Writes only when the file is missing, leaving any existing or edited copy alone.
        if (!Files.exists(path)) {
            Files.writeString(path, content, StandardCharsets.UTF_8);
        }
    }
}
