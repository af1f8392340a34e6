package com.veltalio.forbiddennpc.client.screen;
import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.dialog.NpcDialog;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;

/** Client-side settings screen for an NPC; every change is sent to the server as an NBT patch. */
public class NpcScreen extends Screen {
    private boolean home;

    private int tab;

    private static final String[] GROUPS;

    /** Sidebar group labels to paint: group index and y. */
    private final List<int[]> groupLabels = new ArrayList<>();

    private double scrollGoal;
    private boolean scrollAnim;

    private int W;
    private int H;
    private int left;
    private int top;
    private int cx;
    private int cy;
    private int cw;
    private int viewH;
    private boolean showPreview;
    private final List<AbstractWidget> content = new ArrayList<>();
    private final Map<AbstractWidget, Integer> baseY = new HashMap<>();

    private double scroll;

    private Button walking;

    private String nameValue;
    private String greetingValue;
    private String busyValue;

    private String titleValue;
    private static float previewYaw;
    private static float previewPitch;
    private static float previewZoom;
    private boolean dragging;

    private int tabH = 20;

    private record Card(int from, int to, boolean hot) {}

    private final List<Card> cards = new ArrayList<>();

    @Nullable
    private int[] embed;

    @Nullable
    private Screen host;

    private final int[] catY = new int[CATS.length];
    private float selGlow = -1;

    // quick search over the whole panel
    private static String search;

    private boolean searchFocused;

    /** One search match: the tab it lives on, where, and a label to show. */
    private record Hit(int tab, int rel, String text) {}

    private FlatEdit searchBox;
    private final List<Hit> hits = new ArrayList<>();
    private int flashRel = -1;
    private long flashUntil;

    /** Widgets of the tip bar; clicks in the bar are forwarded to them. */
    private final List<net.minecraft.client.gui.components.AbstractWidget> tipButtons =
            new ArrayList<>();

    private boolean barDrag; // bar drag in progress

    // schedule changed and not sent yet
    private boolean planDirty;

    /** A numbered point in a text: the number and the rest of the line. */
    private static final Pattern NUM;

    /** A short keyword that labels a line: the key and its value. */
    private static final Pattern KEY;

    private boolean rebuildOnData;

    @Nullable
    private String buyTextValue;

    // Stall texts by key, saved on panel close like the other text fields.
    private final Map<String, String> stallTexts = new HashMap<>();

    private boolean bigPreview;

    private AbstractWidget bigBtn;

    /** Lays out a text as bullet or numbered points starting at {@code y}; returns the y below it. */
    private int rich(String text, int y) {
        for (String line : text.split("\n")) {
            String body = line.trim();
            if (body.isEmpty()) {
                continue;
            }
            String number = null;
            Matcher num = NUM.matcher(body);
            if (num.matches()) {
                number = num.group(1);
                body = num.group(2);
            }
            // A sentence ends at "." or "!" that follows a character other than a space or period,
            // and only where more text follows after whitespace. "np." and "e.g." never end a
            // sentence, and neither does a run of dots.
            List<String> parts = new ArrayList<>();
            // split into sentences, then before ", Key: " labels
            for (String sentence : body.split("(?<!np\\.)(?<!e\\.g\\.)(?<=[^\\s!.][.!])\\s+(?=\\S)")) {
                // Within a sentence, a comma breaks the text only before a short "Label: " of 1 to
                // 24 characters with no comma, colon or period. Other commas stay inside the part.
                for (String part : sentence.split(",\\s+(?=[^,:.]{1,24}:\\s)")) {
                    if (!part.isBlank()) {
                        parts.add(part.trim());
                    }
                }
            }
            // Numbered points indent 16 px so the number fits; bullet points indent 12 px.
            int indent = number != null ? 16 : 12;
            boolean first = true;
            for (String part : parts) {
                // A numbered point shows its number only on its first part, and later parts get no
                // marker. Every part of a plain line gets its own "▸".
                String marker = number != null ? (first ? number : "") : "\u25b8";
                if (!marker.isEmpty()) {
                    MutableComponent mark = number != null && first
                            ? Component.literal(marker)
                                    .withStyle(style -> style.withColor(Panel.ACCENT & 0xffffff).withBold(true))
                            : Component.literal(marker)
                                    .withStyle(style -> style.withColor(Panel.ACCENT & 0xffffff));
                    label(() -> mark, cx + 2, y, Panel.TEXT, 0);
                }
                Matcher key = KEY.matcher(part);
                // A "key: value" split is used only when the key is at most five words and holds
                // no ". ". Longer matches are laid out as plain text.
                if (key.matches() && !key.group(1).contains(". ") && key.group(1).split(" ").length <= 5) {
                    String keyText = key.group(1);
                    String value = key.group(2);
                    MutableComponent keyLine = Component.literal(keyText)
                            .withStyle(style -> style.withColor(0xFFFFFF).withBold(true));
                    // One trailing period is dropped from the value, but an ellipsis ("..") is
                    // kept.
                    if (value.endsWith(".") && !value.endsWith("..")) {
                        value = value.substring(0, value.length() - 1);
                    }
                    MutableComponent valueLine =
                            Component.literal(Character.toUpperCase(value.charAt(0)) + value.substring(1));
                    label(() -> keyLine, cx + indent, y, Panel.TEXT, cw - indent);
                    y += 11;
                    label(() -> valueLine, cx + indent, y, Panel.MUTED, cw - indent);
                    y += font.wordWrapHeight(valueLine, cw - indent) + 6;
                } else {
                    MutableComponent plain = Component.literal(part);
                    label(() -> plain, cx + indent, y, Panel.TEXT, cw - indent);
                    y += font.wordWrapHeight(plain, cw - indent) + 6;
                }
                first = false;
            }
            // Numbered points get 4 px of extra space after them, on top of the 6 px per part.
            if (number != null) {
                y += 4;
            }
        }
        return y;
    }

