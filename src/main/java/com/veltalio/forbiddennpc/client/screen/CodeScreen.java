/*
 * Provides a full-screen text editor for one NPC in its SNBT code form. The static entry points
 * send an export request, and receive() fills this screen, or the clipboard, with CodeFormat's
 * printed text when the server answers. The text lives in the lines list together with a caret and
 * an optional selection anchor, and every mutation goes through push(), which takes an undo
 * snapshot and bumps version. That version number drives the shared caches: render() re-runs
 * recheck() 300 ms after the last change, scan() rebuilds the CodeScan, and updateHot() refreshes
 * the world preview. apply() parses, checks and sends a CodeImport, done() reports the server's
 * answer, and tick() polls a linked external file and pulls its saves back in.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.client.code.CodeFormat;
import com.veltalio.forbiddennpc.client.code.CodeScan;
import com.veltalio.forbiddennpc.client.code.CodeSchema;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Code-view editor.  The whole NPC is shown as SNBT text exported by the server;
 * edits are checked on the fly against {@link CodeSchema} and sent back as an
 * import.
 *
 * <p>Editing surface: undo/redo, selection by mouse/word, comment toggle,
 * bracket auto-close and skip-over, smart enter, scoped autocomplete, jump-to-error,
 * find, an insert menu for player-relative values, a reference book, bracket
 * matching, minimap marks, double-click word select, an external file link and a
 * live world preview for the thing under the cursor.
 */
public class CodeScreen extends net.minecraft.client.gui.screens.Screen {
    /** Line height in pixels. */
    private static final int LH = 10;
    /**
     * Height of the top button bar; the editor starts just below it, and the buttons are BAR - 8
     * pixels tall.
     */
    private static final int BAR = 24;
    /**
     * Height kept free for the bottom status line; init() subtracts it from the editor height.
     */
    private static final int STATUS = 14;
    /**
     * Width of the help side panel; init() narrows the editor by this plus a 6-pixel gap while
     * help is shown.
     */
    private static final int HELP_W = 170;

    // Editor palette.
    private static final int C_BG = 0xFF14171D;
    private static final int C_GUTTER = 0xFF1A1E25;
    private static final int C_NUM = 0xFF586070;
    private static final int C_NUM_ON = 0xFFAEB6C6;
    private static final int C_LINE = 0x10FFFFFF;
    private static final int C_SEL = 0x704A8CFF;
    private static final int C_ERR = 0x40E5534B;
    private static final int C_WARN = 0xFFE8C66A;
    private static final int C_FIND = 0x55FFD700;
    private static final int C_PAIR = 0x50FFFFFF;
    private static final int C_TEXT = 0xFFD4D4D4;
    private static final int C_KEY = 0xFF9CDCFE;
    private static final int C_STR = 0xFFCE9178;
    private static final int C_NUMBER = 0xFFB5CEA8;
    private static final int C_BOOL = 0xFF569CD6;
    private static final int C_BRACE = 0xFFFFD700;
    private static final int C_BRACKET = 0xFFDA70D6;
    private static final int C_PUNCT = 0xFF808080;
    private static final int C_COMMENT = 0xFF6A9955;

    /** Screen waiting for the exported text, and whether the next export goes
     *  to the clipboard instead. */
    private static CodeScreen waiting;
    /**
     * Set by copyToClipboard(); receive() sends the very next export answer to the clipboard and
     * clears the flag, so an open editor does not get that answer.
     */
    private static boolean copyWanted;
    /** Preview on/off, mirrored into CodePreview.on. */
    private static boolean preview = true;

    /**
     * Screen to return to on close; when it is an NpcScreen, onClose() opens a fresh NpcScreen
     * instead of reusing this one.
     */
    private final Screen parent;
    /**
     * The document, one entry per line with no line breaks inside; the constructor and setText()
     * always leave at least one entry, so line index 0 is always valid.
     */
    private final List<String> lines = new ArrayList<>();

    /**
     * Caret as a line index and a character column in that line; every mutator keeps the column
     * between 0 and that line's length.
     */
    private int caretLine, caretCol;
    /** Selection anchor; -1 when there is no selection. */
    private int anchorLine = -1, anchorCol;
    /**
     * scrollLine is the first visible line index, while scrollX is a horizontal offset in pixels,
     * not in columns.
     */
    private int scrollLine, scrollX;
    /**
     * False until the export arrives; while false, typing and editor clicks are ignored and
     * drawEditor() shows a loading message.
     */
    private boolean loaded;
    private boolean dirty;
    /**
     * Two-press guards: the first Back or Reload with unsaved edits only arms these and turns the
     * button red, and the second press acts. push() disarms confirmLeave when it starts a new undo
     * step.
     */
    private boolean confirmLeave;
    private boolean confirmReload;
    private boolean help;
    private Component status = Component.empty();
    private int statusColor = Panel.MUTED;
    /**
     * Time of the last setStatus(); drawStatus() shows that message for five seconds, then falls
     * back to the live check verdict.
     */
    private long statusAt;
    /** When the last apply was sent (0 = none); no answer within 4 s is reported. */
    private long sentAt;
    /**
     * True from a left click inside the editor until the button is released, so drag selection
     * only follows drags that began in the text.
     */
    private boolean drag;
    /**
     * Time and spot of the last click; a second click on the same line and column within 300 ms
     * counts as a double-click.
     */
    private long lastClick;
    private int lastClickLine = -1, lastClickCol = -1;

    // ---- undo / redo ----
    private record Snap(String text, int line, int col) {}
    /**
     * Newest snapshot on top; each snapshot holds a whole copy of the text, and push() caps undo
     * at 200 entries by dropping the oldest.
     */
    private final Deque<Snap> undo = new ArrayDeque<>();
    private final Deque<Snap> redo = new ArrayDeque<>();
    /** Time of the last typed edit; typing within 800 ms joins the same undo step. */
    private long lastType;

    // ---- checking ----
    private int version;
    /**
     * Version the current diagnostics belong to; starting at -1 makes the first render after
     * loading run a check.
     */
    private int checkedVersion = -1;
    private long changedAt;
    /**
     * Line of the last parse error as the parser reported it, and its message; -1 and null while
     * the text parses.
     */
    private int errLine = -1;
    private Component errText;
    /**
     * One schema diagnostic over columns c0 to c1 of a line; hard ones block apply(), soft ones
     * are only drawn and counted.
     */
    private record Warn(int line, int c0, int c1, Component text, boolean hard) {}
    private final List<Warn> warns = new ArrayList<>();

    // ---- cached overlays ----
    private CodeScan scan;
    /**
     * scan() rebuilds the CodeScan only when scanVersion has fallen behind version.
     */
    private int scanVersion = -1;
    /**
     * What updateHot() last computed for; the same version and caret skip the work, and recheck()
     * sets hotVersion to -1 to force a rerun.
     */
    private int hotVersion = -1;
    private int hotLine = -1, hotCol = -1;

    // ---- suggestions ----
    private record Sugg(String label, String insert, int caret, String detail, String kind,
                        boolean key, CodeSchema.Key info) {}
    /**
     * A non-empty list means the popup is open. Each entry carries the text to insert, the caret
     * offset inside that insert, and whether it completes a key or a value.
     */
    private final List<Sugg> sugg = new ArrayList<>();
    /**
     * suggSel is the highlighted row, suggTop the first of the eight rows on view, and suggFrom
     * the column where an accepted insert starts replacing the line.
     */
    private int suggSel, suggTop, suggFrom;

    // ---- find ----
    private FlatEdit findBox;
    /**
     * Whether the find bar is shown; findText outlives closing it, so reopening shows the last
     * search again.
     */
    private boolean finding;
    private String findText = "";
    /**
     * Current match; it may run past either end of found and is wrapped with floorMod wherever it
     * is used.
     */
    private int findIndex;
    /**
     * Filled by findAll(), which stops taking further lines once 2000 matches are collected.
     */
    private final List<int[]> found = new ArrayList<>(); // {line, c0, c1}

    // ---- insert menu ----
    private boolean menuOpen;
    /**
     * Set in init() to the Insert button's left edge and just below the bar, so the menu hangs
     * under that button.
     */
    private int menuX, menuY;
    /**
     * Each entry is both the lang key suffix drawn in the menu and the case label menuPick()
     * switches on, so a new entry needs both.
     */
    private static final String[] MENU = {"pos", "block", "point", "entry", "node", "answer", "trade", "quest", "script", "step", "ifstep"};
    // ---- file link ----
    /** Linked external file and the mtime we last wrote/read. */
    private Path linked;
    /**
     * Compared with the file's modification time on each poll; writes made by this screen update
     * it so they are not read back as outside edits. tickCount makes the poll run every tenth
     * tick.
     */
    private long linkedTime;
    private int tickCount;

    /**
     * Editor rectangle in screen pixels, recomputed by init() on every resize or widget rebuild.
     */
    private int editX, editY, editW, editH;
    /**
     * Gutter width, sized for four digits plus 12 pixels of padding.
     */
    private int gutterW;
    /**
     * Right end of the button row; drawStatus() keeps the title clear of it.
     */
    private int barEnd;

    public CodeScreen(Screen parent) {
        super(Component.translatable("gui.forbiddennpc.code.title"));
        this.parent = parent;
        // One empty line lets the caret, scrolling and drawing work before the export arrives.
        lines.add("");
    }

    /** Open the editor and request the current NPC. */
    public static void open(Screen parent) {
        CodeScreen screen = new CodeScreen(parent);
        // waiting is set before the request goes out, so receive() can still find this screen when
        // it is not yet the current one.
        waiting = screen;
        net.minecraft.nbt.CompoundTag request = new net.minecraft.nbt.CompoundTag();
        request.putBoolean("CodeExport", true);
        ClientNpcState.send(request);
        Minecraft.getInstance().setScreen(screen);
    }

    /** Handler: the server sent the exported NPC -- into the clipboard when a
     *  copy was asked for, otherwise into the open or waiting editor. */
    public static void receive(net.minecraft.nbt.CompoundTag tag) {
        Minecraft mc = Minecraft.getInstance();
        // A pending copy request takes the next answer, whatever screen is open.
        if (copyWanted) {
            copyWanted = false;
            mc.keyboardHandler.setClipboard(CodeFormat.print(tag));
            if (mc.player != null) mc.player.displayClientMessage(
                Component.translatable("code.forbiddennpc.copied"), true);
            return;
        }
        // An editor that is actually showing wins; otherwise the one recorded by open() or
        // reload() gets the text, and with neither the answer is dropped.
        CodeScreen screen = mc.screen instanceof CodeScreen open ? open : waiting;
        if (screen == null) return;
        waiting = null;
        // The loaded text replaces everything, so earlier undo history is discarded and the text
        // counts as saved.
        screen.setText(CodeFormat.print(tag));
        screen.loaded = true;
        screen.dirty = false;
        screen.undo.clear();
        screen.redo.clear();
        screen.setStatus(Component.translatable("code.forbiddennpc.loaded"), Panel.MUTED);
    }

    /** Handler: the server answered an apply. */
    public static void done(net.minecraft.nbt.CompoundTag tag) {
        if (!(Minecraft.getInstance().screen instanceof CodeScreen screen)) return;
        // Any answer, good or bad, stops the four-second no-answer timeout in render().
        screen.sentAt = 0;
        boolean ok = tag.getBoolean("Ok");
        Component message = Component.translatable(tag.getString("Msg"));
        // A successful apply that still had soft warnings gets their count appended, since apply()
        // only stops on hard ones.
        if (ok && !screen.warns.isEmpty()) {
            message = message.copy().append(" ").append(Component.translatable(
                "code.forbiddennpc.with_warns", screen.warns.size()));
        }
        screen.setStatus(message, ok ? Panel.GOOD : Panel.DANGER);
        // After a successful apply the linked file, if any, is brought in line with the text that
        // was sent.
        if (ok) { screen.dirty = false; screen.writeLinked(); }
    }

    /** The panel's "copy as code": an export request answered into the clipboard. */
    public static void copyToClipboard() {
        // receive() sees this flag and routes the next export to the clipboard instead of into any
        // editor.
        copyWanted = true;
        net.minecraft.nbt.CompoundTag request = new net.minecraft.nbt.CompoundTag();
        request.putBoolean("CodeExport", true);
        ClientNpcState.send(request);
    }

    /** The panel's "paste code": parse the clipboard and send it as an import. */
    public static Component applyClipboard() {
        // Unlike apply(), this path runs no schema check; it only needs a clean parse and a
        // top-level Npc entry. The parser's line is zero-based, hence the +1 in the message.
        CodeFormat.Result result = CodeFormat.parse(Minecraft.getInstance().keyboardHandler.getClipboard());
        if (!result.ok()) {
            return Component.translatable("code.forbiddennpc.error", result.line() + 1, result.error());
        }
        if (!result.tag().contains("Npc")) return Component.translatable("code.forbiddennpc.no_npc");
        net.minecraft.nbt.CompoundTag data = new net.minecraft.nbt.CompoundTag();
        data.put("CodeImport", result.tag());
        ClientNpcState.send(data);
        return Component.translatable("code.forbiddennpc.sent");
    }

