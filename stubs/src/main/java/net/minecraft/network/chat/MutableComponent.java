// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

/** A component that can be styled and appended to. Translations resolve through the lang files when read. */
public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    @Nullable final String text;
    @Nullable final String key;
    final Object[] args;
    final List<Component> siblings = new ArrayList<>();
    Style style = Style.EMPTY;

    MutableComponent(@Nullable String text, @Nullable String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(Component c) {
        siblings.add(c);
        return this;
    }

    public MutableComponent append(String s) { return append(Component.literal(s)); }

    public MutableComponent withStyle(Style s) { return setStyle(s.applyTo(style)); }

    public MutableComponent withStyle(ChatFormatting... formats) { return setStyle(style.applyFormats(formats)); }

    public MutableComponent withStyle(UnaryOperator<Style> op) { return setStyle(op.apply(style)); }

    public MutableComponent withColor(int rgb) { return setStyle(style.withColor(rgb)); }

    @Override
    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(text, key, args);
        c.style = style;
        c.siblings.addAll(siblings);
        return c;
    }

    @Override
    public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style s = style.applyTo(parent);
        Optional<T> r = text != null ? consumer.accept(s, text) : visitTranslation(consumer, s);
        if (r.isPresent()) return r;
        for (Component sibling : siblings) {
            r = sibling.visit(consumer, s);
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    /** The translated pattern with %s / %1$s / %% filled from the arguments; a bad pattern shows as it is. */
    private <T> Optional<T> visitTranslation(StyledContentConsumer<T> consumer, Style s) {
        String pattern = Language.getInstance().getOrDefault(key);
        List<Object> parts = new ArrayList<>();
        Matcher m = FORMAT.matcher(pattern);
        int at = 0, next = 0;
        while (m.find()) {
            if (m.start() > at) parts.add(pattern.substring(at, m.start()));
            String kind = m.group(2);
            if (kind.equals("%") && m.group(1) == null) {
                parts.add("%");
            } else if (kind.equals("s")) {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                if (i < 0 || i >= args.length) return consumer.accept(s, pattern);
                parts.add(args[i]);
            } else {
                return consumer.accept(s, pattern);
            }
            at = m.end();
        }
        if (at < pattern.length()) parts.add(pattern.substring(at));
        for (Object part : parts) {
            Optional<T> r = part instanceof Component c ? c.visit(consumer, s) : consumer.accept(s, String.valueOf(part));
            if (r.isPresent()) return r;
        }
        return Optional.empty();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && Objects.equals(text, c.text) && Objects.equals(key, c.key)
                && Arrays.equals(args, c.args) && style.equals(c.style) && siblings.equals(c.siblings);
    }

    @Override
    public int hashCode() { return Objects.hash(text, key, Arrays.hashCode(args), style, siblings); }

    /**
     * Gives the plain text here; the game's toString gives a debug form listing contents, style
     * and siblings.
     */
    @Override
    public String toString() { return getString(); }
}