    private <E extends Enum<E>> FlatCycle<E> enumCycle(
            int x, int y, int w, E[] values, String key, E def, String domain, Consumer<E> onChange) {
        // Falls back to def when no constant's name equals key, so a missing or unknown key shows
        // the default.
        E init = def;
        for (E v : values) {
            if (v.name().equals(key)) {
                init = v;
            }
        }
        // Labels use the key domain + "." + name in ROOT-locale lower case, so the key does not
        // depend on the user's locale.
        return FlatCycle.builder(
                        v -> Component.translatable(domain + "." + v.name().toLowerCase(java.util.Locale.ROOT)))
                .withValues(values)
                .withInitialValue(init)
                .create(x, y, w, 20, Component.translatable(domain), (cb, v) -> onChange.accept(v));
    }

    /**
     * The local Behavior tag gets the full merged result, but the server is sent only the changed
     * keys under "Behavior".
     */
    private void behaviorEdit(Consumer<CompoundTag> mut) {
        CompoundTag patch = new CompoundTag();
        mut.accept(patch);
        CompoundTag local = behavior();
        local.merge(patch);
        ClientNpcState.data.put("Behavior", local);
        CompoundTag wrapper = new CompoundTag();
        wrapper.put("Behavior", patch);
        ClientNpcState.send(wrapper);
    }

    private void dialogEdit(Consumer<NpcDialog> mut) {
        NpcDialog dialog = dialog();
        mut.accept(dialog);
        sendDialog(dialog);
    }

    /**
     * Unlike behavior edits, the whole saved dialog is stored locally and sent, not a patch.
     */
    public static void sendDialog(NpcDialog dialog) {
        CompoundTag dtag = dialog.save();
        ClientNpcState.data.put("Dialog", dtag);
        CompoundTag wrapper = new CompoundTag();
        wrapper.put("Dialog", dtag);
        ClientNpcState.send(wrapper);
    }

    private Component walkingLabel() {
        return Component.translatable(ClientNpcState.data.getBoolean("Walking")
                ? "gui.forbiddennpc.walking_on"
                : "gui.forbiddennpc.walking_off");
    }

    public void refresh() {
        if (walking != null) {
            walking.setMessage(walkingLabel());
        }
        if (rebuildOnData) {
            // The flag is cleared before rebuilding, so it fires once per request.
            rebuildOnData = false;
            rebuildWidgets();
        }
    }

    /**
     * Sends the flag only; ClientNpcState.data is not touched here.
     */
    private void edit(String key, boolean value) {
        CompoundTag patch = new CompoundTag();
        patch.putBoolean(key, value);
        ClientNpcState.send(patch);
    }

