/*
 * Keeps small UI preferences in one Properties map that is loaded lazily from
 * forbiddennpc/ui.properties under the game directory and written back in full after every change.
 * Every accessor goes through props(), so whichever call comes first triggers the load. Each
 * mutator edits the shared map and then calls save(). Read and write errors are swallowed, so a
 * missing or unreadable file behaves as an empty map and every getter returns its default.
 */
package com.veltalio.forbiddennpc.client;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

/** Persists small UI toggles (tips seen/disabled) in forbiddennpc/ui.properties. */
public final class UiPrefs {
	/**
	 * Shared cache for all accessors; it stays null until the first props() call.
	 */
	private static Properties props;

	private UiPrefs() {
	}

	private static Path file() {
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
		// Falls back to the working directory when there is no client instance.
		Path root = mc != null ? mc.gameDirectory.toPath() : Path.of(".");
		return root.resolve("forbiddennpc").resolve("ui.properties");
	}

	private static Properties props() {
		if (props == null) {
			props = new Properties();
			// A missing file throws here, which leaves the empty Properties in place, so later
			// lookups return their defaults.
			try (Reader r = Files.newBufferedReader(file())) {
				props.load(r);
			}
			catch (IOException ignored) {
			}
		}
		return props;
	}

	private static void save() {
		try {
			// Creates the forbiddennpc folder first so the writer does not fail when the folder is
			// absent.
			Files.createDirectories(file().getParent());
			try (Writer w = Files.newBufferedWriter(file())) {
				props().store(w, "NPC Studios");
			}
		}
		catch (IOException ignored) {
		}
	}

	public static boolean tipsOn() {
		// Tips default to on; only the exact value "off" disables them.
		return !"off".equals(props().getProperty("tips"));
	}

	public static void tipsOff() {
		props().setProperty("tips", "off");
		save();
	}

	/** Advanced keys are hidden until opted into. */
	public static boolean advanced() {
		return "on".equals(props().getProperty("advanced"));
	}

	public static void setAdvanced(boolean v) {
		props().setProperty("advanced", v ? "on" : "off");
		save();
	}

	public static List<String> pins() {
		String list = props().getProperty("pins", "");
		java.util.List<String> out = new java.util.ArrayList<>();
		// Pins are stored as one newline-joined string, and blank entries are dropped. For
		// example, "a", "", "b" read back as [a, b], and setPins of an empty list reads back as an
		// empty list.
		for (String p : list.split("\n")) {
			if (!p.isBlank()) {
				out.add(p);
			}
		}
		return out;
	}

	public static void setPins(List<String> ids) {
		props().setProperty("pins", String.join("\n", ids));
		save();
	}

	public static boolean seen(String topic) {
		return props().getProperty("seen." + topic) != null;
	}

	public static void markSeen(String topic) {
		props().setProperty("seen." + topic, "1");
		save();
	}

	public static void resetTips() {
		// Clears every seen.* marker and the tips flag, so tipsOn() is true and seen() is false
		// again for every topic.
		props().keySet().removeIf(k -> k.toString().startsWith("seen."));
		props().remove("tips");
		save();
	}

	/** Generic key/value store. */
	public static String str(String key, String def) {
		return props().getProperty(key, def);
	}

	public static int num(String key, int def) {
		try {
			// A missing key parses the default's own text. A stored value such as "abc" throws and
			// falls back to def, while " 12 " parses as 12 because of the trim.
			return Integer.parseInt(props().getProperty(key, String.valueOf(def)).trim());
		}
		catch (NumberFormatException e) {
			return def;
		}
	}

	public static void put(String key, Object value) {
		// Null deletes the key, so later str() and num() calls return their defaults.
		if (value == null) {
			props().remove(key);
		}
		else {
			props().setProperty(key, String.valueOf(value));
		}
		save();
	}

	/** Remove every key starting with the given prefix. */
	public static void drop(String prefix) {
		props().keySet().removeIf(k -> k.toString().startsWith(prefix));
		save();
	}
}
