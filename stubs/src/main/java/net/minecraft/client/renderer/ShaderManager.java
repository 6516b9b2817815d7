// Stand-in for the game's shader manager: reads the selected packs' post effects on each reload; compiles nothing.
package net.minecraft.client.renderer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.PackRepository;

/**
 * Unlike the game's shader manager, which compiles each post effect's shaders, this stub counts a
 * shader as good when its file has non-blank text in a selected pack, so a shader that would fail
 * to compile still passes here.
 */
public class ShaderManager {
    /** Post effects of the selected packs, null where the JSON or a shader doesn't load; later packs win. */
    private final Map<Identifier, JsonObject> postEffects = new HashMap<>();

    public void reload(PackRepository packs) throws IOException {
        postEffects.clear();
        for (String pack : packs.getSelectedIds()) {
            Path assets = packs.folder(pack).resolve("assets");
            if (!Files.isDirectory(assets)) continue;
            try (Stream<Path> files = Files.walk(assets)) {
                for (Path file : files.filter(file -> file.toString().endsWith(".json")).toList()) {
                    Path relative = assets.relativize(file);
                    if (relative.getNameCount() < 3 || !relative.getName(1).toString().equals("post_effect")) continue;
                    String path = relative.subpath(2, relative.getNameCount()).toString();
                    postEffects.put(Identifier.fromNamespaceAndPath(relative.getName(0).toString(), path.substring(0, path.length() - 5)), load(Files.readString(file), packs));
                }
            }
        }
    }

    private static JsonObject load(String json, PackRepository packs) throws IOException {
        try {
            JsonObject effect = JsonParser.parseString(json).getAsJsonObject();
            for (JsonElement pass : effect.getAsJsonArray("passes")) {
                if (!resolves(pass.getAsJsonObject().get("vertex_shader").getAsString() + ".vsh", packs)
                        || !resolves(pass.getAsJsonObject().get("fragment_shader").getAsString() + ".fsh", packs)) return null;
            }
            return effect;
        } catch (RuntimeException malformed) {
            return null;
        }
    }

    private static boolean resolves(String shader, PackRepository packs) throws IOException {
        Identifier id = Identifier.parse(shader);
        String source = packs.read("assets/" + id.namespace() + "/shaders/" + id.path());
        return source != null && !source.isBlank();
    }

    public boolean isPostEffectValid(Identifier id, Set<Identifier> externalTargets) { return getPostChain(id, externalTargets) != null; }

    /** Null unless the effect loaded and each pass uses only targets it declares or that are passed in. */
    public PostChain getPostChain(Identifier id, Set<Identifier> externalTargets) {
        JsonObject effect = postEffects.get(id);
        if (effect == null) return null;
        try {
            Set<Identifier> targets = new HashSet<>(externalTargets);
            if (effect.has("targets")) effect.getAsJsonObject("targets").keySet().forEach(name -> targets.add(Identifier.parse(name)));
            for (JsonElement element : effect.getAsJsonArray("passes")) {
                JsonObject pass = element.getAsJsonObject();
                if (!targets.contains(Identifier.parse(pass.get("output").getAsString()))) return null;
                for (JsonElement input : pass.getAsJsonArray("inputs")) {
                    if (!targets.contains(Identifier.parse(input.getAsJsonObject().get("target").getAsString()))) return null;
                }
            }
            return new PostChain(id);
        } catch (RuntimeException malformed) {
            return null;
        }
    }
}
