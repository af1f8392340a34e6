// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

/** Text made of styled pieces, walked in order by visit. */
public interface FormattedText {
    /** Gets each piece with its resolved style; a non-empty result stops the walk. */
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent);

    default String getString() {
        StringBuilder sb = new StringBuilder();
        visit((style, text) -> {
            sb.append(text);
            return Optional.empty();
        }, Style.EMPTY);
        return sb.toString();
    }

    static FormattedText of(String text) { return of(text, Style.EMPTY); }

    static FormattedText of(String text, Style style) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
                return consumer.accept(style.applyTo(parent), text);
            }
        };
    }

    static FormattedText composite(List<? extends FormattedText> parts) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
                for (FormattedText part : parts) {
                    Optional<T> r = part.visit(consumer, parent);
                    if (r.isPresent()) return r;
                }
                return Optional.empty();
            }
        };
    }

    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