    private void saveText() {
        if (!stallTexts.isEmpty()) {
            CompoundTag patch = new CompoundTag();
            // Only stall texts that differ from the local data are sent. Local data is updated as
            // well, so the same value is not sent again.
            stallTexts.forEach(
                    (key, value) -> {
                        if (!value.equals(ClientNpcState.data.getString(key))) {
                            patch.putString(key, value);
                            ClientNpcState.data.putString(key, value);
                        }
                    });
            if (!patch.isEmpty()) {
                ClientNpcState.send(patch);
            }
            // Cleared after sending, so the next save starts with no stall edits.
            stallTexts.clear();
        }
        if (buyTextValue != null && !buyTextValue.equals(ClientNpcState.data.getString("BuyText"))) {
            CompoundTag patch = new CompoundTag();
            patch.putString("BuyText", buyTextValue);
            ClientNpcState.data.putString("BuyText", buyTextValue);
            ClientNpcState.send(patch);
        }
        // Null means the buy text was not edited; it is reset after each save.
        buyTextValue = null;
        saveDialogDraft();
        if (planDirty) {
            planDirty = false;
            sendSchedule();
        }
        CompoundTag data = ClientNpcState.data;
        CompoundTag patch = new CompoundTag();
        // The patch holds only the changed fields. All three are written locally because the
        // unchanged ones already match.
        if (!nameValue.equals(data.getString("Name"))) {
            patch.putString("Name", nameValue);
        }
        if (!greetingValue.equals(data.getString("Greeting"))) {
            patch.putString("Greeting", greetingValue);
        }
        if (!titleValue.equals(data.getString("Title"))) {
            patch.putString("Title", titleValue);
        }
        if (!patch.isEmpty()) {
            data.putString("Name", nameValue);
            data.putString("Greeting", greetingValue);
            data.putString("Title", titleValue);
            ClientNpcState.send(patch);
        }
        // BusyText lives inside the Behavior tag, so it goes through behaviorEdit as a patch.
        if (!busyValue.equals(behavior().getString("BusyText"))) {
            String savedBusy = busyValue;
            behaviorEdit(b -> b.putString("BusyText", savedBusy));
        }
    }

    private int previewH() {
        return viewH - 66;
    }

    private boolean inPreview(double mx, double my) {
        // The preview column is 112 px wide and sits 8 px from the panel's right edge.
        int px = left + W - 112 - 8;
        return showPreview && mx >= px && mx <= px + 112 && my >= cy && my <= cy + previewH();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The tip-bar drag handle gets first chance at clicks, except while the big preview is
        // open.
        if (!bigPreview && barClick(mx, my, button)) {
            return true;
        }
        // embedded: clicks go straight to the content
        if (embed != null) {
            return clickContent(mx, my, button);
        }
        if (bigPreview) {
            return bigClick(mx, my, button);
        }
        // middle-click (or ctrl+right-click) toggles the pin of a widget
        if (!home && (button == 2 || button == 1 && hasControlDown()) && inContent(mx, my)) {
            for (AbstractWidget w : content) {
                if (w.visible && w.isMouseOver(mx, my) && baseY.containsKey(w)) {
                    togglePin(w);
                    return true;
                }
            }
        }
        if (clickHits(mx, my)) {
            return true;
        }
        // forward tip-bar clicks to the remembered widgets
        if (tipShown()
                && mx >= cx
                && mx < cx + cw
                && my >= cy + viewH - tipH()
                && my < cy + viewH) {
            // Iterates a copy because a clicked widget may change the list. The first widget that
            // handles the click stops the loop, and any click inside the bar is consumed.
            for (var b : new ArrayList<>(tipButtons)) {
                if (b.mouseClicked(mx, my, button)) {
                    break;
                }
            }
            return true;
        }
        searchFocused = searchBox != null && searchBox.isMouseOver(mx, my);
        // Results are recomputed only for queries of 2 or more characters and only when none are
        // listed yet.
        if (searchFocused && search.trim().length() >= 2 && hits.isEmpty()) {
            findResults();
        }
        // let the big-preview button take its own clicks
        if (bigBtn != null && bigBtn.isMouseOver(mx, my)) {
            return super.mouseClicked(mx, my, button);
        }
        if (inPreview(mx, my)) {
            // These values are the initial view: yaw -25°, pitch 8°, zoom 1.
            if (button == 1) {
                // right-click resets the preview angle and zoom
                previewYaw = -25f;
                previewPitch = 8f;
                previewZoom = 1f;
            } else {
                dragging = true;
            }
            return true;
        }
        return clickContent(mx, my, button);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        dragging = false;
        if (barDrag) {
            barDrag = false;
            return true;
        }
        return super.mouseReleased(mx, my, button);
    }

