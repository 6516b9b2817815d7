// Stand-in for the game's resource pack list: the built-in vanilla pack and each <gameDir>/resourcepacks/<id>/ with a pack.mcmeta.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

public class PackRepository {
    private static final String VANILLA = "vanilla";
    private final Path folder;
    private List<String> available = List.of(VANILLA);
    private final List<String> selected = new ArrayList<>(available);

    public PackRepository(Path folder) { this.folder = folder; }

    public void reload() {
        List<String> found = new ArrayList<>(List.of(VANILLA));
        try (Stream<Path> packs = Files.list(folder)) {
            packs.filter(pack -> Files.isRegularFile(pack.resolve("pack.mcmeta"))).map(pack -> pack.getFileName().toString()).sorted().forEach(found::add);
        } catch (IOException noFolder) {
            // Only the vanilla pack, then.
        }
        available = found;
        selected.retainAll(found);
    }

    public Collection<String> getAvailableIds() { return available; }
    public Collection<String> getSelectedIds() { return List.copyOf(selected); }

    public void setSelected(Collection<String> ids) {
        selected.clear();
        ids.stream().filter(available::contains).forEach(selected::add);
    }

    /** A pack's folder; the vanilla pack's resources are in the stubs jar. */
    public Path folder(String id) { return folder.resolve(id); }

    /** A resource's text from the last selected pack that has it, or null. */
    public String read(String path) throws IOException {
        for (int i = selected.size() - 1; i >= 0; i--) {
            Path file = folder(selected.get(i)).resolve(path);
            if (selected.get(i).equals(VANILLA)) {
                try (InputStream in = PackRepository.class.getResourceAsStream("/" + path)) {
                    if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } else if (Files.isRegularFile(file)) {
                return Files.readString(file);
            }
        }
        return null;
    }
}