    @Override
    protected void init() {
        // With the preview on and a screen at least 520 wide, the left two fifths stay free for
        // the world: width 800 puts the editor at x 320, width 500 at x 6.
        editX = preview && width >= 520 ? Math.max(6, width * 2 / 5) : 6;
        editY = BAR + 4;
        // The help panel takes the right side when shown.
        editW = width - editX - 6 - (help ? HELP_W + 6 : 0);
        // For example, height 300 gives 300 - 28 - 14 - 6 = 252 pixels of editor.
        editH = height - editY - STATUS - 6;
        gutterW = font.width("0000") + 12;

        // Buttons are placed left to right, each call returning the next free x, so changing the
        // order here moves every later button.
        int cursor = 6;
        cursor = button(cursor, "gui.forbiddennpc.code.apply", "gui.forbiddennpc.code.apply_hint", FlatButton.Style.PRIMARY, this::apply);
        cursor = button(cursor, "gui.forbiddennpc.code.check", "gui.forbiddennpc.code.check_hint", FlatButton.Style.NORMAL, this::check);
        cursor = button(cursor, "gui.forbiddennpc.code.reload", "gui.forbiddennpc.code.reload_hint",
            confirmReload ? FlatButton.Style.DANGER : FlatButton.Style.NORMAL, this::reload);
        // The menu position is captured right before the Insert button is placed, so the menu
        // opens under it.
        menuX = cursor;
        menuY = BAR - 2;
        // The Insert button toggles the menu and rebuilds, so the button's style follows the open
        // state.
        cursor = button(cursor, "gui.forbiddennpc.code.insert", "gui.forbiddennpc.code.insert_hint",
            menuOpen ? FlatButton.Style.PRIMARY : FlatButton.Style.NORMAL, () -> { menuOpen = !menuOpen; rebuildWidgets(); });
        // The reference book gets this screen to return to and insert() as its callback, so a
        // picked entry goes in at the caret as one undo step.
        cursor = button(cursor, "gui.forbiddennpc.code.book", "gui.forbiddennpc.code.book_hint", FlatButton.Style.NORMAL,
            () -> minecraft.setScreen(new CodeBookScreen(this, this::insert)));
        cursor = button(cursor, "gui.forbiddennpc.code.find", "gui.forbiddennpc.code.find_hint",
            finding ? FlatButton.Style.PRIMARY : FlatButton.Style.GHOST, this::toggleFind);
        cursor = button(cursor, preview ? "gui.forbiddennpc.code.preview_on" : "gui.forbiddennpc.code.preview_off",
            "gui.forbiddennpc.code.preview_hint", preview ? FlatButton.Style.PRIMARY : FlatButton.Style.GHOST,
            () -> { preview = !preview; com.veltalio.forbiddennpc.client.code.CodePreview.on = preview; rebuildWidgets(); });
        // File link: opens the text in the OS editor; its saves flow back in.
        cursor = button(cursor, linked != null ? "gui.forbiddennpc.code.file_on" : "gui.forbiddennpc.code.file",
            "gui.forbiddennpc.code.file_hint", linked != null ? FlatButton.Style.PRIMARY : FlatButton.Style.GHOST, this::openFile);
        // Remembered so drawStatus() can tell whether the title would overlap the buttons.
        barEnd = cursor;

        // Back sits at the right edge, 60 wide, and the help toggle starts 82 pixels in; button()
        // keeps 92 pixels free for this pair.
        int right = width - 6;
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.code.back"), b -> onClose())
            .bounds(right - 60, 4, 60, BAR - 8).style(confirmLeave ? FlatButton.Style.DANGER : FlatButton.Style.NORMAL).build());
        // Help toggle beside Back.
        addRenderableWidget(FlatButton.of(Component.literal(help ? "? \u2716" : "?"), b -> { help = !help; rebuildWidgets(); })
            .bounds(right - 82, 4, 18, BAR - 8)
            .style(help ? FlatButton.Style.PRIMARY : FlatButton.Style.GHOST)
            .tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.code.help_hint"))).build());

        // Find bar floats inside the editor's top-right corner.
        findBox = null;
        if (finding) {
            // The find field is at most 180 wide and shrinks with the editor, leaving room on its
            // right for the match counter drawn in render().
            int fw = Math.min(180, editW - gutterW - 70);
            findBox = addRenderableWidget(new FlatEdit(font, editX + editW - fw - 54, editY + 3, fw, LH + 4,
                Component.translatable("gui.forbiddennpc.code.find")));
            findBox.setMaxLength(100);
            findBox.setValue(findText);
            findBox.setHint(Component.translatable("gui.forbiddennpc.code.find").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
            // Each change in the box re-runs the search and jumps to the first match at or after
            // the caret.
            findBox.setResponder(value -> { findText = value; findAll(); findIndex = nearestFound(); showFound(); });
            setFocused(findBox);
            findBox.setFocused(true);
        }

        // Keeps the preview's flag in step with this screen's setting after every rebuild, the
        // first one included.
        com.veltalio.forbiddennpc.client.code.CodePreview.on = preview;
        // A resize can change visibleLines(), so the scroll is clamped again.
        clampScroll();
    }

    /** Lay out one title-bar button; a button that would reach the right-hand
     *  group is skipped. */
    private int button(int x, String key, String hint, FlatButton.Style style, Runnable action) {
        Component label = Component.translatable(key);
        // Width is the label plus 14 pixels of padding.
        int w = font.width(label) + 14;
        // A button that does not fit is left out and x comes back unchanged, so a later, narrower
        // button may still fit.
        if (x + w > width - 92) return x; // would collide with the right group
        addRenderableWidget(FlatButton.of(label, b -> action.run()).bounds(x, 4, w, BAR - 8)
            .style(style).tooltip(Tooltip.create(Component.translatable(hint))).build());
        return x + w + 3;
    }

    // =====================================================================
    //  Buttons
    // =====================================================================

    private void apply() {
        // Order matters: parse first, then require an Npc entry, then run a fresh schema check;
        // only if all pass is the tag sent.
        CodeFormat.Result result = CodeFormat.parse(text());
        if (!result.ok()) { showError(result); return; }
        if (!result.tag().contains("Npc")) {
            setStatus(Component.translatable("code.forbiddennpc.no_npc"), Panel.DANGER);
            return;
        }
        // Fresh check: a hard warning blocks the apply; soft ones only get mentioned.
        recheck();
        // The first hard warning moves the caret to it and aborts without sending; soft warnings
        // do not block.
        for (Warn warn : warns) {
            if (warn.hard) {
                move(warn.line, warn.c0, false);
                setStatus(Component.translatable("code.forbiddennpc.fix_first", warn.line + 1)
                    .append(" ").append(warn.text), Panel.DANGER);
                return;
            }
        }
        net.minecraft.nbt.CompoundTag data = new net.minecraft.nbt.CompoundTag();
        data.put("CodeImport", result.tag());
        ClientNpcState.send(data);
        // Starts the timeout that render() watches; done() resets it to 0.
        sentAt = Util.getMillis();
        setStatus(Component.translatable("code.forbiddennpc.sending"), Panel.MUTED);
    }

    private void check() {
        // The same checks as apply() without sending; the verdict only goes to the status line.
        CodeFormat.Result result = CodeFormat.parse(text());
        if (!result.ok()) { showError(result); return; }
        recheck();
        if (!result.tag().contains("Npc")) {
            setStatus(Component.translatable("code.forbiddennpc.no_npc"), Panel.DANGER);
        } else if (!warns.isEmpty()) {
            setStatus(Component.translatable("code.forbiddennpc.warns", warns.size()), C_WARN);
        } else {
            setStatus(Component.translatable("code.forbiddennpc.valid"), Panel.GOOD);
        }
    }

    /** Jump to a parse error (clamped) and show it. */
    private void showError(CodeFormat.Result result) {
        // errLine keeps the raw reported line for the red row and gutter mark, while the caret
        // position is clamped into the text.
        errLine = result.line();
        errText = errorText(result);
        caretLine = net.minecraft.util.Mth.clamp(result.line(), 0, lines.size() - 1);
        caretCol = net.minecraft.util.Mth.clamp(result.col(), 0, lines.get(caretLine).length());
        anchorLine = -1;
        reveal();
        setStatus(errText, Panel.DANGER);
    }

    /** Error text with a hint when the parse stopped after a line break that
     *  follows no comma or opener (a missing comma), or at the very end. */
    private Component errorText(CodeFormat.Result result) {
        Component base = Component.translatable("code.forbiddennpc.error", result.line() + 1, result.error());
        String bare = CodeFormat.stripComments(text());
        // The flat offset is measured in the edited lines and capped to the length of the
        // comment-stripped text.
        int real = Math.min(offset(net.minecraft.util.Mth.clamp(result.line(), 0, lines.size() - 1),
            Math.max(0, result.col())), bare.length());
        int p = real - 1;
        while (p >= 0 && Character.isWhitespace(bare.charAt(p))) p--;
        // moved is true only when the whitespace skipped backwards crossed a line break.
        boolean moved = p >= 0 && bare.substring(p, real).indexOf('\n') >= 0;
        if (p >= 0 && moved && ",{[".indexOf(bare.charAt(p)) < 0) {
            int prevLine = 0;
            // Counting line breaks before p turns the offset back into a zero-based line.
            for (int k = 0; k < p; k++) if (bare.charAt(k) == '\n') prevLine++;
            return base.copy().append(" ").append(Component.translatable("code.forbiddennpc.hint.comma", prevLine + 1));
        }
        // An error at or past the end of the stripped text gets the end-of-text hint instead.
        if (real >= bare.length()) {
            return base.copy().append(" ").append(Component.translatable("code.forbiddennpc.hint.end"));
        }
        return base;
    }

    private void reload() {
        // The first press with unsaved edits only arms the confirmation and restyles the button; a
        // second press reloads.
        if (dirty && !confirmReload) {
            confirmReload = true;
            setStatus(Component.translatable("code.forbiddennpc.reload_confirm"), Panel.DANGER);
            rebuildWidgets();
            return;
        }
        confirmReload = false;
        // Clearing loaded shows the loading text and blocks editing until receive() brings the new
        // export; waiting lets receive() find this screen even if another one is showing.
        loaded = false;
        waiting = this;
        net.minecraft.nbt.CompoundTag request = new net.minecraft.nbt.CompoundTag();
        request.putBoolean("CodeExport", true);
        ClientNpcState.send(request);
        rebuildWidgets();
    }

    // =====================================================================
    //  Insert menu -- player-relative pasteables.
    // =====================================================================

    /** Two-decimal double literal. */
    private static String num(double v) { return String.format(java.util.Locale.ROOT, "%.2fd", v); }

    /** [X, Y, Z] of where the player stands. */
    private String myPos() {
        net.minecraft.client.player.LocalPlayer me = minecraft.player;
        if (me == null) return "[0.0d, 0.0d, 0.0d]";
        // num() formats with Locale.ROOT, so the decimal mark is always a dot, and adds the SNBT
        // double suffix: 12.5 becomes "12.50d".
        return "[" + num(me.getX()) + ", " + num(me.getY()) + ", " + num(me.getZ()) + "]";
    }

    /** X, Y, Z of where the player stands, without brackets. */
    private String myXyzList() {
        net.minecraft.client.player.LocalPlayer me = minecraft.player;
        if (me == null) return "0.0d, 0.0d, 0.0d";
        return num(me.getX()) + ", " + num(me.getY()) + ", " + num(me.getZ());
    }

    private String myXyz() {
        net.minecraft.client.player.LocalPlayer me = minecraft.player;
        if (me == null) return "X: 0.0d, Y: 0.0d, Z: 0.0d";
        return "X: " + num(me.getX()) + ", Y: " + num(me.getY()) + ", Z: " + num(me.getZ());
    }

    /** Position of the block the player looks at, or null. */
    private String lookedBlock() {
        // Only a block hit counts; a miss or an entity gives null, which menuPick() reports and
        // suggest() skips.
        net.minecraft.world.phys.HitResult hit = minecraft.hitResult;
        if (!(hit instanceof net.minecraft.world.phys.BlockHitResult block)
            || hit.getType() != net.minecraft.world.phys.HitResult.Type.BLOCK) return null;
        net.minecraft.core.BlockPos p = block.getBlockPos();
        return "[" + p.getX() + ", " + p.getY() + ", " + p.getZ() + "]";
    }

    /** The held stack as a ready item tag (fallback: bread). */
    private String handItem() {
        net.minecraft.client.player.LocalPlayer me = minecraft.player;
        if (me == null || me.getMainHandItem().isEmpty()) {
            return "{id: \"minecraft:bread\", count: 1}";
        }
        // The held stack is saved with the player's registry access and pasted as that tag's
        // string form.
        return me.getMainHandItem()
            .save(me.registryAccess()).toString();
    }

    private void menuPick(String kind) {
        menuOpen = false;
        // Example names in the templates come from the lang files.
        String text = switch (kind) {
            case "pos" -> myPos();
            // Without a looked-at block an error goes to the status line and null is yielded, so
            // nothing is inserted.
            case "block" -> {
                String looked = lookedBlock();
                if (looked == null) {
                    setStatus(Component.translatable("code.forbiddennpc.no_block"), Panel.DANGER);
                    rebuildWidgets();
                    yield null;
                }
                yield looked;
            }
            case "point" -> "{" + myXyz() + ", Wait: 0}";
            case "entry" -> "{Hour: 8, Min: 0, Kind: \"STAND\", " + myXyz() + "}";
            case "node" -> "{\n  Id: \"" + tr("code.forbiddennpc.tpl.node_id") + "\",\n  Text: \"" + tr("code.forbiddennpc.tpl.node_text") + "\",\n  Answers: [\n    {Text: \"" + tr("code.forbiddennpc.tpl.answer") + "\", Target: \"\"}\n  ]\n}";
            case "answer" -> "{Text: \"" + tr("code.forbiddennpc.tpl.answer") + "\", Target: \"\"}";
            case "script" -> "{\n  Name: \"script\",\n  On: \"CLICK\",\n  Steps: [\n    {Do: \"say\", Text: \"" + tr("code.forbiddennpc.tpl.say") + "\"},\n    {Do: \"wait\", Sec: 1.0f}\n  ]\n}";
            case "step" -> "{Do: \"walk\", Pos: [" + myXyzList() + "]}";
            case "ifstep" -> "{\n  Do: \"if\",\n  Cond: \"item:minecraft:emerald\",\n  Then: [\n    {Do: \"say\", Text: \"\"}\n  ],\n  Else: []\n}";
            case "trade" -> "{A: {id: \"minecraft:emerald\", count: 5}, B: {}, R: " + handItem() + ", Uses: 0}";
            default -> "{Id: \"q1\", Title: \"" + tr("code.forbiddennpc.tpl.quest") + "\", Type: \"BRING\", Target: \"minecraft:wheat\", Count: 10, Take: 1b, Reward: {id: \"minecraft:emerald\", count: 3}, Xp: 10}";
        };
        if (text == null) return;
        // Multi-line entries keep the caret line's indentation.
        String indent = lines.get(caretLine).substring(0, lines.get(caretLine).length() - lines.get(caretLine).stripLeading().length());
        // The caret line's leading whitespace is added after every break, so with "    Steps: ["
        // as the caret line, each later template line starts four spaces in; insert() makes the
        // whole pick one undo step.
        insert(text.replace("\n", "\n" + indent));
        rebuildWidgets();
    }

    private static String tr(String key) {
        return net.minecraft.client.resources.language.I18n.get(key);
    }

    // =====================================================================
    //  File link -- the text in an external editor.
    // =====================================================================

    /** Write the text to <name>.snbt in the mod's code folder, link that file
     *  and open it in the OS. Its own saves are read back in by tick(). */
    private void openFile() {
        try {
            // Every character other than ASCII letters, digits, underscore and hyphen becomes an
            // underscore, so "Guard 2!" becomes "Guard_2_"; a blank result falls back to "npc".
            String base = ClientNpcState.data.getString("Name").replaceAll("[^A-Za-z0-9_-]", "_");
            if (base.isBlank()) base = "npc";
            java.nio.file.Path dir = com.veltalio.forbiddennpc.ModFolders.get("code");
            java.nio.file.Files.createDirectories(dir);
            // The same NPC name always maps to the same file, which is overwritten with the
            // current text.
            linked = dir.resolve(base + ".snbt");
            java.nio.file.Files.writeString(linked, text(), java.nio.charset.StandardCharsets.UTF_8);
            // The modification time right after this write is recorded so tick() does not read it
            // back as an outside edit.
            linkedTime = java.nio.file.Files.getLastModifiedTime(linked).toMillis();
            Util.getPlatform().openPath(linked);
            setStatus(Component.translatable("code.forbiddennpc.file_open", linked.getFileName().toString()), Panel.GOOD);
        } catch (Exception e) {
            // Any failure unlinks, so the button shows its unlinked label again after the rebuild.
            linked = null;
            setStatus(Component.translatable("code.forbiddennpc.file_failed"), Panel.DANGER);
        }
        rebuildWidgets();
    }

    private void writeLinked() {
        if (linked == null) return;
        try {
            String content = text();
            // The file is only rewritten when its content differs from the editor text.
            String existing = java.nio.file.Files.readString(linked, java.nio.charset.StandardCharsets.UTF_8);
            if (!existing.equals(content)) {
                java.nio.file.Files.writeString(linked, content, java.nio.charset.StandardCharsets.UTF_8);
            }
            // Recording the time after any write keeps tick() from re-importing what this screen
            // wrote; failures are ignored, leaving the link as it was.
            linkedTime = java.nio.file.Files.getLastModifiedTime(linked).toMillis();
        } catch (Exception ignored) { }
    }

    @Override
    public void tick() {
        // Polls only while linked, and only on every tenth tick.
        if (linked == null || ++tickCount % 10 != 0) return;
        try {
            long time = java.nio.file.Files.getLastModifiedTime(linked).toMillis();
            // Only a strictly newer modification time counts as a new save.
            if (time <= linkedTime) return;
            // Carriage returns are dropped so CRLF line ends compare equal with the editor's text.
            String disk = java.nio.file.Files.readString(linked, java.nio.charset.StandardCharsets.UTF_8).replace("\r", "");
            linkedTime = time;
            // Drop a final newline the external editor added.
            if (disk.endsWith("\n") && !text().endsWith("\n")) disk = disk.substring(0, disk.length() - 1);
            // A save that matches the editor text is ignored and makes no undo step.
            if (disk.equals(text())) return;
            // The snapshot comes before the text is replaced, so the outside change can be undone
            // with Ctrl+Z.
            push(false);
            // The caret is kept at its old line and column, clamped into the new text, rather than
            // jumping to the start.
            int line = caretLine, col = caretCol;
            setText(disk);
            caretLine = net.minecraft.util.Mth.clamp(line, 0, lines.size() - 1);
            caretCol = net.minecraft.util.Mth.clamp(col, 0, lines.get(caretLine).length());
            setStatus(Component.translatable("code.forbiddennpc.file_loaded"), Panel.TITLE);
        } catch (Exception ignored) { }
    }

    // =====================================================================
    //  Text model
    // =====================================================================

    private void setStatus(Component message, int color) {
        status = message;
        statusColor = color;
        statusAt = Util.getMillis();
    }

    private String text() {
        // Lines are joined with a single '\n', the same one-character break that offset() and
        // lineCol() count.
        return String.join("\n", lines);
    }

    private void setText(String text) {
        // The split below uses limit -1, which keeps trailing empty strings, so "a\n" becomes the
        // lines "a" and "" and a final line break survives a round trip.
        lines.clear();
        // Tabs become two spaces, the same as typed indentation.
        for (String line : text.replace("\r", "").replace("\t", "  ").split("\n", -1)) lines.add(line);
        if (lines.isEmpty()) lines.add("");
        // The caret is clamped because the new text may be shorter; the selection is dropped and
        // version bumped.
        caretLine = net.minecraft.util.Mth.clamp(caretLine, 0, lines.size() - 1);
        caretCol = net.minecraft.util.Mth.clamp(caretCol, 0, lines.get(caretLine).length());
        anchorLine = -1;
        changed();
        clampScroll();
    }

    private void changed() {
        // One bump invalidates the scan cache, diagnostics and preview hotspot together; changedAt
        // starts the 300 ms debounce in render().
        version++;
        changedAt = Util.getMillis();
    }

    /** Flat index <-> (line, col). */
    private int offset(int line, int col) {
        // Each earlier line adds its length plus one for the break. With lines "ab" and "cde",
        // offset(1, 1) is 3 + 1 = 4, and lineCol(4) gives {1, 1} back. A too-large column is cut
        // to the line's length, and a line past the end uses the last line.
        int index = 0;
        for (int k = 0; k < line && k < lines.size(); k++) index += lines.get(k).length() + 1;
        return index + Math.min(col, lines.get(Math.min(line, lines.size() - 1)).length());
    }

    private int[] lineCol(int index) {
        int line = 0;
        // Moves down while the index lies past the current line's end; an index exactly at a
        // line's end stays on that line rather than becoming the start of the next.
        while (line < lines.size() - 1 && index > lines.get(line).length()) {
            index -= lines.get(line).length() + 1;
            line++;
        }
        // The last line takes any overshoot, and the column is clamped to 0 through that line's
        // length.
        return new int[] {line, Math.max(0, Math.min(index, lines.get(line).length()))};
    }

    private CodeScan scan() {
        // Comments are stripped before scanning, so keys and brackets inside comments are not
        // seen; the scan's offsets are flat indexes that lineCol() turns back into positions.
        if (scan == null || scanVersion != version) {
            scan = new CodeScan(CodeFormat.stripComments(text()));
            scanVersion = version;
        }
        return scan;
    }

    // =====================================================================
    //  Editing -- every mutation snapshots first.
    // =====================================================================

    private void push(boolean typing) {
        long now = Util.getMillis();
        changed();
        // A typed edit within 800 ms of the previous one joins the current undo step: no new
        // snapshot, but the timer is renewed, so a steady run of keystrokes stays one step however
        // long it lasts.
        if (typing && now - lastType < 800 && !undo.isEmpty()) {
            lastType = now;
            dirty = true;
            return; // same burst: the snapshot before it is already on the stack
        }
        // A non-typing edit zeroes lastType, so the next keystroke starts a fresh step.
        lastType = typing ? now : 0;
        // The snapshot holds the text before the edit, because every caller mutates only after
        // calling push().
        undo.push(new Snap(text(), caretLine, caretCol));
        while (undo.size() > 200) undo.removeLast();
        // Any new undo step makes the redo history unreachable, so it is cleared.
        redo.clear();
        dirty = true;
        confirmLeave = false;
    }

    /**
     * Serves both undo and redo: the current state goes onto the other stack before the popped
     * snapshot is applied, so the two directions mirror each other. An empty source stack does
     * nothing.
     */
    private void restore(Deque<Snap> from, Deque<Snap> to) {
        if (from.isEmpty()) return;
        to.push(new Snap(text(), caretLine, caretCol));
        Snap snapshot = from.pop();
        // setText() bumps version, so diagnostics and the preview follow the restored text.
        setText(snapshot.text);
        caretLine = net.minecraft.util.Mth.clamp(snapshot.line, 0, lines.size() - 1);
        caretCol = net.minecraft.util.Mth.clamp(snapshot.col, 0, lines.get(caretLine).length());
        dirty = true;
        // A restore ends any typing burst, so the next keystroke takes its own snapshot.
        lastType = 0;
        reveal();
    }

    private boolean hasSel() {
        // An anchor on the caret's own spot counts as no selection, which is the state right after
        // a plain click.
        return anchorLine >= 0 && (anchorLine != caretLine || anchorCol != caretCol);
    }

    /** Normalized selection range: {line0, col0, line1, col1}. */
    private int[] sel() {
        // Orders the two ends so the first pair always comes before the second in the text,
        // whichever way the selection was made.
        boolean forward = anchorLine < caretLine || anchorLine == caretLine && anchorCol < caretCol;
        return forward ? new int[] {anchorLine, anchorCol, caretLine, caretCol}
                       : new int[] {caretLine, caretCol, anchorLine, anchorCol};
    }

    private String selected() {
        int[] range = sel();
        // Within one line this is a plain substring; across lines it is the tail of the first
        // line, the whole middle lines and the head of the last, joined with '\n'.
        if (range[0] == range[2]) return lines.get(range[0]).substring(range[1], range[3]);
        StringBuilder result = new StringBuilder(lines.get(range[0]).substring(range[1]));
        for (int k = range[0] + 1; k < range[2]; k++) result.append('\n').append(lines.get(k));
        result.append('\n').append(lines.get(range[2]), 0, range[3]);
        return result.toString();
    }

    private void deleteSel() {
        int[] range = sel();
        String head = lines.get(range[0]).substring(0, range[1]);
        String tail = lines.get(range[2]).substring(range[3]);
        // Lines are removed from the end backward so the lower indexes stay valid; the head of the
        // first line and the tail of the last are then joined.
        for (int k = range[2]; k > range[0]; k--) lines.remove(k);
        lines.set(range[0], head + tail);
        caretLine = range[0];
        caretCol = range[1];
        anchorLine = -1;
    }

    private void insert(String text) {
        // One snapshot per insert, then the view scrolls to the caret.
        push(false);
        insertRaw(text);
        reveal();
    }

    private void insertRaw(String text) {
        // Any selection is replaced by the inserted text.
        if (hasSel()) deleteSel();
        anchorLine = -1;
        String line = lines.get(caretLine);
        String head = line.substring(0, caretCol);
        String tail = line.substring(caretCol);
        // Tabs become two spaces and carriage returns are dropped, as in setText().
        String[] parts = text.replace("\r", "").replace("\t", "  ").split("\n", -1);
        if (parts.length == 1) {
            lines.set(caretLine, head + parts[0] + tail);
            caretCol += parts[0].length();
            return;
        }
        // For several parts, the first ends the caret line, the rest become new lines, and the old
        // tail goes onto the last one: "ab|cd" with "X\nY" gives "abX" and "Ycd", caret at column
        // 1 after Y.
        lines.set(caretLine, head + parts[0]);
        for (int k = 1; k < parts.length; k++) lines.add(caretLine + k, parts[k]);
        caretLine += parts.length - 1;
        caretCol = parts[parts.length - 1].length();
        lines.set(caretLine, lines.get(caretLine) + tail);
    }

    /** Enter: split at the caret, carry the indent, open a new level after
     *  "{"/"[", and pull closers onto their own line. */
    private void newline() {
        push(false);
        if (hasSel()) deleteSel();
        String line = lines.get(caretLine);
        String indent = line.substring(0, line.length() - line.stripLeading().length());
        // before ignores trailing spaces, so an opener followed by spaces before the caret still
        // counts.
        String before = line.substring(0, caretCol).stripTrailing();
        String after = line.substring(caretCol);
        boolean opened = before.endsWith("{") || before.endsWith("[");
        // After an opener the new line is indented two spaces deeper than the current line's
        // indentation.
        String next = opened ? indent + "  " : indent;
        lines.set(caretLine, line.substring(0, caretCol));
        // Enter between a pair gives three lines: the opener, an indented empty line for the
        // caret, and the closer back at the old indent. "  A: {|}" becomes "  A: {", "    " and "
        // }", with the caret at column 4 of the middle line.
        if (opened && (after.trim().startsWith("}") || after.trim().startsWith("]"))) {
            lines.add(caretLine + 1, next);
            lines.add(caretLine + 2, indent + after.stripLeading());
        } else {
            // Otherwise the text after the caret moves down, its own leading spaces replaced by
            // the carried indent.
            lines.add(caretLine + 1, next + after.stripLeading());
        }
        caretLine++;
        caretCol = next.length();
        reveal();
    }

    private void backspace(boolean word) {
        // A selection is deleted as its own undo step, never joined to a typing burst.
        if (hasSel()) { push(false); deleteSel(); return; }
        // At the very start of the text nothing happens and no snapshot is taken.
        if (caretCol == 0 && caretLine == 0) return;
        push(true);
        // At column 0 the line joins the one above, and the caret lands where that line used to
        // end.
        if (caretCol == 0) {
            String tail = lines.remove(caretLine);
            caretLine--;
            caretCol = lines.get(caretLine).length();
            lines.set(caretLine, lines.get(caretLine) + tail);
            return;
        }
        String line = lines.get(caretLine);
        if (!word && caretCol < line.length()) {
            // Pair eating: backspace between an empty pair removes both.
            String around = line.substring(caretCol - 1, caretCol + 1);
            // Only when the caret sits between a matching empty pair, which needs a character on
            // both sides of it.
            if (around.equals("{}") || around.equals("[]") || around.equals("\"\"")) {
                lines.set(caretLine, line.substring(0, caretCol - 1) + line.substring(caretCol + 1));
                caretCol--;
                return;
            }
        }
        // Word mode, used by Ctrl+Backspace, deletes back to the start of the previous word.
        int from = word ? wordLeft(line, caretCol) : caretCol - 1;
        // Inside leading whitespace a backspace removes two spaces, one indent level: caret at
        // column 4 of "    x" leaves "  x" with the caret at 2.
        if (!word && line.substring(0, caretCol).isBlank() && caretCol >= 2) from = caretCol - 2; // unindent levels
        lines.set(caretLine, line.substring(0, from) + line.substring(caretCol));
        caretCol = from;
    }

    private void delete(boolean word) {
        if (hasSel()) { push(false); deleteSel(); return; }
        String line = lines.get(caretLine);
        // At the line's end, Delete pulls the next line up; on the last line it does nothing and
        // takes no snapshot.
        if (caretCol >= line.length()) {
            if (caretLine >= lines.size() - 1) return;
            push(true);
            lines.set(caretLine, line + lines.remove(caretLine + 1));
            return;
        }
        push(true);
        int to = word ? wordRight(line, caretCol) : caretCol + 1;
        lines.set(caretLine, line.substring(0, caretCol) + line.substring(to));
    }

    private static boolean wordChar(char c) {
        // Dots count as word characters, so word moves and double-click take a dotted value such
        // as 1.5d as one word.
        return Character.isLetterOrDigit(c) || c == '_' || c == '.';
    }

    /**
     * Skips non-word characters to the left, then the word itself; wordRight() is the mirror. In
     * "Pos: [1, 2]" from column 5, the ": " is skipped, then "Pos", giving 0.
     */
    private static int wordLeft(String line, int col) {
        int k = col;
        while (k > 0 && !wordChar(line.charAt(k - 1))) k--;
        while (k > 0 && wordChar(line.charAt(k - 1))) k--;
        return k;
    }

    private static int wordRight(String line, int col) {
        int k = col;
        while (k < line.length() && !wordChar(line.charAt(k))) k++;
        while (k < line.length() && wordChar(line.charAt(k))) k++;
        return k;
    }

    private void indent(boolean outdent) {
        // One snapshot covers the whole line range.
        push(false);
        // With a selection, every line it touches is shifted; otherwise just the caret line.
        int first = hasSel() ? sel()[0] : caretLine;
        int last = hasSel() ? sel()[2] : caretLine;
        for (int line = first; line <= last; line++) {
            String text = lines.get(line);
            if (outdent) {
                // Outdent removes up to two leading spaces, and the caret and anchor columns on
                // that line move left by the same amount, never below 0.
                int taken = text.startsWith("  ") ? 2 : text.startsWith(" ") ? 1 : 0;
                lines.set(line, text.substring(taken));
                if (line == caretLine) caretCol = Math.max(0, caretCol - taken);
                if (line == anchorLine) anchorCol = Math.max(0, anchorCol - taken);
            } else {
                // Indent adds two spaces to every line in range, blank ones included.
                lines.set(line, "  " + text);
                if (line == caretLine) caretCol += 2;
                if (line == anchorLine) anchorCol += 2;
            }
        }
    }

    private void toggleComment() {
        push(false);
        int first = hasSel() ? sel()[0] : caretLine;
        int last = hasSel() ? sel()[2] : caretLine;
        // Uncomment only if every non-blank line in the range is a comment.
        boolean uncomment = true;
        // Blank lines don't vote, so a block of comments with blank gaps still uncomments as a
        // whole.
        for (int line = first; line <= last; line++) {
            if (!lines.get(line).isBlank() && !lines.get(line).stripLeading().startsWith("//")) uncomment = false;
        }
        for (int line = first; line <= last; line++) {
            String text = lines.get(line);
            int pad = text.length() - text.stripLeading().length();
            if (uncomment) {
                String rest = text.substring(pad);
                if (rest.startsWith("//")) {
                    // One space after the "//" is removed with it, undoing exactly the "// " this
                    // method adds.
                    int take = rest.startsWith("// ") ? 3 : 2;
                    lines.set(line, text.substring(0, pad) + rest.substring(take));
                    // The caret never moves into the indentation when the marker before it is
                    // removed.
                    if (line == caretLine) caretCol = Math.max(pad, caretCol - take);
                }
            } else if (!text.isBlank()) {
                // Blank lines stay untouched; "// " goes after the indentation, and the caret
                // moves three columns only if it sat at or past it.
                lines.set(line, text.substring(0, pad) + "// " + text.substring(pad));
                if (line == caretLine && caretCol >= pad) caretCol += 3;
            }
        }
        // The selection is dropped because its columns no longer match the changed lines.
        anchorLine = -1;
    }

    private void duplicateLine() {
        push(false);
        // The copy goes below and the caret moves onto it; its column stays valid since both lines
        // are equal.
        lines.add(caretLine + 1, lines.get(caretLine));
        caretLine++;
        reveal();
    }

    // =====================================================================
    //  Navigation
    // =====================================================================

    /** Move the caret; extend keeps (or sets) the selection anchor, otherwise
     *  the selection collapses. */
    private void move(int line, int col, boolean extend) {
        // Extending without an anchor starts a selection at the old caret position.
        if (extend) {
            if (anchorLine < 0) { anchorLine = caretLine; anchorCol = caretCol; }
        } else {
            anchorLine = -1;
        }
        // Line and column are clamped, so callers may pass Integer.MAX_VALUE for the line's end or
        // a line past either end of the text.
        caretLine = net.minecraft.util.Mth.clamp(line, 0, lines.size() - 1);
        caretCol = net.minecraft.util.Mth.clamp(col, 0, lines.get(caretLine).length());
        lastType = 0; // a navigation ends any typing burst
        reveal();
    }

    private int visibleLines() {
        // Rows that fit in the editor, at least one: editH 252 gives (252 - 4) / 10 = 24.
        return Math.max(1, (editH - 4) / LH);
    }

    private void clampScroll() {
        // The largest scroll puts the last line at the bottom; a document shorter than the view
        // stays at 0.
        scrollLine = net.minecraft.util.Mth.clamp(scrollLine, 0, Math.max(0, lines.size() - visibleLines()));
        scrollX = Math.max(0, scrollX);
    }

    private void reveal() {
        int visible = visibleLines();
        // Vertically the view moves only as far as needed to make the caret line the first or last
        // visible line.
        if (caretLine < scrollLine) scrollLine = caretLine;
        if (caretLine >= scrollLine + visible) scrollLine = caretLine - visible + 1;
        int caretX = font.width(lines.get(caretLine).substring(0, caretCol));
        int textW = editW - gutterW - 10;
        // Horizontally, once the caret leaves the text area, the view scrolls so it stands 20
        // pixels inside that edge.
        if (caretX - scrollX < 0) scrollX = Math.max(0, caretX - 20);
        if (caretX - scrollX > textW) scrollX = caretX - textW + 20;
        clampScroll();
    }

    // =====================================================================
    //  Checking -- parse/schema diagnostics, run on change (debounced).
    // =====================================================================

    private void recheck() {
        // The version is recorded first, so edits made later start a new debounce and a new check.
        checkedVersion = version;
        CodeFormat.Result result = CodeFormat.parse(text());
        if (result.ok()) {
            errLine = -1;
            errText = null;
            // Only a clean parse updates the world preview; broken text leaves the last good
            // preview on show.
            com.veltalio.forbiddennpc.client.code.CodePreview.update(result.tag());
        } else {
            errLine = result.line();
            errText = errorText(result);
        }
        // Warnings come from the key scan and are rebuilt even when the parse failed, so schema
        // hints stay visible while a bracket is still missing.
        warns.clear();
        CodeScan scan = scan();
        for (CodeScan.KeyRef ref : scan.keys) {
            CodeSchema.Ctx ctx = CodeSchema.at(ref.ctx());
            // Keys in a context the schema has no entry for are not checked at all.
            if (ctx == null) continue;
            CodeSchema.Key key = ctx.find(ref.key());
            int[] at = lineCol(ref.start());
            int len = ref.end() - ref.start();
            // An unknown key is a soft warning, naming a close key from CodeSchema.suggest() when
            // one exists.
            if (key == null) {
                String near = CodeSchema.suggest(ctx, ref.key());
                warns.add(new Warn(at[0], at[1], at[1] + len, near != null
                    ? Component.translatable("code.forbiddennpc.w.unknown_near", ref.key(), near)
                    : Component.translatable("code.forbiddennpc.w.unknown", ref.key()), false));
                continue;
            }
            // Value checks: enums against their list, Hour/Min against the clock.
            String value = valueText(scan.text, ref.value());
            if (key.type() == CodeSchema.Type.ENUM && value != null) {
                // Quotes are dropped before the lookup, so "STAND" in quotes is looked up as
                // STAND, while the squiggle still covers the quoted length.
                String plain = value.startsWith("\"") || value.startsWith("'")
                    ? value.substring(1, Math.max(1, value.length() - 1)) : value;
                if (!List.of(key.values()).contains(plain)) {
                    // The scanned value offset may sit before spaces after the colon; those are
                    // skipped so the squiggle starts on the value itself.
                    int[] spot = lineCol(ref.value() + leading(scan.text, ref.value()));
                    warns.add(new Warn(spot[0], spot[1], spot[1] + value.length(),
                        Component.translatable("code.forbiddennpc.w.value", ref.key(), String.join(", ", key.values())), true));
                }
            }
            // Only plain integer literals are range-checked: Hour: 24 fails against 0 through 23,
            // while a suffixed or quoted value passes here unchecked.
            if (value != null && (ref.key().equals("Hour") || ref.key().equals("Min"))
                && value.matches("-?\\d+")) {
                int number;
                try { number = Integer.parseInt(value); } catch (NumberFormatException e) { number = Integer.MAX_VALUE; }
                int limit = ref.key().equals("Hour") ? 23 : 59;
                if (number < 0 || number > limit) {
                    int[] spot = lineCol(ref.value() + leading(scan.text, ref.value()));
                    warns.add(new Warn(spot[0], spot[1], spot[1] + value.length(),
                        Component.translatable("code.forbiddennpc.w.range", ref.key(), 0, limit), true));
                }
            }
        }
        // Forces updateHot() to recompute, since the text behind the preview may have changed.
        hotVersion = -1;
    }

    /**
     * Counts spaces and tabs from index onward; used to step over the gap after a colon.
     */
    private static int leading(String text, int index) {
        int k = index;
        while (k < text.length() && (text.charAt(k) == ' ' || text.charAt(k) == '\t')) k++;
        return k - index;
    }

    /** Raw text of the scalar value at offset; null for aggregates or at the end. */
    private static String valueText(String text, int index) {
        index += leading(text, index);
        if (index >= text.length()) return null;
        char c = text.charAt(index);
        if (c == '{' || c == '[') return null; // aggregates: not value-checkable here
        // A quoted value runs to its matching quote or to the line's end, a backslash skipping the
        // next character; the result includes both quotes when present, so Kind: "STAND", gives
        // the seven characters "STAND" with quotes.
        if (c == '"' || c == '\'') {
            int end = index + 1;
            while (end < text.length() && text.charAt(end) != c && text.charAt(end) != '\n') {
                if (text.charAt(end) == '\\') end++;
                end++;
            }
            return text.substring(index, Math.min(text.length(), end + 1));
        }
        // A bare value runs to the next comma, closing brace or bracket, or line break and is
        // trimmed: "Hour: 8, Min: 0" gives "8".
        int end = index;
        while (end < text.length() && ",}]\n".indexOf(text.charAt(end)) < 0) end++;
        return text.substring(index, end).trim();
    }

    /** Recompute preview hotspots for the cursor's nearest aggregate. */
    private void updateHot() {
        // Nothing to do unless the text or the caret changed since the last run.
        if (hotVersion == version && hotLine == caretLine && hotCol == caretCol) return;
        hotVersion = version;
        hotLine = caretLine;
        hotCol = caretCol;
        // The hotspots are cleared first, so a caret outside any usable aggregate highlights
        // nothing.
        com.veltalio.forbiddennpc.client.code.CodePreview.hotPos = null;
        com.veltalio.forbiddennpc.client.code.CodePreview.hotBlock = null;
        com.veltalio.forbiddennpc.client.code.CodePreview.hotPoint = -1;
        CodeScan scan = scan();
        int index = offset(caretLine, caretCol);
        // Walk outward through the enclosing {..} / [..] that cover the caret.
        for (int at = Math.min(index, scan.text.length() - 1); at >= 0; at--) {
            char c = scan.text.charAt(at);
            // Scanning backward from the caret, an opener whose partner closes at or after the
            // caret encloses it; the first found is the innermost, and each one that fails to
            // parse lets the walk go on outward.
            if (c != '{' && c != '[' || at >= scan.pair.length || scan.pair[at] < index) continue;
            // An enclosing aggregate over 600 characters ends the search rather than being parsed
            // on every caret move.
            if (scan.pair[at] - at > 600) return; // too big to scan per move
            String region = scan.text.substring(at, scan.pair[at] + 1);
            try {
                if (c == '[') {
                    // A triple without '.' or 'd' is a block, otherwise a position.
                    net.minecraft.world.phys.Vec3 vec =
                        com.veltalio.forbiddennpc.client.code.CodePreview.vec(
                            net.minecraft.nbt.TagParser.parseTag("{v:" + region + "}").get("v"));
                    if (vec != null) {
                        // A text-level test: "[10, 64, -3]" becomes a block, "[10.5d, 64.0d,
                        // -3.0d]" a loose position.
                        boolean integer = !region.contains(".") && !region.contains("d");
                        if (integer) {
                            com.veltalio.forbiddennpc.client.code.CodePreview.hotBlock =
                                net.minecraft.core.BlockPos.containing(vec);
                        } else {
                            com.veltalio.forbiddennpc.client.code.CodePreview.hotPos = vec;
                        }
                        return;
                    }
                } else {
                    net.minecraft.nbt.CompoundTag tag = net.minecraft.nbt.TagParser.parseTag(region);
                    if (tag.contains("X") && tag.contains("Z")) {
                        net.minecraft.world.phys.Vec3 vec = new net.minecraft.world.phys.Vec3(
                            tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
                        com.veltalio.forbiddennpc.client.code.CodePreview.hotPos = vec;
                        // Match a route point by position.
                        com.veltalio.forbiddennpc.path.NpcPath path =
                            com.veltalio.forbiddennpc.client.code.CodePreview.path;
                        // A position within 0.01 blocks of a route point (squared distance under
                        // 1e-4) highlights that point by its index instead of drawing a separate
                        // position.
                        for (int k = 0; k < path.size(); k++) {
                            if (path.get(k).pos.distanceToSqr(vec) < 1e-4) {
                                com.veltalio.forbiddennpc.client.code.CodePreview.hotPoint = k;
                                com.veltalio.forbiddennpc.client.code.CodePreview.hotPos = null;
                                break;
                            }
                        }
                        return;
                    }
                }
            } catch (Exception ignored) {
                // Partially typed aggregates fail to parse mid-edit -- then
                // simply nothing is highlighted.
            }
        }
    }

    /**
     * Compares the line up to col with the same line after comment stripping; any difference there
     * means a comment began earlier on this line. Only the one line is looked at.
     */
    private boolean inComment(int line, int col) {
        String raw = lines.get(line);
        String bare = CodeFormat.stripComments(raw);
        return !raw.substring(0, col).equals(bare.substring(0, col));
    }

    // =====================================================================
    //  Autocomplete
    // =====================================================================

    private void closeSugg() {
        sugg.clear();
    }

    /** Rebuild suggestions for the caret; {@code force} (ctrl+space) opens a
     *  popup even without an active word to filter. */
    private void suggest(boolean force) {
        sugg.clear();
        // No suggestions are offered inside comments.
        if (inComment(caretLine, caretCol)) return;
        String bare = CodeFormat.stripComments(text());
        CodeScan.Here here = CodeScan.at(bare, offset(caretLine, caretCol));
        if (here == null || here.ctx() == null) return;
        String line = lines.get(caretLine);
        // w0 walks back over word characters to where the partly typed word starts; that word,
        // lowercased, is the filter.
        int w0 = caretCol;
        while (w0 > 0 && CodeScan.wordChar(line.charAt(w0 - 1))) w0--;
        String prefix = line.substring(w0, caretCol).toLowerCase(java.util.Locale.ROOT);
        CodeSchema.Ctx ctx = CodeSchema.at(here.ctx());

        // At a key spot, keys already present among the siblings are left out, names starting with
        // the prefix come before names merely containing it, and an empty prefix opens nothing
        // unless forced.
        if (here.keySpot()) {
            if (ctx == null) return;
            if (prefix.isEmpty() && !force) return;
            List<Sugg> prefixed = new ArrayList<>();
            List<Sugg> infixed = new ArrayList<>();
            for (CodeSchema.Key key : ctx.keys()) {
                if (here.siblings().contains(key.name())) continue;
                String name = key.name().toLowerCase(java.util.Locale.ROOT);
                if (!name.startsWith(prefix) && !name.contains(prefix)) continue;
                Sugg s = keySugg(key, line, caretCol);
                (name.startsWith(prefix) ? prefixed : infixed).add(s);
            }
            sugg.addAll(prefixed);
            sugg.addAll(infixed);
            suggFrom = w0;
        } else if (here.valueOf() != null && ctx != null) {
            CodeSchema.Key key = ctx.find(here.valueOf());
            if (key == null) return;
            // For values, a quote right before the word becomes part of the replaced span, since
            // enum inserts bring their own pair of quotes.
            int quote = w0;
            if (quote > 0 && (line.charAt(quote - 1) == '"' || line.charAt(quote - 1) == '\'')) {
                quote--; // replace the opening quote too -- we insert a whole pair
            }
            if (key.type() == CodeSchema.Type.ENUM) {
                for (String value : key.values()) {
                    if (value.toLowerCase(java.util.Locale.ROOT).startsWith(prefix) || force) {
                        // The caret offset 1 + length + 1 lands after the closing quote: 6 for the
                        // quoted WALK.
                        sugg.add(new Sugg(value, "\"" + value + "\"", 1 + value.length() + 1,
                            key.describe(), "", false, key));
                    }
                }
            } else if (key.type() == CodeSchema.Type.BOOL) {
                // Booleans always offer 1b and 0b, whatever was typed.
                sugg.add(new Sugg("1b", "1b", 2, tr("code.forbiddennpc.yes"), "", false, key));
                sugg.add(new Sugg("0b", "0b", 2, tr("code.forbiddennpc.no"), "", false, key));
            } else if (force && key.type() == CodeSchema.Type.POS) {
                // Player positions and looked-at blocks are offered only on a forced request such
                // as Ctrl+Space.
                sugg.add(new Sugg(myPos(), myPos(), myPos().length(), tr("gui.forbiddennpc.code.menu.pos"), "", false, key));
            } else if (force && key.type() == CodeSchema.Type.BLOCK && lookedBlock() != null) {
                sugg.add(new Sugg(lookedBlock(), lookedBlock(), lookedBlock().length(), tr("gui.forbiddennpc.code.menu.block"), "", false, key));
            }
            suggFrom = quote;
        }
        // A lone key suggestion equal to what is already typed is dropped unless forced, so a
        // finished key name does not keep the popup open.
        if (sugg.size() == 1 && !force && sugg.get(0).key && sugg.get(0).label.equalsIgnoreCase(prefix)) {
            sugg.clear(); // already complete; don't nag
        }
        // Highlight and scroll restart at the top for every new list.
        suggSel = 0;
        suggTop = 0;
    }

    /** Build a key suggestion: the key plus a value skeleton fitting its type. */
    private Sugg keySugg(CodeSchema.Key key, String line, int col) {
        // after skips the rest of the word right of the caret, so the colon test looks past the
        // whole word.
        int after = col;
        while (after < line.length() && CodeScan.wordChar(line.charAt(after))) after++;
        String rest = line.substring(after).stripLeading();
        String name = key.name();
        // With a colon already there, only the name is inserted and the caret goes to its end.
        if (rest.startsWith(":")) { // only the missing name
            return new Sugg(name, name, name.length(), key.describe(), key.typeName(), true, key);
        }
        // Each type gets a ready value skeleton; a GROUP key named Steps inserts "Steps: {}".
        String insert = switch (key.type()) {
            case GROUP -> name + ": {}";
            case LIST, BLOCK -> name + ": []";
            case POS -> name + ": " + myPos();
            case TEXT, ENUM -> name + ": \"\"";
            case BOOL -> name + ": 1b";
            case ITEM -> name + ": {id: \"minecraft:\", count: 1}";
            default -> name + ": ";
        };
        // Caret lands inside the brackets or quotes, or after the item id's namespace.
        int caret = switch (key.type()) {
            // name + 3 is just past ": {", ": [" or the opening quote, so 8 in "Steps: {}",
            // between the braces.
            case GROUP, LIST, BLOCK, TEXT, ENUM -> name.length() + 3;
            // name + 18 is just past the ": {id: " part and the quoted "minecraft:", ready for the
            // item path.
            case ITEM -> name.length() + 18;
            default -> insert.length();
        };
        return new Sugg(name, insert, caret, key.describe(), key.typeName(), true, key);
    }

    private void acceptSugg() {
        if (sugg.isEmpty()) return;
        // The highlight is clamped in case the list changed since it was set.
        Sugg pick = sugg.get(net.minecraft.util.Mth.clamp(suggSel, 0, sugg.size() - 1));
        push(false);
        String line = lines.get(caretLine);
        // A value replacement also consumes the closing quote after the word.
        int tail = caretCol;
        while (tail < line.length() && CodeScan.wordChar(line.charAt(tail))) tail++;
        if (!pick.key && tail < line.length() && (line.charAt(tail) == '"' || line.charAt(tail) == '\'')) tail++;
        // The span from suggFrom to the end of the word under the caret is replaced, so accepting
        // in the middle of a word replaces all of it.
        lines.set(caretLine, line.substring(0, suggFrom) + pick.insert + line.substring(tail));
        // pick.caret counts from the start of the insert, not from the old caret.
        caretCol = suggFrom + pick.caret;
        anchorLine = -1;
        closeSugg();
        reveal();
        // Enums and booleans chain straight into their value list.
        if (pick.key && pick.info != null && (pick.info.type() == CodeSchema.Type.ENUM || pick.info.type() == CodeSchema.Type.BOOL)) {
            // Forcing shows the value list even though no value has been typed yet.
            suggest(true);
        }
    }

    // =====================================================================
    //  Find
    // =====================================================================

    private void toggleFind() {
        finding = !finding;
        if (!finding) {
            found.clear();
        } else if (hasSel() && sel()[0] == sel()[2]) {
            // Opening with a one-line selection seeds the search with it; a selection over several
            // lines is not used.
            findText = selected();
        }
        // The rebuild creates or removes the find box before the search runs.
        rebuildWidgets();
        findAll();
    }

    private void findAll() {
        found.clear();
        if (findText.isEmpty()) return;
        // Case-insensitive, and each line is searched on its own, so a match never spans a line
        // break.
        String needle = findText.toLowerCase(java.util.Locale.ROOT);
        // No further lines are searched once 2000 matches are collected.
        for (int line = 0; line < lines.size() && found.size() < 2000; line++) {
            String hay = lines.get(line).toLowerCase(java.util.Locale.ROOT);
            int at = hay.indexOf(needle);
            while (at >= 0) {
                found.add(new int[] {line, at, at + needle.length()});
                // The next search starts after the whole match, so matches never overlap: "aa" in
                // "aaaa" gives columns 0 and 2.
                at = hay.indexOf(needle, at + Math.max(1, needle.length()));
            }
        }
    }

    private int nearestFound() {
        // Picks the first match at or after the caret, where a match starting up to the search
        // length before the caret also counts, so the match just selected stays current: "abc" at
        // 7 to 10 with the caret at 10 passes as 7 >= 10 - 3. With none, the first match is used.
        for (int k = 0; k < found.size(); k++) {
            int[] hit = found.get(k);
            if (hit[0] > caretLine || hit[0] == caretLine && hit[1] >= caretCol - findText.length()) return k;
        }
        return 0;
    }

    private void showFound() {
        // The text may have changed since the last search, so the matches are found afresh.
        findAll();
        if (found.isEmpty()) return;
        // Wraps the index both ways, so stepping past the last match returns to the first.
        findIndex = Math.floorMod(findIndex, found.size());
        int[] hit = found.get(findIndex);
        // The match becomes the selection, anchor at its start and caret at its end.
        anchorLine = hit[0];
        anchorCol = hit[1];
        caretLine = hit[0];
        caretCol = hit[2];
        reveal();
    }

    // =====================================================================
    //  Keys
    // =====================================================================

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Key codes are GLFW values: 256 Escape, 257 and 335 Enter, 258 Tab, 259 Backspace, 261
        // Delete, 262 Right, 263 Left, 264 Down, 265 Up, 266 and 267 Page Up and Down, 268 Home,
        // 269 End, 292 F3.
        boolean ctrl = hasControlDown();
        boolean shift = hasShiftDown();

        // Find box owns the keyboard while it has focus.
        if (findBox != null && findBox.isFocused()) {
            // In the find box, Escape closes find, Enter steps to the next match and Shift+Enter
            // to the previous, Ctrl+F hands focus back to the text, and every other key goes to
            // the box.
            if (keyCode == 256) { toggleFind(); return true; }
            if (keyCode == 257 || keyCode == 335) {
                findIndex += shift ? -1 : 1;
                showFound();
                return true;
            }
            if (ctrl && keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_F) {
                setFocused(null);
                findBox.setFocused(false);
                return true;
            }
            return findBox.keyPressed(keyCode, scanCode, modifiers);
        }
        // Popup navigation.
        if (!sugg.isEmpty()) {
            // With the popup open, Escape closes it, Enter or Tab accept, Down and Up move the
            // highlight with wraparound; horizontal arrows, paging, Home and End close it and then
            // fall through to move the caret.
            switch (keyCode) {
                case 256 -> { closeSugg(); return true; }
                case 257, 335, 258 -> { acceptSugg(); return true; }
                case 264 -> { suggSel = Math.floorMod(suggSel + 1, sugg.size()); return true; }
                case 265 -> { suggSel = Math.floorMod(suggSel - 1, sugg.size()); return true; }
                case 262, 263, 266, 267, 268, 269 -> closeSugg(); // movement dismisses
                default -> { }
            }
        }
        // Escape closes the insert menu first; only without it does it ask to leave.
        if (keyCode == 256) {
            if (menuOpen) { menuOpen = false; rebuildWidgets(); return true; }
            onClose();
            return true;
        }
        // Until the export arrives, only the screen's default key handling runs.
        if (!loaded) return super.keyPressed(keyCode, scanCode, modifiers);

        // Ctrl shortcuts by GLFW letter codes: S apply, Z undo (with Shift redo), Y redo, A select
        // all, C copy, X cut, V paste, F find, D duplicate line, slash toggle comment, Space
        // suggest, Left and Right by word, Home and End to the text's ends, Backspace and Delete
        // by word.
        if (ctrl) {
            switch (keyCode) {
                case 83 -> apply();
                case 90 -> restore(shift ? redo : undo, shift ? undo : redo);
                case 89 -> restore(redo, undo);
                // Select all puts the anchor at the text's start and the caret at its end.
                case 65 -> { anchorLine = 0; anchorCol = 0; caretLine = lines.size() - 1; caretCol = lines.get(caretLine).length(); }
                case 67 -> { if (hasSel()) minecraft.keyboardHandler.setClipboard(selected()); }
                // Cut copies first, then deletes the selection as one undo step.
                case 88 -> { if (hasSel()) { minecraft.keyboardHandler.setClipboard(selected()); push(false); deleteSel(); reveal(); } }
                case 86 -> { String paste = minecraft.keyboardHandler.getClipboard(); insert(paste); }
                // Ctrl+F opens find, or gives focus back to the box when find is already open.
                case 70 -> { if (!finding) toggleFind(); else if (findBox != null) { setFocused(findBox); findBox.setFocused(true); } }
                case 68 -> duplicateLine();
                case 47 -> toggleComment();
                case 32 -> suggest(true);
                case 263 -> move(caretLine, wordLeft(lines.get(caretLine), caretCol), shift);
                case 262 -> move(caretLine, wordRight(lines.get(caretLine), caretCol), shift);
                case 268 -> move(0, 0, shift);
                case 269 -> move(lines.size() - 1, Integer.MAX_VALUE, shift);
                case 259 -> backspace(true);
                case 261 -> delete(true);
                default -> { return super.keyPressed(keyCode, scanCode, modifiers); }
            }
            return true;
        }
        switch (keyCode) {
            case 257, 335 -> { newline(); }
            // Shift+Tab outdents; a selection over several lines indents them all; otherwise two
            // spaces are typed.
            case 258 -> { if (shift) indent(true); else if (hasSel() && sel()[0] != sel()[2]) indent(false); else insert("  "); }
            // An open popup is rebuilt so its filter follows the shortened word.
            case 259 -> { backspace(false); if (!sugg.isEmpty()) suggest(false); }
            case 261 -> delete(false);
            // With a selection and no Shift, Left collapses to the selection's start and Right to
            // its end; otherwise the caret moves one character, wrapping to the previous or next
            // line.
            case 263 -> { if (hasSel() && !shift) { move(sel()[0], sel()[1], false); } else if (caretCol > 0) move(caretLine, caretCol - 1, shift); else if (caretLine > 0) move(caretLine - 1, Integer.MAX_VALUE, shift); }
            case 262 -> { if (hasSel() && !shift) { move(sel()[2], sel()[3], false); } else if (caretCol < lines.get(caretLine).length()) move(caretLine, caretCol + 1, shift); else if (caretLine < lines.size() - 1) move(caretLine + 1, 0, shift); }
            // Up and Down keep the pixel position rather than the column: xOf() gives the caret's
            // x and colAt() the nearest column on the target line.
            case 265 -> move(caretLine - 1, colAt(caretLine - 1, xOf(caretLine, caretCol)), shift);
            case 264 -> move(caretLine + 1, colAt(caretLine + 1, xOf(caretLine, caretCol)), shift);
            // Paging moves by one screen of lines; move() clamps at both ends.
            case 266 -> move(caretLine - visibleLines(), caretCol, shift);
            case 267 -> move(caretLine + visibleLines(), caretCol, shift);
            case 268 -> { // smart home: first non-blank, then column 0
                String line = lines.get(caretLine);
                int pad = line.length() - line.stripLeading().length();
                move(caretLine, caretCol == pad ? 0 : pad, shift);
            }
            case 269 -> move(caretLine, Integer.MAX_VALUE, shift);
            case 292 -> { // F3: next match
                if (!found.isEmpty()) { findIndex += shift ? -1 : 1; showFound(); }
            }
            default -> { return super.keyPressed(keyCode, scanCode, modifiers); }
        }
        return true;
    }

    @Override
    public boolean charTyped(char chr, int modifiers) {
        if (findBox != null && findBox.isFocused()) return findBox.charTyped(chr, modifiers);
        // Characters that StringUtil.isAllowedChatCharacter rejects are not typed.
        if (!loaded || !net.minecraft.util.StringUtil.isAllowedChatCharacter(chr)) return false;
        String line = lines.get(caretLine);
        // next and previous are 0 at the line's ends.
        char next = caretCol < line.length() ? line.charAt(caretCol) : 0;
        char previous = caretCol > 0 ? line.charAt(caretCol - 1) : 0;
        // Skip over an existing closer instead of doubling it.
        if ((chr == '}' || chr == ']' || chr == '"') && next == chr && !hasSel()) {
            // Typing a closer or quote right before the same character steps over it, so
            // auto-closed pairs are not doubled.
            move(caretLine, caretCol + 1, false);
            return true;
        }
        // Dedent: typing } on a line holding only indentation steps out a level.
        if ((chr == '}' || chr == ']') && !hasSel() && line.substring(0, caretCol).isBlank() && caretCol >= 2) {
            // On a line holding only indentation, the closer replaces one indent level: "    "
            // with the caret at 4 becomes "  }" with the caret at 3.
            push(true);
            lines.set(caretLine, line.substring(0, caretCol - 2) + chr + line.substring(caretCol));
            caretCol--;
            reveal();
            return true;
        }
        // Pairs auto-close only when the caret is at the line's end or before a space, comma or
        // closer, so typing an opener in front of existing text inserts it alone.
        boolean safeNext = next == 0 || next == ' ' || next == ',' || next == '}' || next == ']';
        // The opener gets its closer and the caret goes between them, except inside comments.
        if ((chr == '{' || chr == '[') && !hasSel() && safeNext && !inComment(caretLine, caretCol)) {
            push(false);
            insertRaw(chr == '{' ? "{}" : "[]");
            caretCol--; // between the pair
            reveal();
            return true;
        }
        // A quote pairs only at a boundary: not right after a quote or word character, not in a
        // comment, and not when a string is already open on this line.
        if (chr == '"' && !hasSel() && safeNext && previous != '"' && !wordChar(previous)
            && !inComment(caretLine, caretCol) && !inString(caretLine, caretCol)) {
            push(false);
            insertRaw("\"\"");
            caretCol--;
            reveal();
            // The new pair opens enum value suggestions at once; an empty list or key suggestions
            // close the popup again.
            suggest(true);
            if (sugg.isEmpty() || sugg.get(0).key) closeSugg();
            return true;
        }
        // Ordinary characters join the current typing burst's undo step.
        push(true);
        insertRaw(String.valueOf(chr));
        reveal();
        // Auto-popup while writing keys/enum values -- never inside comments.
        if (Character.isLetter(chr) || chr == '_') suggest(false);
        else closeSugg();
        return true;
    }

    /** Whether col on the line lies inside a quoted string. */
    private boolean inString(int line, int col) {
        // Walks the line up to col, tracking the open quote character; inside a string a backslash
        // skips the next character, so an escaped quote does not close it.
        String text = lines.get(line);
        char quote = 0;
        for (int k = 0; k < col && k < text.length(); k++) {
            char c = text.charAt(k);
            if (quote != 0) {
                if (c == '\\') k++;
                else if (c == quote) quote = 0;
            } else if (c == '"' || c == '\'') quote = c;
        }
        return quote != 0;
    }

    private int xOf(int line, int col) {
        // The line is clamped and the column capped, so callers may pass a neighbouring line that
        // does not exist.
        String text = lines.get(net.minecraft.util.Mth.clamp(line, 0, lines.size() - 1));
        return font.width(text.substring(0, Math.min(col, text.length())));
    }

    /**
     * Returns the column whose character's left half holds x: with 6-pixel characters, x = 8 is
     * past 0 + 3 but before 6 + 3, giving column 1. Lines outside the text give 0.
     */
    private int colAt(int line, int x) {
        if (line < 0 || line >= lines.size()) return 0;
        String text = lines.get(line);
        int px = 0;
        for (int k = 0; k < text.length(); k++) {
            int w = font.width(String.valueOf(text.charAt(k)));
            if (x < px + w / 2) return k;
            px += w;
        }
        return text.length();
    }

    // =====================================================================
    //  Mouse
    // =====================================================================

    private boolean inEditor(double x, double y) {
        return x >= editX && x < editX + editW && y >= editY && y < editY + editH;
    }

    private int lineAt(double y) {
        // Rows are LH tall starting 2 pixels below editY; the result is clamped into the text, so
        // clicks below the last line land on it.
        return net.minecraft.util.Mth.clamp(scrollLine + (int) ((y - editY - 2) / LH), 0, lines.size() - 1);
    }

    private int pxAt(double x) {
        // Turns a screen x into pixels from the start of the line, undoing the gutter offset and
        // the horizontal scroll.
        return (int) x - (editX + gutterW + 4) + scrollX;
    }

    /**
     * Widest translated menu label plus 16 pixels of padding.
     */
    private int menuW() {
        int width = 0;
        for (String key : MENU) width = Math.max(width, font.width(Component.translatable("gui.forbiddennpc.code.menu." + key)));
        return width + 16;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // A click on a menu row picks it; any other click below the bar closes the menu and is
        // consumed, while clicks in the bar go on to the buttons.
        if (menuOpen) {
            int width = menuW();
            for (int k = 0; k < MENU.length; k++) {
                int y = menuY + 2 + k * 14;
                if (mx >= menuX && mx < menuX + width && my >= y && my < y + 14) { menuPick(MENU[k]); return true; }
            }
            if (my >= BAR) { menuOpen = false; rebuildWidgets(); return true; }
        }
        // Popup first -- a click on it never reaches the editor underneath.
        if (!sugg.isEmpty()) {
            // Popup rows are LH + 1 pixels tall and counted from suggTop, the first row on view.
            int[] box = suggBox();
            if (mx >= box[0] && mx < box[0] + box[2] && my >= box[1] && my < box[1] + box[3]) {
                int row = suggTop + (int) ((my - box[1] - 2) / (LH + 1));
                if (row >= 0 && row < sugg.size()) { suggSel = row; acceptSugg(); }
                return true;
            }
            // A click outside the popup closes it and then gets normal handling.
            closeSugg();
        }
        // Widgets such as the buttons and the find box get the click before the text.
        if (super.mouseClicked(mx, my, button)) return true;
        if (!loaded || button != 0 || !inEditor(mx, my)) return false;
        setFocused(null);
        if (findBox != null) findBox.setFocused(false);
        int line = lineAt(my);
        int col = colAt(line, pxAt(mx));
        long now = Util.getMillis();
        // Double-click: select the word.
        if (now - lastClick < 300 && line == lastClickLine && col == lastClickCol) {
            // A double-click selects the word; searching left from col + 1 makes a click on a
            // word's first character still pick that word: at column 0 of "Pos", wordLeft gives 0
            // and wordRight 3.
            String text = lines.get(line);
            anchorLine = line;
            anchorCol = wordLeft(text, Math.min(text.length(), col + 1));
            caretLine = line;
            caretCol = wordRight(text, anchorCol);
            // Resetting the time makes a third click start over instead of counting as another
            // double-click.
            lastClick = 0;
            return true;
        }
        lastClick = now;
        lastClickLine = line;
        lastClickCol = col;
        // Shift-click extends from the existing anchor; a plain click puts the anchor at the
        // caret, so a following drag makes a selection.
        move(line, col, hasShiftDown());
        if (!hasShiftDown()) { anchorLine = caretLine; anchorCol = caretCol; }
        drag = true;
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (!drag || button != 0) return super.mouseDragged(mx, my, button, dx, dy);
        // Dragging above or below the editor scrolls one line per drag event.
        if (my < editY) scrollLine = Math.max(0, scrollLine - 1);
        if (my > editY + editH) scrollLine++;
        clampScroll();
        int line = lineAt(my);
        int col = colAt(line, pxAt(mx));
        // The click normally set the anchor already; this covers a drag that starts without one.
        if (anchorLine < 0) { anchorLine = caretLine; anchorCol = caretCol; }
        caretLine = line;
        caretCol = col;
        return true;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        drag = false;
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double scroll) {
        if (!sugg.isEmpty()) {
            // While the popup is open the wheel moves its highlight one row per notch, clamped
            // without wrapping.
            suggSel = net.minecraft.util.Mth.clamp(suggSel - (int) Math.signum(scroll), 0, sugg.size() - 1);
            return true;
        }
        // Shift turns the wheel sideways at 30 pixels per notch; otherwise it scrolls three lines
        // per notch.
        if (hasShiftDown()) scrollX = Math.max(0, scrollX - (int) (scroll * 30));
        else scrollLine -= (int) (scroll * 3);
        // A horizontal wheel value scrolls sideways as well.
        scrollX = Math.max(0, scrollX - (int) (sx * 30));
        clampScroll();
        return true;
    }

    // =====================================================================
    //  Rendering
    // =====================================================================

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Opaque plate; with the preview on, the area left of the editor stays clear.
        if (editX <= 6) g.fill(0, 0, width, height, 0xFF1B1F27);
        else g.fill(editX - 6, BAR, width, height, 0xFF1B1F27);
        g.fill(0, 0, width, BAR, Panel.HEADER);
        g.fill(0, BAR - 1, width, BAR, Panel.LINE);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Re-check edits once the last change is 300 ms old.
        if (loaded && checkedVersion != version && Util.getMillis() - changedAt > 300) {
            // Rechecks only when loaded, behind the current version, and 300 ms after the last
            // change, so fast typing is not parsed on every frame.
            recheck();
        }
        // Hotspots are only worked out while the preview is on.
        if (loaded && preview) updateHot();
        super.render(g, mouseX, mouseY, partialTick);
        if (sentAt > 0 && Util.getMillis() - sentAt > 4000) {
            // No answer to the apply within 4 s.
            sentAt = 0;
            setStatus(Component.translatable("code.forbiddennpc.no_answer"), Panel.DANGER);
        }

        drawEditor(g);
        // The find box lies inside the editor area that drawEditor() just painted over, so it is
        // drawn again on top along with its counter, such as "3/12", red when a non-empty search
        // finds nothing.
        if (findBox != null) {
            findBox.render(g, mouseX, mouseY, partialTick);
            String count = found.isEmpty() ? "0/0" : (Math.floorMod(findIndex, found.size()) + 1) + "/" + found.size();
            g.drawString(font, count, findBox.getX() + findBox.getWidth() + 6, findBox.getY() + 3,
                found.isEmpty() && !findText.isEmpty() ? Panel.DANGER : Panel.MUTED, false);
        }
        if (help) drawHelp(g);
        // Legend only when the preview area left of the editor is shown.
        if (editX > 6) drawWorldHint(g);
        drawStatus(g);

        // Popup and menu come last; they also raise themselves in z so they sit over everything
        // else.
        if (!sugg.isEmpty()) drawSugg(g);
        if (menuOpen) {
            drawMenu(g, mouseX, mouseY);
        } else if (sugg.isEmpty() && !drag && loaded && inEditor(mouseX, mouseY)) {
            drawHover(g, mouseX, mouseY);
        }
    }

