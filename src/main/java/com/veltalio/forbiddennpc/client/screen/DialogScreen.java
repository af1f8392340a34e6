/*
 * Runs the client-side conversation with one NPC. It shows one node of an NpcDialog at a time,
 * reveals its text letter by letter on each tick, and lets the player pick a visible answer by
 * digit key or click. Each pick sends a DialogActionPayload carrying the NPC id, the node index
 * and the answer's index in the node's full list. Closing without a final answer sends -1 instead.
 * Static fields (fov, talkingNpc, talkingMood, typing) expose the open conversation to code
 * outside the screen. Rendering rebuilds answerBoxes every frame, and the click and hover logic
 * read those boxes back.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.CineCam;
import com.veltalio.forbiddennpc.client.RichText;
import com.veltalio.forbiddennpc.client.TextFx;
import com.veltalio.forbiddennpc.client.Voice;
import com.veltalio.forbiddennpc.client.shop.ShopDesign;
import com.veltalio.forbiddennpc.client.shop.ShopPainter;
import com.veltalio.forbiddennpc.client.theme.Theme;
import com.veltalio.forbiddennpc.client.theme.Themes;
import com.veltalio.forbiddennpc.dialog.NpcDialog;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.network.DialogActionPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The player-facing dialog. Holds one {@link NpcDialog node} of the tree at a time;
 * choosing an answer jumps to another node (or closes). The node's text is revealed
 * gradually ({@link NpcDialog#speed}). Press {@code 1}-{@code 9} or click an answer
 * to pick it. Every choice reports to the server.
 */
public class DialogScreen extends Screen {

    private final int npcId;
    private final @Nullable NpcEntity npc;
    private final NpcDialog dialog;

    /**
     * Replaced by withTheme; the builder returns this so it can be chained right after the
     * constructor.
     */
    private Theme theme = Themes.get("dark");
    /** How far the camera has pushed in (1 = normal). */
    public static float fov = 1f;
    /**
     * Static like fov, so the easing carries on in tickFov after this screen is gone.
     */
    private static float fovTarget = 1f;

    /** Returns this screen with the given theme. */
    public DialogScreen withTheme(String id) {
        this.theme = Themes.get(id);
        return this;
    }

    /** Called from the tick loop; smoothly eases {@link #fov} toward its target. */
    public static void tickFov() {
        // Each call closes 15% of the remaining gap, e.g. fov 1 toward 0.5 gives 0.925, then about
        // 0.861. Once no DialogScreen is open, the target falls back to 1 and the zoom eases back
        // out.
        fov += (fovTarget - fov) * 0.15f;
        Minecraft mc = Minecraft.getInstance();
        if (!(mc.screen instanceof DialogScreen)) fovTarget = 1f;
    }
    /**
     * Index into dialog.nodes; current() clamps it before use.
     */
    private int node;
    /**
     * A float so that a fractional dialog.speed accumulates, e.g. speed 0.5 reveals one letter
     * every two ticks.
     */
    private float shown;       // how many letters are revealed
    /**
     * Counts ticks since the screen was created; it drives the 25-tick camera turn and the
     * cinematic bar slide-in.
     */
    private int ticks;
    /**
     * Set once a final answer has been reported, so onClose does not also send the -1 "left"
     * action.
     */
    private boolean ended;

    private @Nullable SoundInstance voice;

    /** Screen rect of each drawn answer, for clicking and hover. */
    private final List<int[]> answerBoxes = new ArrayList<>();

    // ---- Cinematic API -------------------------------------------------------
    /** Shot the shown node wants, so the camera follows your decisions. */
    public String shotNow() {
        // Returns an empty shot when the dialog has no nodes, because current() would otherwise
        // index an empty list.
        return dialog.nodes.isEmpty() ? "" : current().shot; }
    public @Nullable NpcEntity npcNow() { return npc; }
    /** Voice sound id waiting for {@link #init()} to play it. */
    private @Nullable String pendingVoice;