    /** Drag the model to spin it. */
    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (barDrag) {
            barMove(my);
            return true;
        }
        if (dragging) {
            // 2.5° of yaw and 1.5° of pitch per pixel dragged. Yaw wraps to -180..180 and pitch
            // stays within ±60°.
            previewYaw = Mth.wrapDegrees(previewYaw - (float) dx * 2.5f);
            previewPitch = Mth.clamp(previewPitch + (float) dy * 1.5f, -60f, 60f);
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (bigPreview || inPreview(mx, my)) {
            // Each wheel notch changes zoom by 0.1, within 0.4..2.5.
            previewZoom = Mth.clamp(previewZoom + (float) sy * 0.1f, 0.4f, 2.5f);
            return true;
        }
        // smooth wheel scroll
        if (inContent(mx, my) && maxScroll() > 0 && !hasControlDown()) {
            // While a glide is running, new notches add to its target, so fast scrolling builds
            // up. For example, scroll 0 and goal 26 plus one more notch gives goal 52.
            double base = scrollAnim ? scrollGoal : scroll;
            scrollGoal = Mth.clamp(base - sy * 26, 0, maxScroll());
            scrollAnim = true;
            return true;
        }
        // With Ctrl held, the wheel goes to the widgets first. Content scrolls 22 px per notch
        // only if nothing takes it.
        if (super.mouseScrolled(mx, my, sx, sy)) {
            return true;
        }
        // fallback: scroll the content directly
        if (inContent(mx, my) && maxScroll() > 0) {
            scroll -= sy * 22;
            applyScroll();
            return true;
        }
        return false;
    }

