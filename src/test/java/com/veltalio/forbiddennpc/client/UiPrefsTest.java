/*
 * Checks that values written through UiPrefs' static setters come back after a simulated new
 * session, in which restart clears the cached props so the next read loads them again. Each test
 * instance starts the example host and picks a random key prefix, so runs do not see each other's
 * entries. The second test also checks that drop removes only the keys under the prefix with its
 * dot, and that resetTips undoes tipsOff.
 */
package com.veltalio.forbiddennpc.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ExampleHost;
import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class UiPrefsTest {
    final ExampleHost h = ExampleHost.start();
    /**
     * The random UUID suffix keeps this run's keys apart from entries left in the same store by
     * earlier runs.
     */
    final String k = "t2." + UUID.randomUUID();

    /** A new game session: the preferences are read from their file again. */
    private static void restart() throws Exception {
        // This relies on UiPrefs keeping its cache in a static field named props; if that field is
        // renamed, getDeclaredField throws NoSuchFieldException.
        Field props = UiPrefs.class.getDeclaredField("props");
        props.setAccessible(true);
        props.set(null, null);
    }

    @Test
    void prefsAreSavedAndReadBackInTheNextSession() throws Exception {
        UiPrefs.put(k + ".n", 42);
        UiPrefs.put(k + ".bad", "4x");
        UiPrefs.setPins(List.of("npc.name", "", "npc.skin"));
        UiPrefs.setAdvanced(true);
        UiPrefs.markSeen(k);
        restart();
        assertEquals(42, UiPrefs.num(k + ".n", 0));
        assertEquals(7, UiPrefs.num(k + ".bad", 7), "not a number: the default");
        assertEquals(List.of("npc.name", "npc.skin"), UiPrefs.pins(), "blank pins dropped");
        assertTrue(UiPrefs.advanced());
        assertTrue(UiPrefs.seen(k));
        assertFalse(UiPrefs.seen(k + ".other"));
    }

    @Test
    void clearingRemovesOnlyWhatItNames() throws Exception {
        UiPrefs.markSeen(k);
        UiPrefs.tipsOff();
        UiPrefs.put(k + ".a", "x");
        UiPrefs.put(k + ".b", "y");
        // This key shares k's text but lacks the dot, so drop(k + ".") has to leave it, as the
        // final assertion checks.
        UiPrefs.put(k + "b", "kept");
        UiPrefs.put(k + ".gone", "z");
        // Putting null removes the key: str reads null for it after the restart.
        UiPrefs.put(k + ".gone", null);
        assertFalse(UiPrefs.tipsOn());
        UiPrefs.resetTips();
        UiPrefs.drop(k + ".");
        restart();
        assertTrue(UiPrefs.tipsOn());
        assertFalse(UiPrefs.seen(k));
        assertNull(UiPrefs.str(k + ".a", null));
        assertNull(UiPrefs.str(k + ".gone", null));
        assertEquals("kept", UiPrefs.str(k + "b", null));
    }
}