    /**
     * The screen's minecraft field is still null here, so showNode defers any voice into
     * pendingVoice for init().
     */
    public DialogScreen(int npcId, @Nullable NpcEntity npc, NpcDialog dialog, int startNode) {
        super(Component.empty());
        this.npcId = npcId;
        this.npc = npc;
        this.dialog = dialog;
        showNode(Mth.clamp(startNode, 0, dialog.nodes.size() - 1));
    }

    // ---- node navigation -----------------------------------------------------

    /** The item a locked answer needs, or null. */
    private static @Nullable Item needItem(NpcDialog.Answer a) {
        // An empty needItem means the answer has no cost. An id that is unparseable or
        // unregistered also yields null, so that answer is never locked.
        if (a.needItem.isEmpty()) return null;
        ResourceLocation id = ResourceLocation.tryParse(a.needItem);
        return id != null && BuiltInRegistries.ITEM.containsKey(id) ? BuiltInRegistries.ITEM.get(id) : null;
    }

    private boolean locked(NpcDialog.Answer a) {
        Item it = needItem(a);
        // Without a player to check, the answer stays selectable.
        if (it == null || minecraft == null || minecraft.player == null) return false;
        return minecraft.player.getInventory().countItem(it) < a.needCount;
    }

    private String label(int i, NpcDialog.Answer a) {
        // Numbering uses the position among the visible answers, e.g. the first shown answer
        // becomes "1. " even if hidden answers precede it. '&' is turned into the § formatting
        // prefix.
        String s = (dialog.numbers ? (i + 1) + ". " : "") + a.text.replace('&', '§');
        Item it = needItem(a);
        if (it != null) {
            boolean ok = !locked(a);
            // Appends the cost in gray when affordable and red when locked, e.g. " §c(3×
            // Diamond)".
            s += (ok ? " §7(" : " §c(") + a.needCount + "× " + it.getDescription().getString() + ")";
        }
        return s;
    }

    /** Visible answers of the current node. */
    private List<NpcDialog.Answer> shownAnswers() {
        List<NpcDialog.Answer> out = new ArrayList<>();
        for (NpcDialog.Answer a : current().answers) if (!a.hidden) out.add(a);
        return out;
    }

    private NpcDialog.Node current() {
        // The clamp keeps a stale or out-of-range index on a real node.
        return dialog.nodes.get(Mth.clamp(node, 0, dialog.nodes.size() - 1));
    }

    /** The shown node's text with the player's name substituted in. */
    private String text() {
        Minecraft mc = Minecraft.getInstance();
        String name = mc.player != null ? mc.player.getName().getString() : "";
        // A missing player substitutes an empty name.
        return current().text.replace("{player}", name).replace('&', '§');
    }

    /**
     * Compares against TextFx.length of the formatted text, so the reveal is measured in the same
     * units that TextFx uses when wrapping.
     */
    private boolean fullyShown() { return shown >= TextFx.length(text()); }

    /**
     * Resets the reveal and the voice helper, and stops the previous node's sound, so nothing from
     * the old node carries over.
     */
    private void showNode(int index) {
        node = index;
        shown = 0f;
        if (!dialog.nodes.isEmpty()) CineCam.npcSays(npc, current(), text());
        Voice.reset();
        stopVoice();
        String v = current().voice;
        // The voice plays at once when the screen is initialised; otherwise it is kept for init().
        if (v != null && !v.isBlank() && minecraft != null) playVoice(v.trim());
        else if (v != null && !v.isBlank()) pendingVoice = v.trim();
    }

