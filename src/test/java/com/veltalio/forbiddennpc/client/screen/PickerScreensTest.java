/*
 * Exercises the picker screens and the animation library through the example host. Item and colour
 * pickers are opened over a plain parent screen and searched by typing. They must hand the pick to
 * their callback and show the parent again. The animation tests write a Bedrock animation file
 * into the library folder, reload it, and check how it is parsed and sampled, and how
 * AnimationLibrary.weight times a clip in each play mode.
 */
package com.veltalio.forbiddennpc.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veltalio.forbiddennpc.client.UiPrefs;
import com.veltalio.forbiddennpc.client.anim.AnimationLibrary;
import com.veltalio.forbiddennpc.client.anim.BbAnimation;
import host.ExampleHost;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class PickerScreensTest {
    final ExampleHost h = ExampleHost.start();
    /** The screen the picker was opened from. */
    final Screen parent = new Screen(Component.literal("parent")) {};

    /** Opens a screen, clicks its first text field and empties it; returns that field. */
    private EditBox open(Screen picker) {
        h.mc.setScreen(picker);
        // The first EditBox is the search field of the item picker and the hex field of the colour
        // picker.
        EditBox box = (EditBox) picker.children().stream().filter(c -> c instanceof EditBox).findFirst().orElseThrow();
        h.clickScreen(box.getX() + 2, box.getY() + 2);
        // Ctrl+A then Backspace clear any text the field starts with, so what is typed next is the
        // whole query.
        picker.keyPressed(GLFW.GLFW_KEY_A, 0, GLFW.GLFW_MOD_CONTROL);
        picker.keyPressed(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        return box;
    }

    @Test
    void itemPickerSearchesAndHandsTheClickedItemToItsCallback() {
        List<String> got = new ArrayList<>();
        EditBox search = open(new ItemPickerScreen(parent, got::add));
        h.type("order_ticket");
        h.clickScreen(search.getX() + 10, search.getY() + 32);  // the first cell of the grid below the search
        assertEquals(List.of("forbiddennpc:order_ticket"), got);
        assertSame(parent, h.mc.screen);
    }

    @Test
    void itemPickerWithAmountFiltersByNamespaceAndClampsTheAmount() {
        List<String> got = new ArrayList<>();
        // 100 is asked for, but the callback receives 64, as the assertion below shows.
        EditBox search = open(new ItemPickerScreen(parent, 100, (id, n) -> got.add(id + " x" + n), null));
        // The "@" prefix filters by namespace, so every item listed is one of forbiddennpc's.
        h.type("@forbiddennpc");
        h.clickScreen(search.getX() + 10, search.getY() + 32);
        assertEquals(1, got.size());
        assertTrue(got.get(0).startsWith("forbiddennpc:") && got.get(0).endsWith(" x64"), got.get(0));
    }

    @Test
    void colorPickerReadsTheHexFormsAndRemembersThePick() {
        // {alpha?, initial, text, expected}: 3 digits doubled, 6 keep the alpha, 8 carry it, bad text changes nothing
        Object[][] cases = {{false, 0xFF336699, "F80", 0xFFFF8800}, {true, 0x40123456, "#00FF00", 0x4000FF00},
                {true, 0xFF000000, "80FF0000", 0x80FF0000}, {false, 0xFF336699, "zz", 0xFF336699}};
        // For example, "F80" with no alpha doubles each digit to FF8800 and stays opaque, giving
        // 0xFFFF8800.
        for (Object[] c : cases) {
            List<Integer> got = new ArrayList<>();
            Screen picker = new ColorPickerScreen(parent, (int) c[1], (boolean) c[0], got::add);
            open(picker);
            if (c[2].equals("#00FF00")) {  // pasted: typed, its 3-digit prefix "#00F" already made it opaque
                h.mc.keyboardHandler.setClipboard((String) c[2]);
                picker.keyPressed(GLFW.GLFW_KEY_V, 0, GLFW.GLFW_MOD_CONTROL);
            } else h.type((String) c[2]);
            // Enter confirms: the callback gets the colour once, and the parent is shown again.
            h.mc.screen.keyPressed(GLFW.GLFW_KEY_ENTER, 0, 0);
            assertEquals(List.of((int) c[3]), got, (String) c[2]);
            assertSame(parent, h.mc.screen);
            // Recent colours are saved as text beginning with the newest pick in eight upper-case
            // hex digits, such as FFFF8800 for the first case.
            assertTrue(UiPrefs.str("colors.recent", "").startsWith(String.format("%08X", (int) c[3])));
        }
    }

    @Test
    void aBedrockAnimationDroppedInTheFolderIsOfferedAndPlaysAsWritten() throws Exception {
        // RightArm's keyframes are written out of time order, with pre and post values at 2.0;
        // tail has a constant rotation; and two sounds share the time 0.5.
        Files.writeString(AnimationLibrary.folder().resolve("t2_wave.animation.json"), """
                {"format_version": "1.8.0", "animations": {"animation.npc.t2wave": {
                  "loop": "hold_on_last_frame", "animation_length": 1.0,
                  "bones": {"RightArm": {"rotation": {"2.0": {"pre": [10, 0, 0], "post": [-90, 0, 0]}, "0.0": [0, 0, 0]}},
                            "tail": {"rotation": [1, 2, 3]}},
                  "sound_effects": {"0.5": [{"effect": "t2.step"}, {"effect": "t2.other"}]}}}}""");
        AnimationLibrary.reload();
        List<String> got = new ArrayList<>();
        // The picker starts on "t2wave", and the callback receives the id with the play mode after
        // an "@".
        AnimPicker picker = new AnimPicker(0, 0, 150, "t2wave", Component.literal("Idle"), got::add);
        picker.mouseClicked(140, 10, 0);  // the mode zone: auto -> once
        assertEquals(List.of("t2wave@once"), got);

        BbAnimation a = AnimationLibrary.get(got.get(0));
        assertEquals(BbAnimation.Loop.HOLD, a.loop);
        assertEquals(2.0f, a.length, "stretched to the last key");
        assertEquals(java.util.Set.of("right_arm"), a.bones.keySet(), "RightArm named, tail dropped");
        float[] rot = new float[3];
        assertTrue(a.sampleRotation("right_arm", 1.0f, rot));
        // At 1.0 the sample lies between the key at 0.0 (value 0) and the key at 2.0, whose post
        // value is -90: 0 + (-90 - 0) × 0.5 = -45.
        assertEquals(-45f, rot[0], 1e-4, "halfway to the post value, keys sorted by time");
        // Of the two effects at 0.5, only the first is kept.
        assertEquals("t2.step", a.sounds.get(0.5f));
    }

    @Test
    void theRepeatModeTimesTheClip() {
        // The clip is built directly, with no file, so length and loop are set by hand.
        BbAnimation a = new BbAnimation("t2");
        a.length = 2f;
        a.loop = BbAnimation.Loop.LOOP;
        float[] t = new float[1];
        // Mode "2" plays the 2-second clip twice, 4 seconds in all; at 3.5 the clip time is 1.5,
        // and with a fade of 1 the remaining 0.5 second gives a weight of 0.5.
        assertEquals(0.5f, AnimationLibrary.weight(a, "2", 3.5f, false, t, 1f), 1e-4, "second play fading out");
        assertEquals(1.5f, t[0], 1e-4);
        // At 5, past the 4 seconds of both plays, the weight is 0.
        assertEquals(0f, AnimationLibrary.weight(a, "2", 5f, false, t, 1f));
        assertEquals(2f, t[0], 1e-4, "stays on the last frame");
        // Hold keeps a full weight long after the clip's end.
        assertEquals(1f, AnimationLibrary.weight(a, "hold", 9f, false, t, 1f));
        // Loop wraps the time: 9 mod 2 leaves 1.
        assertEquals(1f, AnimationLibrary.weight(a, "loop", 9f, false, t, 1f));
        assertEquals(1f, t[0], 1e-4);
        // Once is over at 2.5, past the length of 2.
        assertEquals(0f, AnimationLibrary.weight(a, "once", 2.5f, false, t, 1f));
        // The empty mode with true follows the clip's own loop: at 0.5 with a fade of 2, the
        // weight is 0.5 / 2 = 0.25.
        assertEquals(0.25f, AnimationLibrary.weight(a, "", 0.5f, true, t, 2f), 1e-4, "its own loop, easing in");
    }
}
