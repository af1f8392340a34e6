// Stand-in for the host (KubeJS), not part of the mod: only what the mod calls.
package dev.latvian.mods.kubejs.event;

import dev.latvian.mods.kubejs.plugin.KubeJSPlugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** The event groups scripts can use, by name: filled at start from every kubejs.plugins.txt on the class path. */
public final class EventGroupRegistry {
    public static final Map<String, EventGroup> GROUPS = new LinkedHashMap<>();

    public void register(EventGroup group) {
        GROUPS.put(group.name, group);
    }

    /** What KubeJS does when it loads: each listed plugin class registers its event groups. */
    public static void loadPlugins(ClassLoader loader) throws Exception {
        EventGroupRegistry registry = new EventGroupRegistry();
        for (URL url : Collections.list(loader.getResources("kubejs.plugins.txt"))) {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    line = line.strip();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    ((KubeJSPlugin) Class.forName(line, true, loader).getDeclaredConstructor().newInstance()).registerEvents(registry);
                }
            }
        }
    }
}
