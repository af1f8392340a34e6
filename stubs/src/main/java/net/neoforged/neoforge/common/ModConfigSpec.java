// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** Config values by dotted path, kept in a plain "[section]" / "key = value" file. */
public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private Path file;

    ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
        values.forEach(v -> v.spec = this);
    }

    public boolean isLoaded() {
        return file != null;
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    /** Reads the file (values missing or invalid keep their default), then writes it back complete. */
    public void load(Path file) {
        // Only plain "key = value" lines under "[section]" headers are read, not full TOML as in
        // NeoForge's config files, so quotes, arrays and trailing comments stay part of the value
        // text.
        Map<String, String> read = new HashMap<>();
        try {
            if (Files.exists(file)) {
                String section = "";
                for (String line : Files.readAllLines(file)) {
                    line = line.trim();
                    if (line.startsWith("[") && line.endsWith("]")) section = line.substring(1, line.length() - 1).trim() + ".";
                    else if (!line.startsWith("#") && line.contains("="))
                        read.put(section + line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (ConfigValue<?> v : values) v.value = null;
        for (ConfigValue<?> v : values) if (read.containsKey(v.path)) v.read(read.get(v.path));
        this.file = file;
        save();
    }

    public void save() {
        if (file == null) return;
        StringBuilder out = new StringBuilder();
        String section = "";
        // Keys outside any section go first, as a section header holds every key after it.
        List<ConfigValue<?>> ordered = new ArrayList<>(values);
        ordered.sort(Comparator.comparing(v -> v.path.contains(".")));
        for (ConfigValue<?> v : ordered) {
            int dot = v.path.lastIndexOf('.');
            String s = dot < 0 ? "" : v.path.substring(0, dot);
            if (!s.equals(section)) out.append(out.length() > 0 ? "\n" : "").append('[').append(s).append("]\n");
            section = s;
            if (v.comment != null) out.append("# ").append(v.comment).append('\n');
            out.append(v.path.substring(dot + 1)).append(" = ").append(v.get()).append('\n');
        }
        try {
            Files.writeString(file, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        /**
         * The key is ignored in this stub, unlike NeoForge, where it sets the translation key
         * shown for the entry in the config screen.
         */
        public Builder translation(String key) {
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean def) {
            return add(new BooleanValue(def), name);
        }

        public IntValue defineInRange(String name, int def, int min, int max) {
            return add(new IntValue(def, min, max), name);
        }

        private <V extends ConfigValue<?>> V add(V v, String name) {
            v.path = path.isEmpty() ? name : String.join(".", path) + "." + name;
            v.comment = comment;
            comment = null;
            values.add(v);
            return v;
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(new ArrayList<>(values));
        }
    }

    public abstract static class ConfigValue<T> implements Supplier<T> {
        private final T def;
        T value;
        String path;
        String comment;
        ModConfigSpec spec;

        ConfigValue(T def) {
            this.def = def;
        }

        @Override
        public T get() {
            // Before load() this gives the default in this stub, unlike NeoForge, which throws
            // while the config is not loaded.
            return value != null ? value : def;
        }

        public List<String> getPath() {
            return List.of(path.split("\\."));
        }

        public void set(T v) {
            value = v;
        }

        public void save() {
            spec.save();
        }

        /** Takes the text from the file; text that doesn't fit leaves the default. */
        abstract void read(String text);
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean def) {
            super(def);
        }

        void read(String text) {
            if (text.equals("true") || text.equals("false")) value = Boolean.parseBoolean(text);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min, max;

        IntValue(int def, int min, int max) {
            super(def);
            this.min = min;
            this.max = max;
        }

        void read(String text) {
            try {
                int v = Integer.parseInt(text);
                if (v >= min && v <= max) value = v;
            } catch (NumberFormatException ignored) {
            }
        }
    }
}
