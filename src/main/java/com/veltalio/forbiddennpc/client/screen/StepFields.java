/*
 * Turns a step's compound tag into editable GUI widgets, choosing one per field from
 * ScriptScreen.FIELDS by the lowercased "Do" op and writing every edit straight back into that
 * same tag. build stacks labelled widgets vertically and returns the next free y, while buildRow
 * splits one strip among the fields by weight and hands each to buildOne. Text responders call
 * sync on every change; toggles and enum cyclers call sync and then rebuild, because their labels
 * and current values are captured when the widget is built. text, pos and summary turn stored tags
 * back into strings, and the static picking field carries the step tag into a world pick started
 * from a position field.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.WorkSpots;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;

/**
 * Editable fields for the selected step, generated from the field schema ({@code F}): a typed widget per field
 * (toggle, enum cycler, numeric, SNBT, coordinates with a "here" button). Edits are written straight into the step tag.
 */
public final class StepFields {

    private StepFields() {}

    /** The step a world pick started from a position field writes into ("step:<key>", WorkSpots.apply). */
    public static CompoundTag picking = new CompoundTag();

    /** Builds the fields of the step under {@code y}; returns the next free y. */
    public static int build(UnaryOperator<AbstractWidget> add, Font font, CompoundTag s, int x, int y, int w,
                            Runnable rebuild, Runnable sync) {
        // Locale.ROOT keeps the op lookup independent of the user's locale; a step without "Do"
        // gives an empty op.
        String op = s.getString("Do").toLowerCase(Locale.ROOT);
        ScriptScreen.Field[] fields = ScriptScreen.FIELDS.getOrDefault(op, new ScriptScreen.Field[0]);
        if (fields.length == 0) {
            add.apply(new StringWidget(x, y, w, 10, Component.translatable("gui.forbiddennpc.step." + op + "_hint")
                    .withStyle(ChatFormatting.GRAY), font).alignLeft());
            return y + 14;
        }
        for (ScriptScreen.Field f : fields) {
            String tr = "gui.forbiddennpc.field." + f.key().toLowerCase(Locale.ROOT);
            // Toggles carry their translated name on the button itself, so only the other kinds
            // get an 11 px label row above them.
            if (f.kind() != ScriptScreen.FieldKind.BOOL) {
                add.apply(new StringWidget(x, y, w, 10, Component.translatable(tr).withStyle(ChatFormatting.GRAY), font)
                        .alignLeft());
                y += 11;
            }
            switch (f.kind()) {
                case BOOL -> {
                    // "Wait" on a walk step counts as on while the key is absent, so the first
                    // click stores an explicit false rather than true.
                    boolean on = s.getBoolean(f.key())
                            || (!s.contains(f.key()) && f.key().equals("Wait") && op.equals("walk"));
                    add.apply(FlatButton.of(Component.literal(on ? "\u2714 " : "\u2716 ")
                            .append(Component.translatable(tr)), b -> {
                        // Writes the inverse of the value captured at build time; rebuild is
                        // needed so a fresh button shows the new state and a second click flips it
                        // back.
                        s.putBoolean(f.key(), !on);
                        sync.run();
                        rebuild.run();
                    }).bounds(x, y, w, 18).build());
                }
                case ENUM -> {
                    String val = s.getString(f.key());
                    add.apply(FlatButton.of(Component.literal(val.isEmpty() ? "-" : val).append(" \u25be"), b -> {
                        // An unknown or absent value gives index -1, so the cycle starts at the
                        // first entry; with values {"", "a", "b"} and "b" stored, (2+1)%3 = 0
                        // picks "" and the key is removed.
                        int i = Arrays.asList(f.values()).indexOf(val);
                        String next = f.values()[(i + 1) % f.values().length];
                        if (next.isEmpty()) {
                            s.remove(f.key());
                        } else {
                            s.putString(f.key(), next);
                        }
                        sync.run();
                        rebuild.run();
                    }).bounds(x, y, w, 18).build());
                }
                case POS -> {
                    // The edit box is narrowed by 42 px to leave room for the 20 px pick button at
                    // w-40 and the 18 px here button at w-18, with 2 px gaps.
                    EditBox eb = (EditBox) add.apply(new FlatEdit(font, x, y, w - 42, 18, Component.translatable(tr)));
                    eb.setMaxLength(64);
                    // The value is set before the responder is attached, so filling the box does
                    // not write back into the tag.
                    eb.setValue(pos(s.get(f.key())));
                    eb.setHint(Component.literal("x y z").withStyle(ChatFormatting.DARK_GRAY));
                    // A valid parse stores the list and blank text removes the key; invalid text
                    // keeps the previous tag and only turns the text red.
                    eb.setResponder(text -> {
                        ListTag p = ScriptScreen.parsePos(text);
                        if (p != null) {
                            s.put(f.key(), p);
                        } else if (text.isBlank()) {
                            s.remove(f.key());
                        }
                        eb.setTextColor(p == null && !text.isBlank() ? 0xFFFF6B6B : 0xFFEEF1F6);
                        sync.run();
                    });
                    add.apply(FlatButton.of(Component.literal("\u2316"), b -> {
                        LocalPlayer lp = Minecraft.getInstance().player;
                        if (lp == null) {
                            return;
                        }
                        // Snaps the player to block centres on x and z and to half blocks on y: x
                        // 10.7, y 64.8, z -3.2 give "10.5 64.5 -3.5". setValue runs the responder
                        // above, so the text is stored like typed input.
                        eb.setValue(String.format(Locale.ROOT, "%.1f %.1f %.1f",
                                Math.floor(lp.getX()) + 0.5, Math.floor(lp.getY() * 2) / 2.0,
                                Math.floor(lp.getZ()) + 0.5));
                    }).bounds(x + w - 18, y, 18, 18)
                            .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.field.here"))).build());
                    // Picks the block in the world with the wand; the script map reopens with it.
                    add.apply(FlatButton.of(Component.empty(), b -> {
                        // The tag must be stored before the pick starts, since the pick result is
                        // written into whichever tag this field holds.
                        picking = s;
                        WorkSpots.startPick("step:" + f.key(), -4);
                    }).bounds(x + w - 40, y, 20, 18).item(Wand.icon()).build());
                }
                default -> {
                    EditBox eb = (EditBox) add.apply(new FlatEdit(font, x, y, w, 18, Component.translatable(tr)));
                    // SNBT values may be up to 1024 characters, all other text kinds 512.
                    eb.setMaxLength(f.kind() == ScriptScreen.FieldKind.SNBT ? 1024 : 512);
                    Tag existing = s.get(f.key());
                    // SNBT shows the tag's raw SNBT form, other kinds use text, so a whole-number
                    // float shows as "3" rather than "3.0".
                    eb.setValue(existing == null ? ""
                            : f.kind() == ScriptScreen.FieldKind.SNBT ? existing.toString() : text(existing));
                    eb.setResponder(text -> {
                        boolean ok = true;
                        // The trimmed text decides emptiness and is what gets parsed, but the
                        // plain-string case stores the untrimmed text.
                        String t = text.trim();
                        if (t.isEmpty()) {
                            s.remove(f.key());
                        } else {
                            try {
                                switch (f.kind()) {
                                    // A comma is accepted as the decimal separator, so "1,5"
                                    // stores 1.5f.
                                    case NUM -> s.putFloat(f.key(), Float.parseFloat(t.replace(',', '.')));
                                    case INT -> s.putInt(f.key(), Integer.parseInt(t));
                                    // Input without an opening brace is wrapped, so "Count:3" is
                                    // parsed as "{Count:3}" and stored as a compound.
                                    case SNBT -> s.put(f.key(), TagParser.parseTag(
                                            t.startsWith("{") ? t : "{" + t + "}"));
                                    default -> s.putString(f.key(), text);
                                }
                            } catch (Exception e) {
                                ok = false;
                            }
                        }
                        eb.setTextColor(ok ? 0xFFEEF1F6 : 0xFFFF6B6B);
                        sync.run();
                    });
                }
            }
            // Each field advances 21 px (an 18 px widget plus a 3 px gap), on top of the 11 px
            // label row for non-toggle kinds.
            y += 21;
        }
        return y;
    }

    /** Compact variant for the code-row: the fields laid out side by side on one strip, placeholder = their name. */
    public static void buildRow(UnaryOperator<AbstractWidget> add, Font font, CompoundTag s, int x, int y, int w,
                                Runnable rebuild, Runnable sync) {
        String op = s.getString("Do").toLowerCase(Locale.ROOT);
        ScriptScreen.Field[] fields = ScriptScreen.FIELDS.getOrDefault(op, new ScriptScreen.Field[0]);
        int sum = 0;
        for (ScriptScreen.Field f : fields) {
            sum += f.weight();
        }
        int gap = 3;
        // Gaps are taken out first, then the rest is shared by weight: w 200 with weights 1, 2, 1
        // leaves 194, giving widths 48, 97 and 48.
        int total = w - gap * Math.max(0, fields.length - 1);
        int cx = x;
        for (ScriptScreen.Field f : fields) {
            // Math.max(1, sum) avoids dividing by zero when no field has weight, and each field
            // gets at least 30 px.
            int fw = Math.max(30, total * f.weight() / Math.max(1, sum));
            // Wraps add as a Consumer because buildOne has no use for the widget it returns.
            buildOne(c -> add.apply(c), font, s, f, cx, y, fw, rebuild, sync, op);
            cx += fw + gap;
        }
    }

    /**
     * Builds one field without a label row; the field name appears as placeholder, tooltip or
     * dimmed enum text instead, and position fields get only the here button, no world pick.
     */
    private static void buildOne(Consumer<AbstractWidget> add, Font font, CompoundTag s, ScriptScreen.Field f,
                                  int x, int y, int w, Runnable rebuild, Runnable sync, String op) {
        String tr = "gui.forbiddennpc.field." + f.key().toLowerCase(Locale.ROOT);
        switch (f.kind()) {
            case BOOL -> {
                boolean on = s.getBoolean(f.key())
                        || (!s.contains(f.key()) && f.key().equals("Wait") && op.equals("walk"));
                add.accept(FlatButton.of(Component.literal(on ? "\u2714 " : "\u2716 ")
                        .append(Component.translatable(tr)), b -> {
                    s.putBoolean(f.key(), !on);
                    sync.run();
                    rebuild.run();
                }).bounds(x, y, w, 18).build());
            }
            case ENUM -> {
                String val = s.getString(f.key());
                // An unset enum shows the field name in dark grey rather than "-"; copy makes a
                // mutable component so the arrow can be appended to either branch.
                add.accept(FlatButton.of((val.isEmpty()
                        ? Component.translatable(tr).withStyle(ChatFormatting.DARK_GRAY)
                        : Component.literal(val)).copy().append(" \u25be"), b -> {
                    int i = Arrays.asList(f.values()).indexOf(val);
                    String next = f.values()[(i + 1) % f.values().length];
                    if (next.isEmpty()) {
                        s.remove(f.key());
                    } else {
                        s.putString(f.key(), next);
                    }
                    sync.run();
                    rebuild.run();
                }).bounds(x, y, w, 18).build());
            }
            default -> {
                boolean hasHere = f.kind() == ScriptScreen.FieldKind.POS;
                // Position boxes lose 18 px for the 16 px here button at w-16, leaving a 2 px gap.
                EditBox eb = new FlatEdit(font, x, y, hasHere ? w - 18 : w, 18, Component.translatable(tr));
                eb.setMaxLength(f.kind() == ScriptScreen.FieldKind.SNBT ? 1024 : 512);
                Tag existing = s.get(f.key());
                eb.setValue(existing == null ? "" : hasHere ? pos(existing)
                        : f.kind() == ScriptScreen.FieldKind.SNBT ? existing.toString() : text(existing));
                // The translated field name doubles as placeholder text while the box is empty.
                eb.setHint(Component.translatable(tr).withStyle(ChatFormatting.DARK_GRAY));
                eb.setTooltip(Tooltip.create(Component.translatable(tr)));
                eb.setResponder(text -> {
                    boolean ok = true;
                    String t = text.trim();
                    if (t.isEmpty()) {
                        s.remove(f.key());
                    } else {
                        try {
                            switch (f.kind()) {
                                case POS -> {
                                    ListTag p = ScriptScreen.parsePos(text);
                                    if (p == null) {
                                        // An unparsable position throws so it shares the red
                                        // marking of the other kinds; unlike build, blank text was
                                        // already handled above by removing the key.
                                        throw new IllegalArgumentException();
                                    }
                                    s.put(f.key(), p);
                                }
                                case NUM -> s.putFloat(f.key(), Float.parseFloat(t.replace(',', '.')));
                                case INT -> s.putInt(f.key(), Integer.parseInt(t));
                                case SNBT -> s.put(f.key(), TagParser.parseTag(
                                        t.startsWith("{") ? t : "{" + t + "}"));
                                default -> s.putString(f.key(), text);
                            }
                        } catch (Exception e) {
                            ok = false;
                        }
                    }
                    eb.setTextColor(ok ? 0xFFEEF1F6 : 0xFFFF6B6B);
                    sync.run();
                });
                // The box is added only after its responder is set, and before the here button so
                // the two sit side by side in that order.
                add.accept(eb);
                if (hasHere) {
                    add.accept(FlatButton.of(Component.literal("\u2316"), b -> {
                        LocalPlayer lp = Minecraft.getInstance().player;
                        if (lp == null) {
                            return;
                        }
                        eb.setValue(String.format(Locale.ROOT, "%.1f %.1f %.1f",
                                Math.floor(lp.getX()) + 0.5, Math.floor(lp.getY() * 2) / 2.0,
                                Math.floor(lp.getZ()) + 0.5));
                    }).bounds(x + w - 16, y, 16, 18)
                            .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.field.here"))).build());
                }
            }
        }
    }

    static String text(Tag t) {
        // Whole numbers print without a fraction and others via float: 3.0 gives "3", 2.5 gives
        // "2.5".
        if (t instanceof NumericTag num) {
            double d = num.getAsDouble();
            return d == Math.rint(d) ? Long.toString((long) d) : Float.toString((float) d);
        }
        // Non-numeric tags such as strings fall back to their plain string value.
        return t.getAsString();
    }

    /** A three-element list tag as "x y z"; anything else gives an empty string. */
    static String pos(Tag t) {
        if (t instanceof ListTag pp && pp.size() == 3) {
            // Each coordinate goes through text, so a list of 10.5, 64.0, -3.5 reads "10.5 64
            // -3.5".
            return text(pp.get(0)) + " " + text(pp.get(1)) + " " + text(pp.get(2));
        }
        return "";
    }

    /** Compact summary of the step: "x y z" etc., without the op name. */
    public static String summary(CompoundTag s) {
        String op = s.getString("Do").toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        // Fields absent from the tag are skipped, so only values the user set appear, joined by a
        // middle dot.
        for (ScriptScreen.Field f : ScriptScreen.FIELDS.getOrDefault(op, new ScriptScreen.Field[0])) {
            Tag t = s.get(f.key());
            if (t == null) {
                continue;
            }
            String v = f.kind() == ScriptScreen.FieldKind.POS ? pos(t)
                    : f.kind() == ScriptScreen.FieldKind.BOOL ? (s.getBoolean(f.key()) ? f.key() : "") : text(t);
            if (!v.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append(" \u00b7 ");
                }
                sb.append(v);
            }
        }
        // For "if" and "repeat" the joined fields are discarded: "if" shows its Cond string, and
        // "repeat" shows Times as "3x", or "∞" when Times is 0 or absent.
        if (op.equals("if") || op.equals("repeat")) {
            return op.equals("if") ? s.getString("Cond") : (s.getInt("Times") == 0 ? "\u221e" : s.getInt("Times") + "x");
        }
        return sb.toString();
    }
}