    /** Legend of what the world preview draws, bottom-left above the status bar. */
    private void drawWorldHint(GuiGraphics g) {
        net.minecraft.network.chat.MutableComponent legend =
            Component.translatable("code.forbiddennpc.preview_legend");
        // The legend wraps to the free area left of the editor and is stacked upward so its last
        // line sits just above the status bar.
        java.util.List<net.minecraft.util.FormattedCharSequence> wrapped = font.split(legend, editX - 18);
        int y = height - STATUS - 8 - wrapped.size() * LH;
        for (net.minecraft.util.FormattedCharSequence line : wrapped) {
            g.drawString(font, line, 8, y, 0xFFFFFFFF, true);
            y += LH;
        }
    }

    private void drawEditor(GuiGraphics g) {
        g.fill(editX, editY, editX + editW, editY + editH, C_BG);
        g.fill(editX, editY, editX + gutterW, editY + editH, C_GUTTER);
        Panel.outline(g, editX - 1, editY - 1, editW + 2, editH + 2, Panel.LINE);

        // Until the export arrives only the empty frame and a loading message are drawn.
        if (!loaded) {
            g.drawCenteredString(font, Component.translatable("code.forbiddennpc.loading"),
                editX + editW / 2, editY + editH / 2 - 4, Panel.MUTED);
            return;
        }

        int textX = editX + gutterW + 4;
        int visible = visibleLines();
        int[] range = hasSel() ? sel() : null;
        int[] brackets = pairAtCursor();

        g.enableScissor(editX, editY, editX + editW, editY + editH);
        // One extra row is drawn so a partly visible bottom line is filled in; the scissor clips
        // what overflows.
        for (int row = 0; row < visible + 1; row++) {
            int line = scrollLine + row;
            if (line >= lines.size()) break;
            int y = editY + 2 + row * LH;
            String text = lines.get(line);

            // Row tint: error > current line > nothing.
            if (line == errLine) g.fill(editX + gutterW, y - 1, editX + editW, y + LH - 1, C_ERR);
            else if (line == caretLine) g.fill(editX + gutterW, y - 1, editX + editW, y + LH - 1, C_LINE);

            // Gutter: number (current line brighter) + problem mark.
            String number = String.valueOf(line + 1);
            // Any warning on this line earns a gutter mark.
            boolean flagged = false;
            for (Warn warn : warns) if (warn.line == line) flagged = true;
            g.drawString(font, number, editX + gutterW - 7 - font.width(number), y,
                line == errLine ? Panel.DANGER : line == caretLine ? C_NUM_ON : C_NUM, false);
            // The gutter mark is red for the parse error line and yellow for a warning line, the
            // error winning.
            if (line == errLine) g.fill(editX + gutterW - 4, y, editX + gutterW - 2, y + LH - 2, Panel.DANGER);
            else if (flagged) g.fill(editX + gutterW - 4, y, editX + gutterW - 2, y + LH - 2, C_WARN);

            // Text area, clipped for horizontal scroll.
            g.enableScissor(editX + gutterW, editY, editX + editW, editY + editH);
            // tx shifts the line left by the horizontal scroll; the inner scissor keeps the
            // shifted text out of the gutter.
            int tx = textX - scrollX;
            // Find highlights under the text.
            for (int[] hit : found) {
                if (hit[0] != line) continue;
                int from = tx + font.width(text.substring(0, Math.min(text.length(), hit[1])));
                int to = tx + font.width(text.substring(0, Math.min(text.length(), hit[2])));
                g.fill(from, y - 1, to, y + LH - 1, C_FIND);
            }
            // Bracket pair of the caret.
            if (brackets != null) for (int k = 0; k < 2; k++) {
                // brackets holds two line and column pairs; each one on this line gets a box one
                // character wide.
                if (brackets[k * 2] != line) continue;
                int col = brackets[k * 2 + 1];
                int mx = tx + font.width(text.substring(0, col));
                g.fill(mx - 1, y - 1, mx + font.width(text.substring(col, col + 1)) + 1, y + LH - 1, C_PAIR);
            }
            // Selection slice.
            if (range != null && line >= range[0] && line <= range[2]) {
                int from = line == range[0] ? range[1] : 0;
                int to = line == range[2] ? range[3] : text.length();
                int sx0 = tx + font.width(text.substring(0, from));
                int sx1 = tx + font.width(text.substring(0, to)) + (line < range[2] ? 4 : 0); // show the newline
                g.fill(sx0, y - 1, sx1, y + LH - 1, C_SEL);
            }
            // Syntax-colored text.
            drawColored(g, text, tx, y);
            // Warning underlines (squiggles).
            for (Warn warn : warns) {
                if (warn.line != line) continue;
                int x0 = tx + font.width(text.substring(0, Math.min(text.length(), warn.c0)));
                int x1 = tx + font.width(text.substring(0, Math.min(text.length(), warn.c1)));
                // The squiggle is made of 2-pixel pieces whose height alternates with x / 2 % 2,
                // so the piece at x = 2 sits one pixel lower than those at x = 0 and x = 4.
                for (int x = x0; x < x1; x += 2) g.fill(x, y + LH - 2 + (x / 2 % 2), x + 2, y + LH - 1 + (x / 2 % 2), C_WARN);
            }
            // Caret.
            if (line == caretLine && Util.getMillis() / 500 % 2 == 0) {
                // The caret blinks, shown during every other 500 ms slice of the clock.
                int cx = tx + font.width(text.substring(0, caretCol));
                g.fill(cx, y - 1, cx + 1, y + LH - 1, 0xFFFFFFFF);
            }
            // Ends this row's text-area scissor, leaving the outer editor scissor in place.
            g.disableScissor();
        }
        g.disableScissor();

        // Scroll thumb + minimap marks on the right edge.
        if (lines.size() > visible) {
            // Thumb height follows the visible share, at least 12 pixels: editH 200 with 19 of 100
            // lines gives 38. Its top moves over editH - thumb as scrollLine goes from 0 to its
            // maximum.
            int thumb = Math.max(12, editH * visible / lines.size());
            int top = editY + (editH - thumb) * scrollLine / Math.max(1, lines.size() - visible);
            g.fill(editX + editW - 4, top, editX + editW - 1, top + thumb, 0x60FFFFFF);
            // Marks are placed by line proportion over the whole editor height, so they show
            // problems anywhere in the text, not just on screen.
            for (Warn warn : warns) g.fill(editX + editW - 4, editY + warn.line * editH / lines.size(),
                editX + editW - 1, editY + warn.line * editH / lines.size() + 2, C_WARN);
            if (errLine >= 0) g.fill(editX + editW - 4, editY + errLine * editH / lines.size(),
                editX + editW - 1, editY + errLine * editH / lines.size() + 2, Panel.DANGER);
        }
    }