    @Override
    public void onClose() {
        // Text edits are sent before leaving. An embedded panel then returns to its host screen
        // instead of closing.
        saveText();
        if (embed != null && host != null) {
            minecraft.setScreen(host);
            return;
        }
        super.onClose();
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // 256 is ESC. It only closes the big preview here, not the panel.
        if (bigPreview && key == 256) { // ESC
            bigPreview = false;
            return true;
        }
        // ctrl+F focuses the quick search
        if (hasControlDown() && key == 70 && searchBox != null) {
            setFocused(searchBox);
            searchBox.setFocused(true);
            searchFocused = true;
            return true;
        }
        if (searchBox != null && searchBox.isFocused()) {
            // ENTER jumps to the top hit
            if ((key == 257 || key == 335) && !hits.isEmpty()) {
                // 257 and 335 are Enter and keypad Enter.
                Hit hit = hits.get(0);
                searchFocused = false;
                switchTab(hit.tab);
                // Puts the hit 30 px below the top of the view and highlights it for 1.8 s.
                scroll = Math.max(0, hit.rel - 30);
                applyScroll();
                flashRel = hit.rel;
                flashUntil = System.currentTimeMillis() + 1800;
                return true;
            }
            // ESC clears the box and steps back out, without leaving the panel
            if (key == 256) {
                searchBox.setValue("");
                searchBox.setFocused(false);
                setFocused(null);
                searchFocused = false;
                return true;
            }
        }
        // Enter on tab 0 saves and closes the panel.
        if ((key == 257 || key == 335) && tab == 0) {
            onClose();
            return true;
        }
        // ctrl+Z / ctrl+Shift+Z: undo / redo
        if (hasControlDown()
                && key == 90
                && !(getFocused() instanceof EditBox)
                && !(getFocused() instanceof MultiLineEditBox)) {
            // Skipped while a text box has focus, so the box keeps its own ctrl+Z.
            if (hasShiftDown()) {
                edit("Redo", true);
            } else {
                undo();
            }
            return true;
        }
        // ctrl+Y redoes too
        if (hasControlDown() && key == 89 && !(getFocused() instanceof EditBox)) {
            // Pending text is sent before the redo request.
            saveText();
            edit("Redo", true);
            return true;
        }
        // ctrl+H jumps back to the hub, ctrl+1..0 opens categories directly
        if (hasControlDown() && key == 72) {
            saveText();
            home = true;
            // -1 records that the hub is open.
            ClientNpcState.lastTab = -1;
            rebuildWidgets();
            return true;
        }
        if (hasControlDown() && key >= 48 && key <= 57) {
            // Ctrl+1 opens category 0 and ctrl+9 opens category 8. Ctrl+0 (key 48) opens category
            // 9.
            int i = key == 48 ? 9 : key - 49;
            if (i < CATS.length) {
                openSub(lastSub(CATS[i]));
            }
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        if (embed != null) { // embedded in another screen: no backdrop
            return;
        }
        super.renderBackground(g, mx, my, pt);
        Panel.frame(g, left, top, W, H);
        // three-zone composition: header, category sidebar, content area
        g.fill(left + 1, top + 2, left + W - 1, top + 24, Panel.HEADER);
        g.fill(left + 1, top + 24, left + W - 1, top + 24 + 1, Panel.LINE);
        // The sidebar is 104 px wide below a 24 px header; content starts at left + 105.
        g.fill(left + 1, top + 24 + 1, left + 104, top + H - 1, Panel.SIDEBAR);
        g.fill(left + 104, top + 24 + 1, left + 104 + 1, top + H - 1, Panel.LINE);
        if (!Panel.classic) {
            g.fillGradient(
                    left + 1,
                    top + 2,
                    left + W - 1,
                    top + 24,
                    0x10FFFFFF,
                    0x00FFFFFF);
            g.fillGradient(
                    left + 1,
                    top + H / 2,
                    left + 104,
                    top + H - 1,
                    0x00000000,
                    0x22000000);
            // accent glow at the top of the content area
            g.fillGradient(
                    left + 105,
                    top + 25,
                    left + W - 1,
                    top + 24 + 60,
                    0x0A000000 | (Panel.ACCENT & 0xFFFFFF),
                    0x00000000);
            // selection bar that glides between rows
            int targetY =
                    home
                            ? top + 24 + 6
                            : catY[Math.max(0, Math.min(catY.length - 1, catOf(tab)))];
            // A negative value means nothing has been drawn yet. The bar then starts at its target
            // instead of gliding in from 0.
            if (selGlow < 0) {
                selGlow = targetY;
            }
            // The bar moves 25% of the remaining distance each frame.
            selGlow += (targetY - selGlow) * 0.25f;
            int sy = Math.round(selGlow);
            g.fillGradient(left + 1, sy - 2, left + 3, sy + tabH, Panel.ACCENT, Panel.ACCENT_DIM);
            // the selection fades out to the right
            for (int i = 0; i < 10; i++) {
                // Ten 4 px strips fade from alpha 28 down to 2 across 40 px.
                int alpha = (int) (28 * (1f - i / 10f));
                g.fill(
                        left + 3 + i * 4,
                        sy - 1,
                        left + 3 + (i + 1) * 4,
                        sy + tabH - 3,
                        (alpha << 24) | (Panel.ACCENT & 0xFFFFFF));
            }
        }
        for (int[] gl : groupLabels) {
            g.pose().pushPose();
            g.pose().translate(left + 9, gl[1] + 3, 0);
            g.pose().scale(0.75f, 0.75f, 1f);
            String label = Component.translatable("gui.forbiddennpc.tabgroup." + GROUPS[gl[0]])
                    .getString()
                    .toUpperCase(Locale.ROOT);
            g.drawString(font, label, 0, 0, Panel.DISABLED, false);
            g.pose().popPose();
            // The label is drawn at 0.75 scale, so its width is scaled the same way. The separator
            // is drawn only if it fits before the sidebar's 8 px margin.
            int sep = left + 9 + Math.round(font.width(label) * 0.75f) + 4;
            if (sep < left + 104 - 8) {
                g.fill(sep, gl[1] + 6, left + 104 - 8, gl[1] + 7, 0xFF2A2F3A);
            }
        }
        if (!cards.isEmpty()) {
            int so = (int) scroll;
            // The scissor reaches 6 px past the content on each side so the 4 px card margins
            // show.
            g.enableScissor(cx - 6, cy, cx + cw + 6, cy + viewH);
            for (Card c : cards) {
                int y0 = cy + c.from - so;
                int y1 = cy + c.to - so;
                // Cards wholly above or below the view are skipped.
                if (y1 < cy || y0 > cy + viewH) {
                    continue;
                }
                Panel.round(
                        g,
                        cx - 4,
                        y0,
                        cw + 8,
                        y1 - y0,
                        c.hot ? 0xFF252C3A : 0xFF222630,
                        c.hot ? Panel.ACCENT_DIM : 0xFF2E3440);
                if (c.hot) {
                    // accent strip on the left of hot cards
                    g.fill(cx - 4, y0 + 2, cx - 2, y1 - 2, Panel.ACCENT);
                }
            }
            g.disableScissor();
        }
    }
}
