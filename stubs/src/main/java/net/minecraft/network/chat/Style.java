// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.network.chat;

import java.util.Objects;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

/** Colour, formats, insertion and font of a piece of text; unset (null) parts come from the parent. */
public final class Style {
    /**
     * Holds no click or hover event, unlike the game's Style, so equals, hashCode and applyTo
     * never see them.
     */
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null);

    @Nullable private final TextColor color;
    @Nullable private final Boolean bold, italic, underlined, strikethrough, obfuscated;
    @Nullable private final String insertion;
    @Nullable private final ResourceLocation font;

    private Style(@Nullable TextColor color, @Nullable Boolean bold, @Nullable Boolean italic, @Nullable Boolean underlined,
                  @Nullable Boolean strikethrough, @Nullable Boolean obfuscated, @Nullable String insertion,
                  @Nullable ResourceLocation font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.insertion = insertion;
        this.font = font;
    }

    @Nullable
    public TextColor getColor() { return color; }

    @Nullable
    public String getInsertion() { return insertion; }

    /** The font set on this style, null for the default font. */
    @Nullable
    public ResourceLocation getFont() { return font; }

    public boolean isBold() { return Boolean.TRUE.equals(bold); }
    public boolean isItalic() { return Boolean.TRUE.equals(italic); }
    public boolean isUnderlined() { return Boolean.TRUE.equals(underlined); }
    public boolean isStrikethrough() { return Boolean.TRUE.equals(strikethrough); }
    public boolean isObfuscated() { return Boolean.TRUE.equals(obfuscated); }

    /**
     * Always builds a new Style, as do the other with methods here; the game returns this same
     * object when the value is unchanged and EMPTY when clearing leaves nothing set, so an
     * all-unset style from here can miss the == EMPTY shortcuts in applyTo, though its fields
     * still merge and compare the same.
     */
    public Style withColor(@Nullable TextColor c) {
        return new Style(c, bold, italic, underlined, strikethrough, obfuscated, insertion, font);
    }

    public Style withColor(@Nullable ChatFormatting f) { return withColor(f == null ? null : TextColor.fromLegacyFormat(f)); }

    public Style withColor(int rgb) { return withColor(TextColor.fromRgb(rgb)); }

    public Style withBold(@Nullable Boolean b) {
        return new Style(color, b, italic, underlined, strikethrough, obfuscated, insertion, font);
    }

    public Style withInsertion(@Nullable String s) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, s, font);
    }

    public Style withFont(@Nullable ResourceLocation f) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, insertion, f);
    }

    /** A colour replaces the colour, a format turns that format on, RESET clears all. */
    public Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case RESET -> EMPTY;
            case BOLD -> new Style(color, true, italic, underlined, strikethrough, obfuscated, insertion, font);
            case ITALIC -> new Style(color, bold, true, underlined, strikethrough, obfuscated, insertion, font);
            case UNDERLINE -> new Style(color, bold, italic, true, strikethrough, obfuscated, insertion, font);
            case STRIKETHROUGH -> new Style(color, bold, italic, underlined, true, obfuscated, insertion, font);
            case OBFUSCATED -> new Style(color, bold, italic, underlined, strikethrough, true, insertion, font);
            default -> withColor(f);
        };
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style s = this;
        for (ChatFormatting f : formats) s = s.applyFormat(f);
        return s;
    }

    /** This style over parent: what this one leaves unset comes from parent. */
    public Style applyTo(Style parent) {
        if (this == EMPTY) return parent;
        if (parent == EMPTY) return this;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated,
                insertion != null ? insertion : parent.insertion, font != null ? font : parent.font);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
                && Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined)
                && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated)
                && Objects.equals(insertion, s.insertion) && Objects.equals(font, s.font);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, insertion, font);
    }
}