    /** Bracket positions around the caret, as {line, col, line, col}. */
    private int[] pairAtCursor() {
        CodeScan scan = scan();
        // The character just before the caret is tried first, then the one at it, so with the
        // caret inside "{}" the brace before it wins. scan.pair holds each bracket's partner
        // offset and a negative value for other characters.
        int index = offset(caretLine, caretCol);
        for (int at : new int[] {index - 1, index}) {
            if (at < 0 || at >= scan.pair.length || scan.pair[at] < 0) continue;
            int[] a = lineCol(at), b = lineCol(scan.pair[at]);
            return new int[] {a[0], a[1], b[0], b[1]};
        }
        return null;
    }

    /** Per-line syntax coloring: comments, strings, keys, braces, brackets,
     *  punctuation, numbers and booleans. */
    private void drawColored(GuiGraphics g, String text, int x, int y) {
        // Walks the line token by token, each drawn in its own colour, advancing x by the drawn
        // width.
        int k = 0;
        int length = text.length();
        while (k < length) {
            char c = text.charAt(k);
            int end;
            int color;
            // A "//" colours the rest of the line as a comment.
            if (c == '/' && k + 1 < length && text.charAt(k + 1) == '/') { color = C_COMMENT; end = length; }
            else if (c == '"' || c == '\'') {
                end = k + 1;
                while (end < length && text.charAt(end) != c) { if (text.charAt(end) == '\\') end++; end++; }
                end = Math.min(length, end + 1);
                // A quoted string followed by a colon is a key, so in "a": "b" the first string
                // gets the key colour and the second the string colour.
                color = nextIsColon(text, end) ? C_KEY : C_STR;
            } else if (c == '{' || c == '}') { color = C_BRACE; end = k + 1; }
            else if (c == '[' || c == ']') { color = C_BRACKET; end = k + 1; }
            else if (c == ':' || c == ',' || c == ';') { color = C_PUNCT; end = k + 1; }
            else if (c == ' ') {
                // Runs of spaces only advance x; nothing is drawn for them.
                end = k + 1;
                while (end < length && text.charAt(end) == ' ') end++;
                x += font.width(text.substring(k, end));
                k = end;
                continue;
            } else {
                end = k + 1;
                // A bare token ends at a brace, bracket, colon, comma, semicolon, quote, space or
                // the start of "//".
                while (end < length && "{}[]:,;\"' ".indexOf(text.charAt(end)) < 0
                    && !(text.charAt(end) == '/' && end + 1 < length && text.charAt(end + 1) == '/')) end++;
                String token = text.substring(k, end);
                // A bare word before a colon is a key; otherwise a token shaped like an SNBT
                // number, such as 5, -0.5f, 1e3 or 1b, gets the number colour, and true or false
                // the boolean colour.
                color = nextIsColon(text, end) ? C_KEY
                      : token.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?[bBsSlLfFdD]?") ? C_NUMBER
                      : token.equals("true") || token.equals("false") ? C_BOOL : C_TEXT;
            }
            String chunk = text.substring(k, end);
            g.drawString(font, chunk, x, y, color, false);
            x += font.width(chunk);
            k = end;
        }
    }

