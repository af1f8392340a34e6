/*
 * Builds the mod's animation pickers. animPicker hands straight to AnimPicker, while
 * animPickerPlain builds a FlatCycle over the animation names. That list starts with an empty
 * entry, which is shown as the translated "none".
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.anim.AnimationLibrary;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/** Factory for the mod's styled animation pickers. */
public final class Widgets {
    private Widgets() {}

    public static AnimPicker animPicker(int x, int y, int width, String current, Component label, Consumer<String> onChange) {
        return new AnimPicker(x, y, width, current, label, onChange);
    }

    /**
     * Plain cycle button over "" (none), every library animation, and the current
     * value if it isn't among them.
     */
    public static FlatCycle<String> animPickerPlain(int x, int y, int width, String current, Component label, Consumer<String> onChange) {
        List<String> opts = new ArrayList<>();
        // The empty string comes first and stands for no animation.
        opts.add("");
        opts.addAll(AnimationLibrary.names());
        // An unknown current value is appended at the end so it isn't lost; "wave2" missing from
        // the library still appears last.
        if (current != null && !current.isEmpty() && !opts.contains(current)) opts.add(current);
        // A null current starts on the "none" entry, and the callback passes only the chosen
        // value.
        return FlatCycle.<String>builder(v -> v.isEmpty() ? Component.translatable("gui.forbiddennpc.none") : Component.literal(v))
                .withValues(opts)
                .withInitialValue(current == null ? "" : current)
                .create(x, y, width, 20, label, (w, v) -> onChange.accept(v));
    }
}
