// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/** The en_us translations: every assets/<namespace>/lang/en_us.json on the classpath, read once. */
public class Language {
    private static Language instance;

    private final Map<String, String> entries;

    private Language(Map<String, String> entries) { this.entries = entries; }

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language(load());
        return instance;
    }

    public String getOrDefault(String key) { return entries.getOrDefault(key, key); }

    public boolean has(String key) { return entries.containsKey(key); }

    /** The text as styled characters, left to right. */
    public FormattedCharSequence getVisualOrder(FormattedText text) {
        return sink -> text.visit((style, s) -> FormattedCharSequence.forward(s, style).accept(sink)
                ? Optional.empty() : Optional.of(Boolean.FALSE), Style.EMPTY).isEmpty();
    }

    private static Map<String, String> load() {
        Map<String, String> map = new HashMap<>();
        try {
            ClassLoader loader = Objects.requireNonNullElse(Thread.currentThread().getContextClassLoader(), Language.class.getClassLoader());
            Enumeration<URL> roots = loader.getResources("assets");
            while (roots.hasMoreElements()) {
                URI uri = roots.nextElement().toURI();
                if (uri.getScheme().equals("jar")) {
                    try {
                        FileSystems.newFileSystem(uri, Collections.emptyMap());
                    } catch (FileSystemAlreadyExistsException ignored) {
                        // already open
                    }
                }
                try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(Path.of(uri))) {
                    for (Path ns : namespaces) {
                        Path file = ns.resolve("lang").resolve("en_us.json");
                        if (!Files.isRegularFile(file)) continue;
                        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                            JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                            // Values are kept as written, so a %d or %f pattern reaches
                            // String.format unchanged; the game rewrites those patterns to %s when
                            // loading.
                            for (Map.Entry<String, JsonElement> e : json.entrySet()) map.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any read or parse failure stops loading with this exception; the game logs a lang
            // file it cannot read and goes on without it.
            throw new IllegalStateException("Could not read the lang files", e);
        }
        return map;
    }
}