    /** Is the next non-space character a colon (i.e. this is a key name)? */
    private static boolean nextIsColon(String text, int from) {
        // Only spaces are skipped; any other character before the colon means the token is not a
        // key.
        int k = from;
        while (k < text.length() && text.charAt(k) == ' ') k++;
        return k < text.length() && text.charAt(k) == ':';
    }

    /** Popup rectangle near the caret: {x, y, width, height}. */
    private int[] suggBox() {
        // The width fits the longest label plus its kind, kept between 110 and 260 pixels.
        int width = 0;
        for (Sugg s : sugg) width = Math.max(width, font.width(s.label) + font.width(s.kind) + 20);
        width = Math.max(110, Math.min(width, 260));
        // Up to eight rows of LH + 1 pixels, plus 4 pixels of padding.
        int rows = Math.min(8, sugg.size());
        int height = rows * (LH + 1) + 4;
        // Anchored at the column where the replacement starts, not at the caret.
        int anchorX = editX + gutterW + 4 - scrollX + font.width(lines.get(caretLine).substring(0, Math.min(suggFrom, lines.get(caretLine).length())));
        int top = editY + 2 + (caretLine - scrollLine + 1) * LH + 1;
        // The popup goes below the caret line, or above it when it would run past the editor's
        // bottom.
        if (top + height > editY + editH) top = editY + 2 + (caretLine - scrollLine) * LH - height - 1;
        // Clamped so the popup stays right of the gutter and inside the screen.
        anchorX = net.minecraft.util.Mth.clamp(anchorX, editX + gutterW, this.width - width - 4);
        return new int[] {anchorX, top, width, height};
    }