    /** Play a voice by sound id, positioned on the NPC. */
    private void playVoice(String soundId) {
        // A bare id gets the forbiddennpc namespace, e.g. "greet" becomes "forbiddennpc:greet".
        ResourceLocation id = ResourceLocation.tryParse(soundId.contains(":") ? soundId : "forbiddennpc:" + soundId);
        if (id == null) return;
        SoundEvent ev = SoundEvent.createVariableRangeEvent(id);
        // The sound sits at the NPC's eyes, or at the player's eyes when the NPC is unknown.
        Vec3 pos = npc != null ? npc.getEyePosition() : minecraft.player.getEyePosition();
        voice = new SimpleSoundInstance(ev, SoundSource.VOICE, 1f, 1f,
                RandomSource.create(), pos.x, pos.y, pos.z);
        minecraft.getSoundManager().play(voice);
    }

    private void stopVoice() {
        // The field is cleared even when minecraft is null, so a stale instance is never stopped
        // twice.
        if (voice != null && minecraft != null) minecraft.getSoundManager().stop(voice);
        voice = null;
    }

    @Override
    protected void init() {
        // Plays a voice deferred from the constructor, now that minecraft is set.
        if (pendingVoice != null) { playVoice(pendingVoice); pendingVoice = null; }
    }

    /** The NPC whose dialog is open (shared across all screens). */
    public static int talkingNpc = -1;

    /** Mood marker of the open node. */
    public static String talkingMood = "";

    /** True while the visible node is still typing. */
    public static boolean typing;

    // ---- tick / input --------------------------------------------------------

