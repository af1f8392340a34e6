// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.Message;
import net.minecraft.ChatFormatting;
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

    /** The JSON text form, as entities save their custom names: text or translate/with, colour and formats, extra. */
    final class Serializer {
        private Serializer() {}

        /**
         * Casts to MutableComponent and writes only text or translate, the colour as #RRGGBB and
         * the five formats, so click, hover, insertion and font are dropped; the game's serializer
         * also takes the registries and writes legacy colours by name.
         */
        public static String toJson(Component c) { return json(c).toString(); }

        private static JsonElement json(Component c) {
            MutableComponent m = (MutableComponent) c;
            JsonObject o = new JsonObject();
            if (m.key == null) o.addProperty("text", m.text);
            else {
                o.addProperty("translate", m.key);
                JsonArray with = new JsonArray();
                for (Object a : m.args) with.add(a instanceof Component ac ? json(ac) : new JsonPrimitive(String.valueOf(a)));
                if (!with.isEmpty()) o.add("with", with);
            }
            Style s = m.style;
            if (s.getColor() != null) o.addProperty("color", s.getColor().toString());
            if (s.isBold()) o.addProperty("bold", true);
            if (s.isItalic()) o.addProperty("italic", true);
            if (s.isUnderlined()) o.addProperty("underlined", true);
            if (s.isStrikethrough()) o.addProperty("strikethrough", true);
            if (s.isObfuscated()) o.addProperty("obfuscated", true);
            if (!m.siblings.isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sib : m.siblings) extra.add(json(sib));
                o.add("extra", extra);
            }
            return o;
        }

        /** Text that is not JSON reads as a plain literal. */
        public static MutableComponent fromJson(String json) {
            // Malformed JSON or any runtime error while reading gives the whole string as one
            // literal here, where the game throws instead.
            try {
                return read(JsonParser.parseString(json));
            } catch (RuntimeException e) {
                return literal(json);
            }
        }

        private static MutableComponent read(JsonElement e) {
            if (!e.isJsonObject()) return literal(e.getAsString());
            JsonObject o = e.getAsJsonObject();
            MutableComponent c;
            if (o.has("translate")) {
                JsonArray with = o.has("with") ? o.getAsJsonArray("with") : new JsonArray();
                Object[] args = new Object[with.size()];
                for (int i = 0; i < args.length; i++) args[i] = read(with.get(i));
                c = translatable(o.get("translate").getAsString(), args);
            } else c = literal(o.has("text") ? o.get("text").getAsString() : "");
            Style s = Style.EMPTY;
            if (o.has("color")) s = s.withColor(TextColor.fromRgb(Integer.parseInt(o.get("color").getAsString().substring(1), 16)));
            String[] names = {"bold", "italic", "underlined", "strikethrough", "obfuscated"};
            ChatFormatting[] formats = {ChatFormatting.BOLD, ChatFormatting.ITALIC, ChatFormatting.UNDERLINE,
                    ChatFormatting.STRIKETHROUGH, ChatFormatting.OBFUSCATED};
            for (int i = 0; i < names.length; i++) if (o.has(names[i]) && o.get(names[i]).getAsBoolean()) s = s.applyFormat(formats[i]);
            c.setStyle(s);
            if (o.has("extra")) for (JsonElement x : o.getAsJsonArray("extra")) c.append(read(x));
            return c;
        }
    }
}