    private void drawSugg(GuiGraphics g) {
        g.pose().pushPose();
        // Raised in z so it is drawn over the buttons and the find box.
        g.pose().translate(0, 0, 400);
        int[] box = suggBox();
        // Clamps the highlight and moves the eight-row window so it stays in view: selecting row
        // 10 sets suggTop to 3.
        suggSel = net.minecraft.util.Mth.clamp(suggSel, 0, sugg.size() - 1);
        if (suggSel < suggTop) suggTop = suggSel;
        if (suggSel >= suggTop + 8) suggTop = suggSel - 7;
        Panel.round(g, box[0], box[1], box[2], box[3], 0xFF20242C, Panel.ACCENT_DIM);
        for (int row = 0; row < 8 && suggTop + row < sugg.size(); row++) {
            Sugg s = sugg.get(suggTop + row);
            int y = box[1] + 2 + row * (LH + 1);
            if (suggTop + row == suggSel) g.fill(box[0] + 1, y, box[0] + box[2] - 1, y + LH + 1, 0xFF2F4A7A);
            g.drawString(font, s.label, box[0] + 5, y + 2, s.key ? C_KEY : C_STR, false);
            if (!s.kind.isEmpty()) g.drawString(font, s.kind, box[0] + box[2] - 5 - font.width(s.kind), y + 2, Panel.MUTED, false);
        }
        // Description for the selection, in a small panel beside the popup.
        Sugg chosen = sugg.get(suggSel);
        if (!chosen.detail.isEmpty()) {
            java.util.List<net.minecraft.util.FormattedCharSequence> wrapped =
                font.split(Component.literal(chosen.detail), 180);
            int dw = 190;
            int dx = box[0] + box[2] + 3;
            // The description panel goes right of the popup, or to its left when the screen edge
            // is too close.
            if (dx + dw > width) dx = box[0] - dw - 3;
            int dh = wrapped.size() * LH + 6;
            Panel.round(g, dx, box[1], dw, dh, 0xFF20242C, Panel.LINE);
            for (int k = 0; k < wrapped.size(); k++) g.drawString(font, wrapped.get(k), dx + 5, box[1] + 4 + k * LH, Panel.TEXT, false);
        }
        g.pose().popPose();
    }

