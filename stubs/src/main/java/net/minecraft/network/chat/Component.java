// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import net.minecraft.locale.Language;
import net.minecraft.util.FormattedCharSequence;

/** Chat text: a literal or a translation key, a style, and appended siblings. */
public interface Component extends Message, FormattedText {
    MutableComponent copy();

    @Override
    default String getString() { return FormattedText.super.getString(); }

    /** The text as styled characters, as the font draws them. */
    default FormattedCharSequence getVisualOrderText() {
        return Language.getInstance().getVisualOrder(this);
    }

    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }

    static MutableComponent empty() { return literal(""); }

    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }
}