    @Override
    public void tick() {
        // Every tick adds dialog.speed letters, then republishes the static state for outside
        // readers.
        ticks++;
        shown += dialog.speed;
        talkingNpc = npcId;
        talkingMood = current().mood;
        typing = !fullyShown();
        // Passes the revealed count truncated to a whole number of letters.
        Voice.tick(dialog.voice, dialog.pitch, TextFx.plain(text()), (int) shown);

        // The camera: zoom by easing FOV; the others turn you toward the NPC.
        fovTarget = dialog.camera == NpcDialog.Camera.ZOOM ? dialog.zoom : 1f;
        // The player is turned only during the first 25 ticks, so they can look around freely
        // afterwards.
        if (dialog.camera != NpcDialog.Camera.NONE && npc != null && ticks < 25 && minecraft.player != null) {
            net.minecraft.world.entity.player.Player p = minecraft.player;
            Vec3 eye = p.getEyePosition();
            Vec3 d = npc.getEyePosition().subtract(eye);
            // 57.29577951308232 is 180/π. Subtracting 90 converts the atan2 angle into Minecraft's
            // yaw, where 0 faces +Z.
            float wantYaw = (float) (Mth.atan2(d.z, d.x) * 57.29577951308232) - 90f;
            float wantPitch = (float) -(Mth.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)) * 57.29577951308232);
            float a = p.getYRot();
            // Moves a quarter of the wrapped difference each tick. wrapDegrees makes the turn take
            // the short way, e.g. from 170° to -170° it turns 20°, not 340°.
            p.setYRot(a + Mth.wrapDegrees(wantYaw - a) * 0.25f);
            p.setXRot(Mth.lerp(0.25f, p.getXRot(), wantPitch));
        }
        // close if the NPC died or you walked away
        if (npc != null && (!npc.isAlive()
                || (minecraft.player != null && npc.distanceToSqr(minecraft.player) > 24 * 24))) onClose();
    }

    /**
     * The index counts visible answers only. realIndex maps it back into the full list for the
     * server, e.g. with [hidden A, B, C], key 1 picks B and sends 1.
     */
    private void choose(int index) {
        NpcDialog.Node here = current();
        List<NpcDialog.Answer> shown = shownAnswers();
        if (index < 0 || index >= shown.size()) return;
        NpcDialog.Answer answer = shown.get(index);
        int realIndex = here.answers.indexOf(answer);
        // Locked answers are ignored silently: no click sound, no packet.
        if (locked(answer)) return; // can't pick - you lack the cost
        UiFx.click();
        CineCam.answered(answer);
        PacketDistributor.sendToServer(new DialogActionPayload(npcId, node, realIndex));

        // "end" closes; trade/missions end the dialog but leave the screen open;
        // any other target moves to that node (or closes if it doesn't exist).
        if ("end".equals(answer.target) || "trade".equals(answer.target) || "missions".equals(answer.target)) {
            // These targets count as a final answer, so onClose won't send -1. Only "end" closes
            // the screen itself.
            ended = true;
            stopVoice();
            if ("end".equals(answer.target)) minecraft.setScreen(null);
            return;
        }
        int next = dialog.indexOf(answer.target);
        // An unknown target ends the dialog and closes the screen.
        if (next < 0) { ended = true; minecraft.setScreen(null); return; }
        showNode(next);
    }

    @Override
    public void removed() { talkingNpc = -1; typing = false; super.removed(); }

    @Override
    public void onClose() {
        stopVoice();
        // Reports -1 as "left without a final answer", once only.
        if (!ended) { ended = true; PacketDistributor.sendToServer(new DialogActionPayload(npcId, node, -1)); }
        super.onClose();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // GLFW key codes 49-57 are the digits 1-9. While text is still typing, digits fall through
        // to the default handler.
        if (keyCode >= 49 && keyCode <= 57 && fullyShown()) { // 1..9
            choose(keyCode - 49);
            return true;
        }
        // 32 is space and 257 is enter; both act like a click on empty space.
        if (keyCode == 32 || keyCode == 257) { advance(); return true; } // space / enter
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // the designed dialog's skip button closes it
        for (ShopPainter.Btn b : designedBtns)
            if (b.index() == -2 && b.hit(mx, my)) { onClose(); return true; }
        // Box i was recorded for visible answer i in draw order, so its index feeds choose
        // directly.
        if (fullyShown()) for (int i = 0; i < answerBoxes.size(); i++) {
            int[] b = answerBoxes.get(i);
            if (mx >= b[0] && mx <= b[2] && my >= b[1] && my <= b[3]) { choose(i); return true; }
        }
        // Any other click continues, and every click is consumed.
        advance();
        return true;
    }

    /** "Continue": reveal the whole node, or - once full - close (only with no answers). */
    private void advance() {
        // The first press reveals the rest of the text. Once it is full and there are no answers,
        // the next press closes.
        if (!fullyShown()) shown = TextFx.length(text()); // skip the typing
        else if (shownAnswers().isEmpty()) onClose();
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float partialTick) {
        // the scene stays in view
    }

    /** When the screen opened, for the pop animation. */
    private final long openedAt = System.currentTimeMillis();
    private ShopDesign designed;

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // The dialog pops up — only for the box / designed layouts.
        boolean pop = dialog.style == NpcDialog.Style.WINDOW || dialog.style == NpcDialog.Style.DESIGN;
        // The pop transform wraps only the inner drawing, so the hover effect below stays in real
        // screen coordinates.
        if (pop) UiFx.push(g, openedAt, width / 2f, height * 0.75f);
        try {
            renderInner(g, mx, my, pt);
        } finally {
            if (pop) UiFx.pop(g);
        }
        // hover slide over the answers - drawn OUTSIDE the pop, so it tracks the real cursor
        int hov = -1;
        // Relies on renderInner having just refilled answerBoxes for this frame. If boxes overlap,
        // the last one drawn wins.
        for (int i = 0; i < answerBoxes.size(); i++) {
            int[] b = answerBoxes.get(i);
            if (mx >= b[0] && mx <= b[2] && my >= b[1] && my <= b[3]) hov = i;
        }
        // Passes null when no answer is under the cursor. The hover only shows once the answers
        // are drawn.
        if (fullyShown()) UiFx.hover(hov >= 0 ? hov : null);
    }

    private void renderInner(GuiGraphics g, int mx, int my, float pt) {
        // Cleared every frame, so clicks always use the boxes from the latest render.
        answerBoxes.clear();
        String full = text();
        String body = full.substring(0, Math.min(full.length(), (int) shown));
        Component who = npc != null ? npc.getName() : Component.literal("NPC");
        // The dialog's own colour is used, forced opaque, unless the theme isn't flat, the colour
        // is the white default and the style is WINDOW. For example, 0x88CCFF becomes 0xFF88CCFF.
        int inner = theme.flat() || dialog.color != 0xFFFFFF || dialog.style != NpcDialog.Style.WINDOW
                ? 0xFF000000 | dialog.color : theme.text;

        switch (dialog.style) {
            case CINEMATIC -> renderCinematic(g, body, who, inner, mx, my, pt);
            case SUBTITLES -> renderSubtitles(g, body, who, inner, mx, my);
            case DESIGN -> {
                renderDesigned(g, mx, my);
                ShopPainter.tooltip(g, font, designedTip, mx, my);
            }
            default -> renderWindow(g, body, who, inner, mx, my);
        }
    }

    // ---- answer helpers ------------------------------------------------------

    /** Height of one answer row; buttons get more room. */
    private int rowH() {
        // These are also used as the vertical stride between rows in drawAnswers.
        return dialog.answerStyle == NpcDialog.AnswerStyle.BUTTONS ? 17 : 13;
    }

    /** True when answers occupy the space under the text. */
    private boolean inline() {
        return dialog.answerPos == NpcDialog.AnswerPos.BELOW;
    }

    /** Height the inline answer block adds to the text box. */
    private int inlineHeight(int count) {
        return inline() ? answersHeight(count) : 0;
    }

    /** Draws the answers as a floating block when they're not placed below the text. */
    private void floatingAnswers(GuiGraphics g, List<NpcDialog.Answer> a, int mx, int my) {
        if (inline() || a.isEmpty()) return;
        // Width is capped at 240 for a list and 460 for other layouts, keeping 20 pixels of margin
        // each side.
        int w = dialog.layout == NpcDialog.Layout.LIST ? Math.min(240, width - 40) : Math.min(460, width - 40);
        int h = answersHeight(a.size());
        int x, y;
        switch (dialog.answerPos) {
            case LEFT -> { x = 24; y = (height - h) / 2; }
            case RIGHT -> { x = width - 24 - w; y = (height - h) / 2; }
            case CENTER -> { x = (width - w) / 2; y = (height - h) / 2 + 24; }
            default -> {
                // Any other position places the block by percent of the free space. For example,
                // answerX 50 centres it, and 100 puts it against the right edge.
                x = (width - w) * dialog.answerX / 100;
                y = (height - h) * dialog.answerY / 100;
            }
        }
        drawAnswers(g, a, x, y, w, dialog.answerPos == NpcDialog.AnswerPos.CENTER, mx, my, true, 0xFFE0E0E0);
    }

    private int answersHeight(int count) {
        if (count == 0) return 0;
        return switch (dialog.layout) {
            case ROW -> rowH();
            // A grid has two columns, so rows are rounded up: 5 answers give 3 rows, i.e. 39
            // pixels with 13-pixel rows.
            case GRID -> ((count + 1) / 2) * rowH();
            default -> count * rowH();
        };
    }

    /** Draws the answers at ({@code x}, {@code y}) — the single place the layout
     * and the drawing mode both live, so every dialog style uses it. */
    private void drawAnswers(GuiGraphics g, List<NpcDialog.Answer> a, int x, int y, int w,
                             boolean center, int mx, int my, boolean shadow, int baseColor) {
        int count = a.size();
        if (count == 0) return;
        int rowH = rowH();
        // The number of grid rows, used below to fill the grid column by column.
        int half = (count + 1) / 2;
        for (int i = 0; i < count; i++) {
            int cx, cy, cw;
            switch (dialog.layout) {
                // Splits the width with 6-pixel gaps, e.g. w 400 and 3 answers give cw 129 at
                // offsets 0, 135 and 270.
                case ROW -> { cw = (w - (count - 1) * 6) / count; cx = x + i * (cw + 6); cy = y; }
                // Fills column-major: with 5 answers and half 3, answers 0-2 go in the left column
                // and 3-4 in the right.
                case GRID -> { cw = (w - 6) / 2; cx = x + (i / half) * (cw + 6); cy = y + (i % half) * rowH; }
                default -> { cw = center ? Math.min(w, 280) : w; cx = x + (w - cw) / 2; cy = y + i * rowH; }
            }

            String label = label(i, a.get(i));
            // A label wider than the cell less padding is cut to cw-14 pixels plus an ellipsis.
            if (font.width(label) > cw - 8) label = font.plainSubstrByWidth(label, cw - 14) + "…";
            int tw = font.width(label);

            boolean button = dialog.answerStyle == NpcDialog.AnswerStyle.BUTTONS;
            NpcDialog.Align align = dialog.align;
            if (align == NpcDialog.Align.AUTO)
                align = center || dialog.layout != NpcDialog.Layout.LIST ? NpcDialog.Align.CENTER : NpcDialog.Align.LEFT;

            int bx, ex;
            // Buttons fill their whole cell. Text answers get a hit box only 8 pixels wider than
            // the label, placed by the alignment.
            if (button) { bx = cx; ex = cx + cw; }
            else {
                bx = switch (align) {
                    case CENTER -> cx + (cw - tw) / 2 - 4;
                    case RIGHT -> cx + cw - tw - 8;
                    default -> cx;
                };
                ex = bx + tw + 8;
            }
            // Buttons lose 4 pixels at the bottom instead of 2, leaving a gap between stacked
            // buttons.
            int by1 = cy - 2, by2 = cy + rowH - (button ? 4 : 2);
            boolean hovered = mx >= bx && mx <= ex && my >= by1 && my <= by2;

            if (button) theme.button(g, bx, by1, ex - bx, by2 - by1, hovered);
            else if (hovered && dialog.answerStyle == NpcDialog.AnswerStyle.TEXT)
                g.fill(bx, by1, ex, by2, 0x404C8DFF);
            int tx;
            switch (align) {
                case CENTER -> tx = bx + (ex - bx - tw) / 2;
                case RIGHT -> tx = ex - tw - 4;
                default -> tx = bx + 4;
            }
            // Centres the 8-pixel glyph height in the box, plus one pixel.
            int ty = by1 + (by2 - by1 - 8) / 2 + 1;
            int col = theme.flat() ? (hovered ? 0xFFFFFFFF : baseColor) : (hovered ? theme.accent : theme.text);
            // The minimal style marks the hovered answer with a caret in front of it.
            if (dialog.answerStyle == NpcDialog.AnswerStyle.MINIMAL && hovered) {
                col = theme.flat() ? 0xFFFFE08A : theme.accent;
                g.drawString(font, "›", tx - 7, ty, col, shadow || theme.shadow);
            }
            g.drawString(font, label, tx, ty, col, shadow || theme.shadow);
            // Recorded in draw order, one per answer, matching the indices choose expects.
            answerBoxes.add(new int[]{bx, by1, ex, by2});
        }
    }

    // ---- styles --------------------------------------------------------------

    private List<FormattedCharSequence> wrap(String text, int maxWidth) {
        return font.split(FormattedText.of(text), maxWidth);
    }

    // ---- designed (custom layout) -----------------------------------------------

    private final List<ShopPainter.Btn> designedBtns = new ArrayList<>();
    private ItemStack designedTip = ItemStack.EMPTY;

    private void renderDesigned(GuiGraphics g, int mx, int my) {
        if (designed == null) {
            // Loaded on first paint only, then reused every frame.
            designed = ShopDesign.load(dialog.design);
            // An empty design falls back to the generated box.
            if (designed.els.isEmpty()) designed = ShopDesign.autoDialog();
        }
        ShopDesign d = designed;
        int x = (width - d.w) / 2, y = height - d.h - 16;
        // The painter's dialog-part hook does nothing while the dialog paints itself.
        ShopPainter.dialogParts = (gg, s) -> { };
        designedBtns.clear();
        ShopPainter.page = 1;
        designedTip = ShopPainter.paint(g, font, d, theme, x, y, Map.of(),
                npc, npc != null ? npc.getTitle() : "", mx, my, designedBtns, false);
        ShopPainter.dialogParts = null;

        // type the element's text in, then the answers beneath
        boolean allShown = fullyShown();
        // Answers appear only once the text is fully revealed.
        List<NpcDialog.Answer> answers = allShown ? shownAnswers() : List.of();
        for (ShopDesign.El el : d.els) {
            int ex = x + el.x, ey = y + el.y;
            if ("dtext".equals(el.kind)) {
                g.pose().pushPose();
                g.pose().translate(ex, ey, 0);
                g.pose().scale(el.scale, el.scale, 1f);
                // The wrap width is divided by the scale, so the scaled text still fits el.w.
                int ty = 0, wrap = (int) (el.w / el.scale);
                for (var line : TextFx.wrap(font, text(), (int) shown, wrap)) {
                    RichText.draw(g, font, line, 0, ty, el.color, el.shadow);
                    ty += 10;
                }
                g.pose().popPose();
                if (allShown && answers.isEmpty())
                    g.drawString(font, Component.translatable("gui.forbiddennpc.dialog.continue"),
                            ex + el.w - font.width(Component.translatable("gui.forbiddennpc.dialog.continue")),
                            ey + el.h - 9, Panel.MUTED, false);
            } else if ("danswers".equals(el.kind) && !answers.isEmpty()) {
                // The element picks its own answer style; the dialog's is restored afterwards.
                NpcDialog.AnswerStyle keep = dialog.answerStyle;
                // drawAnswers and rowH both read dialog.answerStyle, so the element's style is set
                // on the dialog temporarily. It must be restored afterwards, or it would leak into
                // later frames.
                dialog.answerStyle = switch (el.style) {
                    case "text" -> NpcDialog.AnswerStyle.TEXT;
                    case "minimal" -> NpcDialog.AnswerStyle.MINIMAL;
                    default -> NpcDialog.AnswerStyle.BUTTONS;
                };
                drawAnswers(g, answers, ex, ey, el.w, false, mx, my, el.shadow, el.color | 0xFF000000);
                dialog.answerStyle = keep;
            }
        }
    }

    private void renderWindow(GuiGraphics g, String body, Component who, int inner, int mx, int my) {
        int w = Math.min(420, width - 40), x = (width - w) / 2;
        // Text starts 78 pixels in, past the 66-pixel portrait and its margins, and keeps 6 pixels
        // on the right.
        int innerW = w - 78 - 6;
        // Wrapping the full text sizes the box for the final length, so it doesn't grow while
        // letters appear.
        List<FormattedCharSequence> lines = TextFx.wrap(font, text(), Integer.MAX_VALUE, innerW);
        List<NpcDialog.Answer> answers = fullyShown() ? shownAnswers() : List.of();

        // The box is at least 70 pixels tall, so the portrait has room even for one line of text.
        int h = Math.max(70, 22 + lines.size() * 10 + 6 + inlineHeight(answers.size()) + 8);
        int y = height - h - 12;
        theme.frame(g, x, y, w, h);
        Panel.preview(g, x + 6, y + 6, 66, h - 12, npc, mx, my);

        g.drawString(font, who, x + 78, y + 7, theme.title, theme.shadow);
        int ty = y + 20;
        for (var line : TextFx.wrap(font, text(), (int) shown, innerW)) {
            RichText.draw(g, font, line, x + 78, ty, inner, theme.shadow || theme.flat());
            ty += 10;
        }

        // Answers start just under the full text height, not under the revealed part.
        int ay = y + 22 + lines.size() * 10 + 4;
        if (inline())
            drawAnswers(g, answers, x + 76, ay, w - 84, false, mx, my, false, 0xFFC8CDD8);
        floatingAnswers(g, answers, mx, my);

        if (fullyShown() && answers.isEmpty())
            g.drawString(font, Component.translatable("gui.forbiddennpc.dialog.continue"),
                    x + w - 8 - font.width(Component.translatable("gui.forbiddennpc.dialog.continue")),
                    y + h - 12, Panel.MUTED);
    }

    private void renderCinematic(GuiGraphics g, String body, Component who, int inner, int mx, int my, float pt) {
        // Eases over the first 10 ticks with smoothstep, e.g. raw 0.25 gives 0.15625 and raw 0.5
        // stays 0.5.
        float t = Mth.clamp((ticks + pt) / 10f, 0f, 1f);
        t = t * t * (3 - 2 * t);
        int innerW = Math.min(460, width - 60);
        List<FormattedCharSequence> lines = TextFx.wrap(font, text(), Integer.MAX_VALUE, innerW);
        List<NpcDialog.Answer> answers = fullyShown() ? shownAnswers() : List.of();

        // The top letterbox bar is 12% of the screen height. The bottom bar grows to fit the text
        // and inline answers.
        int cine = (int) (height * 0.12f);
        int total = Math.max(cine, 16 + lines.size() * 11 + inlineHeight(answers.size()) + 10);
        g.fill(0, 0, width, (int) (cine * t), 0xFF000000);
        g.fill(0, height - (int) (total * t), width, height, 0xFF000000);
        // Text and answers wait until the bars have fully slid in.
        if (t < 1f) return;

        g.drawCenteredString(font, who, width / 2, cine / 2 - 4, Panel.TITLE);
        int ty = height - total + 8;
        for (var line : TextFx.wrap(font, text(), (int) shown, innerW)) {
            RichText.draw(g, font, line, width / 2 - font.width(line) / 2, ty, inner, true);
            ty += 11;
        }
        int ay = height - total + 8 + lines.size() * 11 + 4;
        if (inline())
            drawAnswers(g, answers, (width - innerW) / 2, ay, innerW, true, mx, my, false, 0xFFB4BAC6);
        floatingAnswers(g, answers, mx, my);
    }

    private void renderSubtitles(GuiGraphics g, String body, Component who, int inner, int mx, int my) {
        int innerW = Math.min(420, width - 60);
        List<FormattedCharSequence> lines = TextFx.wrap(font, text(), Integer.MAX_VALUE, innerW);
        List<NpcDialog.Answer> answers = fullyShown() ? shownAnswers() : List.of();

        // The 12 pixels for the name, 11 per line and 6 of spacing add up to a block anchored 48
        // pixels above the bottom.
        int total = 12 + lines.size() * 11 + 6 + inlineHeight(answers.size());
        int y = height - 48 - total;
        g.drawCenteredString(font, who, width / 2, y, Panel.TITLE);
        y += 12;
        for (var line : TextFx.wrap(font, text(), (int) shown, innerW)) {
            RichText.draw(g, font, line, width / 2 - font.width(line) / 2, y, inner, true);
            y += 11;
        }
        // Recomputes the same offset as the drawing loop, so the answers sit under the full text.
        int ay = height - 48 - total + 12 + lines.size() * 11 + 6;
        if (inline())
            drawAnswers(g, answers, (width - innerW) / 2, ay, innerW, true, mx, my, true, 0xFFD0D0D0);
        floatingAnswers(g, answers, mx, my);
    }

    /**
     * Returning false keeps the game running, so ticks keep checking NPC distance and health.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