    private void drawMenu(GuiGraphics g, int mouseX, int mouseY) {
        g.pose().pushPose();
        // Raised in z like the popup, so the menu covers the editor and buttons.
        g.pose().translate(0, 0, 400);
        int width = menuW();
        // Rows are 14 pixels tall, matching the hit test in mouseClicked().
        int height = MENU.length * 14 + 4;
        Panel.round(g, menuX, menuY, width, height, 0xFF20242C, Panel.ACCENT_DIM);
        for (int k = 0; k < MENU.length; k++) {
            int y = menuY + 2 + k * 14;
            if (mouseX >= menuX && mouseX < menuX + width && mouseY >= y && mouseY < y + 14) {
                g.fill(menuX + 1, y, menuX + width - 1, y + 14, 0xFF2F4A7A);
            }
            g.drawString(font, Component.translatable("gui.forbiddennpc.code.menu." + MENU[k]), menuX + 8, y + 3, Panel.TEXT, false);
        }
        g.pose().popPose();
    }

    private void drawHover(GuiGraphics g, int mouseX, int mouseY) {
        // lineAt() clamps, so the unclamped row is checked here to show nothing when hovering
        // below the last line.
        int line = lineAt(mouseY);
        if (scrollLine + (mouseY - editY - 2) / LH >= lines.size()) return;
        int px = pxAt(mouseX);
        String text = lines.get(line);
        // Tips appear only while the pointer is over the line's text, not past its end.
        if (px < 0 || px > font.width(text)) return;
        int col = colAt(line, px);
        java.util.List<net.minecraft.util.FormattedCharSequence> tip = new ArrayList<>();
        for (Warn warn : warns) {
            // A warning shows when the column lies in its span, both ends included.
            if (warn.line == line && col >= warn.c0 && col <= warn.c1) tip.addAll(font.split(warn.text.copy().withColor(C_WARN), 220));
        }
        if (line == errLine && errText != null) {
            tip.addAll(font.split(errText.copy().withColor(0xFFFF6B63), 220));
        }
        // Key documentation for the key under the pointer.
        int index = offset(line, col);
        // The first key reference covering the pointer adds its name, type, description and
        // allowed values; the loop stops there even for a key the schema does not know.
        for (CodeScan.KeyRef ref : scan().keys) {
            if (index < ref.start() || index >= ref.end()) continue;
            CodeSchema.Ctx ctx = CodeSchema.at(ref.ctx());
            CodeSchema.Key key = ctx == null ? null : ctx.find(ref.key());
            if (key != null) {
                tip.add(Component.literal(key.name()).withColor(C_KEY)
                    .append(Component.literal("  " + key.typeName()).withColor(Panel.MUTED)).getVisualOrderText());
                String detail = key.describe();
                if (!detail.isEmpty()) tip.addAll(font.split(Component.literal(detail), 220));
                if (key.values().length > 0) {
                    tip.addAll(font.split(Component.translatable("code.forbiddennpc.values",
                        String.join(", ", key.values())).withColor(Panel.MUTED), 220));
                }
            }
            break;
        }
        if (!tip.isEmpty()) g.renderTooltip(font, tip, mouseX, mouseY);
    }

