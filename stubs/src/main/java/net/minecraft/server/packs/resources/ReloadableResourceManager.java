// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

/** The client's resources: the assets/ folders found on the classpath, all in the pack "vanilla". */
public class ReloadableResourceManager implements ResourceManager {
    /**
     * Every resource reports this single pack id, whereas the game gives each resource the id of
     * the pack it came from.
     */
    private static final String PACK = "vanilla";

    @Override
    public List<Resource> getResourceStack(ResourceLocation id) {
        List<Resource> out = new ArrayList<>();
        try {
            // Files come only from the classpath, in the class loader's order, not from packs in
            // their load order.
            for (URL url : Collections.list(loader().getResources("assets/" + id.getNamespace() + "/" + id.getPath())))
                out.add(new Resource(PACK, url::openStream));
        } catch (IOException e) {
            return out;
        }
        return out;
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> out = new TreeMap<>();
        try {
            for (URL url : Collections.list(loader().getResources("assets"))) {
                Path assets = path(url);
                try (Stream<Path> namespaces = Files.list(assets)) {
                    for (Path ns : namespaces.toList()) {
                        Path dir = ns.resolve(folder);
                        if (!Files.isDirectory(dir)) continue;
                        try (Stream<Path> files = Files.walk(dir)) {
                            for (Path f : files.filter(Files::isRegularFile).toList()) {
                                String rel = ns.relativize(f).toString().replace('\\', '/');
                                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(ns.getFileName().toString().replace("/", ""), rel);
                                if (filter.test(id)) out.put(id, new Resource(PACK, () -> Files.newInputStream(f)));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as a file name with a character an id may not hold, ends the
            // whole scan and returns what was found so far; the game skips such a file and goes
            // on.
            return out;
        }
        return out;
    }

    private static ClassLoader loader() { return ReloadableResourceManager.class.getClassLoader(); }

    private static Path path(URL url) throws Exception {
        URI uri = url.toURI();
        if ("jar".equals(uri.getScheme())) {
            try {
                FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException ignored) {
                // already open
            }
        }
        return Path.of(uri);
    }
}