    private void drawHelp(GuiGraphics g) {
        int x = editX + editW + 6;
        int width = this.width - x - 6;
        g.fill(x, editY, x + width, editY + editH, Panel.SIDEBAR);
        Panel.outline(g, x - 1, editY - 1, width + 2, editH + 2, Panel.LINE);
        int y = editY + 6;
        // The help text is one translated string split on line breaks; lines starting with '#' are
        // headings in the title colour with one extra pixel after them, and drawing stops at the
        // panel's bottom.
        for (String raw : Component.translatable("gui.forbiddennpc.code.help").getString().split("\\n")) {
            boolean head = raw.startsWith("#");
            Component text = Component.literal(head ? raw.substring(1).trim() : raw);
            for (net.minecraft.util.FormattedCharSequence line : font.split(text, width - 12)) {
                if (y > editY + editH - LH) return;
                g.drawString(font, line, x + 6, y, head ? Panel.TITLE : Panel.MUTED, false);
                y += LH;
            }
            if (head) y += 1;
        }
    }

    private void drawStatus(GuiGraphics g) {
        int top = height - STATUS - 2;
        g.fill(0, top - 2, width, height, Panel.HEADER);
        // Caret position is shown one-based with the line count; a filled dot marks unsaved edits.
        String position = (caretLine + 1) + ":" + (caretCol + 1) + "   " + lines.size() + " "
            + Component.translatable("code.forbiddennpc.lines").getString() + (dirty ? "   \u25cf" : "");
        int px = font.width(position);
        g.drawString(font, position, width - 6 - px, top + 2, dirty ? Panel.ACCENT : Panel.MUTED, false);
        // After five quiet seconds the status falls back to the live verdict.
        Component message = status;
        int colorOut = statusColor;
        if (Util.getMillis() - statusAt > 5000 && loaded) {
            if (errText != null) {
                message = errText;
                colorOut = Panel.DANGER;
            } else if (!warns.isEmpty()) {
                message = Component.translatable("code.forbiddennpc.warns", warns.size());
                colorOut = C_WARN;
            } else {
                message = Component.translatable("code.forbiddennpc.all_good");
                colorOut = Panel.GOOD;
            }
        }
        // The message is wrapped to the space left of the position text, and only its first line
        // is drawn.
        java.util.List<net.minecraft.util.FormattedCharSequence> lines = font.split(message, width - px - 24);
        if (!lines.isEmpty()) g.drawString(font, lines.get(0), 6, top + 2, colorOut, false);
        // Title right of the button bar, only when it does not overlap the buttons.
        int titleLeft = width - 6 - font.width(title) - 90;
        // The title sits 90 pixels in from the right-hand buttons and is drawn only when it stays
        // clear of the button row.
        if (titleLeft > barEnd + 6) g.drawString(font, title, titleLeft, 8, Panel.TITLE, false);
    }

    // =====================================================================
    //  Lifecycle
    // =====================================================================

    @Override
    public void onClose() {
        // The first close with unsaved edits only arms the confirmation; a second close leaves,
        // and any new undo step disarms it.
        if (dirty && !confirmLeave) {
            confirmLeave = true;
            setStatus(Component.translatable("code.forbiddennpc.leave_confirm"), Panel.DANGER);
            rebuildWidgets();
            return;
        }
        // Clearing waiting keeps a late export from landing in a closed editor, and the preview is
        // cleared as the editor goes.
        waiting = null;
        com.veltalio.forbiddennpc.client.code.CodePreview.clear();
        // Coming from the NPC panel, return to a fresh panel screen.
        if (parent instanceof NpcScreen) minecraft.setScreen(new NpcScreen(12));
        else minecraft.setScreen(parent);
    }

    @Override
    public void removed() {
        // Runs whenever this screen is replaced, including the switch to CodeBookScreen, so the
        // world preview is cleared then as well.
        com.veltalio.forbiddennpc.client.code.CodePreview.clear();
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        // Not a pause screen, so a single-player world keeps running while the editor is open.
        return false;
    }
}
