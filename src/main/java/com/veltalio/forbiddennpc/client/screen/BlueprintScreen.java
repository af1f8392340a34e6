/*
 * Shows one NPC script as an editable flowchart and edits its NBT step lists in place. Each init
 * lays the tree out into nodes, elbow edges and block frames, with start at graph y 0. It then
 * resolves the selection by its index path and builds the inspector widgets. Inspector and click
 * actions change the step lists directly, then rebuild widgets or open the step picker, and the
 * next init lays the changed tree out again. Render maps graph coordinates to the screen with the
 * static pan and zoom, and highlights the step whose path the server reports as running.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.entity.NpcScripts;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** Flowchart view of a script. Boxes connect top-to-bottom with elbow lines; loops draw a back edge; {@code if} forks
 *  into Then/Else branches that merge again. The nodes are laid out from the NBT on every init and mapped back to the
 *  script's own step lists by index path, so editing here is plain add/remove/move on those lists. A side panel on the
 *  right inspects the selected node. */
public class BlueprintScreen extends Screen {

    /**
     * Box width, box height and vertical spacing, all in graph units before zoom is applied.
     */
    private static final int NW = 150, NH = 34, GAP = 20;

    private final Screen parent;
    /**
     * The caller's tag, edited directly: every add, move, copy, remove or type change lands in it
     * with no copy taken here.
     */
    private final CompoundTag script;

    public BlueprintScreen(Screen parent, CompoundTag script) {
        super(Component.translatable("gui.forbiddennpc.blueprint.title"));
        this.parent = parent;
        this.script = script;
        panX = Double.NaN;          // re-centre the view on the next init
    }

    /** {@code kind}: 0 = step box, 1 = start, 2 = end, 3 = "+ add step here" for an empty branch. */
    private record Node(CompoundTag step, ListTag list, int index, String path, float x, float y, int kind) {}
    /**
     * pts is a flat polyline of x,y pairs; most edges have four points (an elbow), the repeat
     * loop-back has five.
     */
    private record Edge(float[] pts, int color, String label) {}
    private record Frame(float x, float y, float w, float h, int color) {}   // a block's body, behind its content
    /**
     * Rebuilt from scratch by layout() on every init, so these are never edited by hand.
     */
    private final List<Node> nodes = new ArrayList<>();
    private final List<Edge> edges = new ArrayList<>();
    private final List<Frame> frames = new ArrayList<>();
    /**
     * Static, so zoom and pan carry over to the next blueprint screen; the constructor resets only
     * panX, which makes init recentre the view but keeps the zoom.
     */
    private static float zoom = 1f;
    /** {@code NaN} until the next {@code init()} centres the view. */
    private static double panX = Double.NaN, panY;
    private boolean panning;
    /**
     * Rebuilt from selPath after each layout, since Node objects from an older layout are
     * discarded.
     */
    @Nullable private Node sel;
    /**
     * Index path such as "2/Then/0", or "start", "end", or a path ending in "+"; it is the stable
     * key for the selection across re-layouts.
     */
    private String selPath;
    private int ticks, left, top, w, h;

    // ---- layout ----

    /** Width a branch occupies: the widest of its boxes, at least one node wide. */
    private float measure(ListTag list) {
        // Width of a list is the widest single step, not the sum: steps stack vertically.
        float w = NW;
        for (int i = 0; i < list.size(); i++) w = Math.max(w, measure(list.getCompound(i)));
        return w;
    }

    private float measure(CompoundTag s) {
        String op = s.getString("Do").toLowerCase(Locale.ROOT);
        // Branches sit side by side, so their widths add: an if with two plain-step branches
        // measures 150 + 150 + 30 = 330.
        if (op.equals("if")) return Math.max(NW, measure(s.getList("Then", 10)) + measure(s.getList("Else", 10)) + 30);
        // A block's body is indented inside its frame; a body of plain steps measures 150 + 28 =
        // 178.
        if (NpcScripts.BLOCKS.contains(op)) return Math.max(NW, measure(s.getList("Steps", 10)) + 28);
        return NW;
    }

    /**
     * Lays one branch out below {@code (x,y)}. Returns {y after, trunkX, trunkFromY}, everything below this column joins there.
     * A branch with no steps gets one "+" node.
     */
    private float[] place(ListTag list, String path, float x, float y, float fromX, float fromY, int color, String label) {
        // fx,fy is where the next incoming edge starts; it begins at the parent's trunk and then
        // follows the bottom of each placed step.
        float fx = fromX, fy = fromY;
        if (list.isEmpty()) {
            // The "+" path is the list path plus "+", so it never equals a step's path and
            // survives re-layout as a selection key.
            nodes.add(new Node(null, list, 0, path + "+", x - NW / 2f, y, 3));
            edge(fx, fy, x, y, color, label);
            return new float[]{y + NH, x, y + NH};
        }
        int c = color;
        String lab = label;
        for (int i = 0; i < list.size(); i++) {
            CompoundTag step = list.getCompound(i);
            String p = path + i;
            String op = step.getString("Do").toLowerCase(Locale.ROOT);
            nodes.add(new Node(step, list, i, p, x - NW / 2f, y, 0));
            // Only the first step of a branch gets the branch's colour and label (✔, ✖, 🎲); later
            // links inside the same list are plain grey.
            edge(fx, fy, x, y, c, lab);
            c = 0xFF6A7385;
            lab = "";
            fx = x;
            fy = y + NH;
            if (op.equals("if")) {
                // store the branch lists back so a missing branch exists and steps can be added to it
                ListTag then = step.getList("Then", 10), els = step.getList("Else", 10);
                step.put("Then", then);
                step.put("Else", els);
                float tw = measure(then), ew = measure(els);
                // Example: two plain branches give total 150 + 150 + 30 = 330, so Then is centred
                // at x - 90 and Else at x + 90, leaving a 30-unit gap between them.
                float total = tw + ew + GAP * 1.5f;
                float tx = x - total / 2 + tw / 2;
                float ex = x + total / 2 - ew / 2;
                float by = y + NH + GAP;
                float[] t = place(then, p + "/Then/", tx, by, x, y + NH, 0xFF55D27F, "✔");
                float[] e = place(els, p + "/Else/", ex, by, x, y + NH, 0xFFFF7A7A, "✖");
                // The merge point is GAP below the lower of the two branch bottoms, so the shorter
                // branch's line simply runs down further.
                float merge = Math.max(t[0], e[0]) + GAP;
                edge(t[1], t[2], x, merge, 0xFF55D27F, "");
                edge(e[1], e[2], x, merge, 0xFFFF7A7A, "");
                fx = x;
                fy = merge;
                // The step after the if starts 6 below the merge point, where its incoming edge
                // begins.
                y = merge + 6;
            } else if (NpcScripts.BLOCKS.contains(op)) {
                ListTag body = step.getList("Steps", 10);
                step.put("Steps", body);    // same as above: make sure the body list exists
                float w = measure(body);
                int col = ScriptScreen.COLOR.getOrDefault(op, 0xFFF0A040);
                float[] b = place(body, p + "/Steps/", x, y + NH + GAP, x, y + NH, col, op.equals("random") ? "🎲" : "");
                // The frame spans from 6 below the block's box to 6 past the body's bottom and is
                // 12 wider than the body on each side.
                frames.add(new Frame(x - w / 2 - 12, y + NH + 6, w + 24, b[0] - (y + NH) + 6, col));
                if (op.equals("repeat")) {
                    float sx = x + w / 2 + 8;   // loop-back edge runs along the right side
                    // Loop-back route: down 6 from the body's trunk, right to sx just outside the
                    // body, up to the block box's mid-height, then left into its right edge.
                    edges.add(new Edge(new float[]{b[1], b[2], b[1], b[2] + 6, sx, b[2] + 6, sx, y + NH / 2f, x + NW / 2f, y + NH / 2f}, col, "↺"));
                }
                fx = x;
                fy = b[0] + 12;
                y = b[0] + 12 + GAP;  // next step's row under the frame
            } else {
                y += NH + GAP;
            }
        }
        // y is one GAP past the last row, so subtracting GAP gives the bottom of the last box; for
        // plain steps that equals fy.
        return new float[]{y - GAP, fx, fy};
    }

    private void edge(float x1, float y1, float x2, float y2, int color, String label) {
        // The horizontal leg sits halfway down, and at least 4 below the source: from y 34 to y 54
        // it runs at y 44, and for an edge going upward it still drops 4 first.
        float my = y1 + Math.max(4f, (y2 - y1) / 2f);
        edges.add(new Edge(new float[]{x1, y1, x1, my, x2, my, x2, y2}, color, label));
    }

    private void layout() {
        nodes.clear();
        edges.clear();
        frames.clear();
        // Start is at graph y 0 and the root steps begin at NH + GAP = 54; its outgoing edge
        // starts at y NH.
        nodes.add(new Node(null, null, 0, "start", -NW / 2f, 0, 1));
        // The root list gets "" as path, so top-level steps have paths "0", "1", and so on.
        float[] end = place(steps(), "", 0, NH + GAP, 0, NH, 0xFF6A7385, "");
        nodes.add(new Node(null, null, 0, "end", -NW / 2f, end[0] + GAP, 2));
        edge(end[1], end[2], 0, end[0] + GAP, 0xFF6A7385, "");
        if (selPath != null) {   // re-resolve the selection against the new layout
            sel = null;
            // If the selected path no longer exists (for example after a list change) sel ends up
            // null.
            for (Node n : nodes) if (n.path.equals(selPath)) sel = n;
        }
    }

    private ListTag steps() {
        // Put before get, so the list returned is the one stored in the script and additions to it
        // persist.
        if (!script.contains("Steps")) script.put("Steps", new ListTag());
        return script.getList("Steps", 10);
    }

    // ---- screen ----

    private static final int SIDE = 190;

    @Override
    protected void init() {
        this.w = width;
        this.h = height;
        this.left = 0;
        this.top = 0;
        // Layout runs before the inspector is built, because the inspector reads sel, which layout
        // has just re-resolved.
        layout();
        if (Double.isNaN(panX)) {   // centre the graph horizontally in the canvas, starting at the top
            panX = (w - SIDE) / 2.0;
            panY = 40;
        }
        // Back returns to the parent screen through onClose.
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.blueprint.back"), b -> onClose()).bounds(6, 6, 90, 16).build());
        // Home resets zoom to 1 and recentres the same way init does when panX is NaN.
        addRenderableWidget(FlatButton.of(Component.literal("⌂"), b -> {
            zoom = 1;
            panX = (w - SIDE) / 2.0;
            panY = 40;
        }).bounds(100, 6, 20, 16).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.blueprint.center"))).build());
        inspector();
    }

    /** Right panel for the selected node: step type, fields and add / move / copy / remove actions. */
    private void inspector() {
        // Inspector widgets sit in the SIDE-wide right column with an 8-unit margin.
        int x = w - SIDE + 8, y = 28, iw = SIDE - 16;
        if (sel == null) return;
        // An empty-branch node only offers adding a step; the list captured here is the branch's
        // list.
        if (sel.kind == 3) {
            ListTag target = sel.list;
            addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.script.add_step"), b ->
                    pick(op -> target.add(ScriptScreen.newStep(op)))).bounds(x, y, iw, 20).style(FlatButton.Style.PRIMARY).build());
            return;
        }
        // Start and end nodes get no widgets; render draws their info text instead.
        if (sel.kind != 0) return;
        CompoundTag step = sel.step;
        String op = step.getString("Do").toLowerCase(Locale.ROOT);
        addRenderableWidget(FlatButton.of(Component.literal(ScriptScreen.ICON.getOrDefault(op, "?") + " ")
                        .append(Component.translatable("gui.forbiddennpc.step." + op)).append(" ▾"), b -> pick(o -> {
            // Changing the type keeps every existing key and only fills in defaults that the new
            // type's fresh step has and this step lacks.
            step.putString("Do", o);
            CompoundTag fresh = ScriptScreen.newStep(o);
            for (String k : fresh.getAllKeys()) if (!step.contains(k)) step.put(k, fresh.get(k));
        })).bounds(x, y, iw, 20).style(FlatButton.Style.PRIMARY).build());
        y += 26;
        // The step's field widgets are added below the header; y advances to just below the last
        // of them.
        y = StepFields.build(this::addRenderableWidget, font, step, x, y, iw, this::rebuildWidgets, () -> {});
        y += 6;
        ListTag list = sel.list;
        int i = sel.index;
        int b2 = (iw - 4) / 2;
        // Inserts after the current step in the same list; the new step's position comes from the
        // captured index i.
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.blueprint.add_after"), b -> pick(o ->
                list.add(i + 1, ScriptScreen.newStep(o)))).bounds(x, y, iw, 18).build());
        y += 21;
        // Move buttons are disabled at the list ends; swap itself also ignores an out-of-range
        // target.
        addRenderableWidget(FlatButton.of(Component.literal("▲"), b -> swap(list, i, -1)).bounds(x, y, 30, 18).build())
                .active = i > 0;
        addRenderableWidget(FlatButton.of(Component.literal("▼"), b -> swap(list, i, 1)).bounds(x + 33, y, 30, 18).build())
                .active = i < list.size() - 1;
        // The copy goes right after the original, and rebuildWidgets lays the graph out again so
        // it appears immediately.
        addRenderableWidget(FlatButton.of(Component.literal("⧉"), b -> { list.add(i + 1, step.copy()); rebuildWidgets(); })
                .bounds(x + 66, y, 30, 18).tooltip(Tooltip.create(Component.translatable("gui.forbiddennpc.script.copy_step"))).build());
        // The selection is cleared, since its path would now name the step that slid into this
        // index.
        addRenderableWidget(FlatButton.of(Component.literal("✖"), b -> { list.remove(i); sel = null; selPath = null; rebuildWidgets(); })
                .bounds(x + iw - 30, y, 30, 18).style(FlatButton.Style.DANGER).build());
    }

    private void swap(ListTag list, int i, int d) {
        int j = i + d;
        if (j < 0 || j >= list.size()) return;
        Tag t = list.get(i);
        list.set(i, list.get(j));
        list.set(j, t);
        // Only the last path segment is replaced, so the selection follows the moved step:
        // "0/Then/1" moved up becomes "0/Then/0", and a top-level "3" becomes "2" because
        // lastIndexOf returns -1.
        if (selPath != null) selPath = selPath.substring(0, selPath.lastIndexOf('/') + 1) + j;
        rebuildWidgets();
    }

    private void pick(Consumer<String> onPick) {
        // Step choice happens on a separate screen that is given this one and the callback to
        // apply.
        minecraft.setScreen(new StepPickScreen(this, onPick));
    }

    @Override
    public void tick() {
        // ticks starts at 0, so the first request goes out on the first tick and then one every 40
        // ticks.
        if (ticks++ % 40 == 0) {   // keep asking the server to send live script debug info
            CompoundTag req = new CompoundTag();
            req.putBoolean("WatchScripts", true);
            ClientNpcState.send(req);
        }
    }

    /** The executing step's hierarchical path while this script is the running one, else null (idle / other script). */
    @Nullable
    private String livePath() {
        CompoundTag d = ClientNpcState.scriptDebug;
        // Debug data older than 1500 ms counts as idle, so the highlight fades once updates stop
        // arriving.
        if (System.currentTimeMillis() - ClientNpcState.scriptDebugAt > 1500) return null;
        NpcEntity e = ClientNpcState.selected();
        // The debug data must belong to the NPC currently selected on the client, matched by
        // entity id.
        if (e == null || d.getInt("Npc") != e.getId()) return null;
        ListTag runs = d.getList("Runs", 10);
        // Runs are matched to this script by Name; the returned Path is compared to node paths, so
        // it only highlights when it uses the same index-path form.
        for (int i = 0; i < runs.size(); i++)
            if (runs.getCompound(i).getString("Name").equals(script.getString("Name")))
                return runs.getCompound(i).getString("Path");
        return null;
    }

    // ---- pan / zoom ---- (screen to graph coordinates, the inverse of the render transform)

    private double wx(double sx) {
        // Inverse of translate-then-scale: with panX 100 and zoom 2, screen x 300 maps to graph x
        // 100.
        return (sx - panX) / zoom;
    }

    private double wy(double sy) {
        return (sy - panY) / zoom;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Widgets get the click first, so a sidebar button never selects a node behind it.
        if (super.mouseClicked(mx, my, button)) return true;
        if (mx >= w - SIDE) return false;   // sidebar space, not a node behind it
        double gx = wx(mx), gy = wy(my);
        for (Node n : nodes) {
            // Hit test uses the full NW × NH box for every kind, including the smaller end and "+"
            // drawings.
            if (gx >= n.x && gx <= n.x + NW && gy >= n.y && gy <= n.y + NH) {
                sel = n;
                selPath = n.path;
                // A left click on a "+" node opens the picker straight away; other buttons just
                // select it.
                if (n.kind == 3 && button == 0) {
                    ListTag target = n.list;
                    pick(o -> target.add(ScriptScreen.newStep(o)));
                    return true;
                }
                rebuildWidgets();
                return true;
            }
        }
        // A click on empty canvas starts a drag that pans until the button is released.
        panning = true;
        return true;
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        if (panning) {
            // Drag deltas are in screen pixels and pan is in screen space, so no zoom correction
            // is needed.
            panX += dx;
            panY += dy;
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        // Panning ends on any release, before the widgets get the event.
        panning = false;
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        if (mx >= w - SIDE) return super.mouseScrolled(mx, my, scrollX, scrollY);
        double gx = wx(mx), gy = wy(my);
        // Each wheel notch scales by 1.12 within 0.3 to 2.5; pan is then set so the graph point
        // under the cursor stays put: zoom 1, panX 100, mx 300 gives gx 200 and, at 1.12, panX 300
        // - 224 = 76.
        zoom = Mth.clamp(zoom * (scrollY > 0 ? 1.12f : 1f / 1.12f), 0.3f, 2.5f);
        panX = mx - gx * zoom;
        panY = my - gy * zoom;
        return true;
    }

    // ---- render ----

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, w, h, 0xF0101318);
        float step = 24 * zoom;
        if (step > 6) {   // dot grid only when it stays readable
            // The modulo offset makes the dots move with the pan while only covering the visible
            // canvas.
            float ox = (float) (panX % step), oy = (float) (panY % step);
            for (float x = ox; x < w - SIDE; x += step)
                for (float y = oy; y < h; y += step)
                    g.fill((int) x, (int) y, (int) x + 1, (int) y + 1, 0x30ffffff);
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The live path is read once per frame and used both for the node halo and the variable
        // watch.
        renderBackground(g, mouseX, mouseY, partialTick);
        String live = livePath();
        // Clip the pannable graph to the canvas so nothing is drawn over the sidebar.
        g.enableScissor(0, 0, w - SIDE, h);
        g.pose().pushPose();
        g.pose().translate(panX, panY, 0);
        g.pose().scale(zoom, zoom, 1f);
        for (Frame f : frames) {    // under everything: a soft themed boundary around each block's body
            Panel.round(g, (int) f.x, (int) f.y, (int) f.w, (int) f.h, 0x18ffffff, (f.color & 0xffffff) | 0x60000000);
        }
        for (Edge e : edges) {
            float[] pts = e.pts;
            // Each consecutive pair of points is one axis-aligned segment.
            for (int i = 0; i + 3 < pts.length; i += 2) line(g, pts[i], pts[i + 1], pts[i + 2], pts[i + 3], e.color);
            float ax = pts[pts.length - 2], ay = pts[pts.length - 1];
            // The arrowhead is drawn only when the final segment heads downward, so the loop-back
            // edge, which ends horizontally, gets none.
            boolean down = pts[pts.length - 1] > pts[pts.length - 3];
            if (down) {
                g.fill((int) ax - 3, (int) ay - 4, (int) ax + 4, (int) ay - 3, e.color);
                g.fill((int) ax - 2, (int) ay - 3, (int) ax + 3, (int) ay - 2, e.color);
                g.fill((int) ax - 1, (int) ay - 2, (int) ax + 2, (int) ay - 1, e.color);
            }
            // The label sits at the first elbow corner, just right of the vertical leg.
            if (!e.label.isEmpty()) g.drawString(font, e.label, (int) pts[2] + 3, (int) pts[3] - 4, e.color, false);
        }
        // Nodes are drawn last, so boxes cover any edge line passing under them.
        for (Node n : nodes) drawNode(g, n, n == sel, live != null && n.path.equals(live));
        g.pose().popPose();
        g.disableScissor();
        // inspector panel (over the clip)
        g.fill(w - SIDE, 0, w, h, 0xFF1B1F27);
        // A one-pixel divider marks the boundary between the canvas and the sidebar.
        g.fill(w - SIDE, 0, w - SIDE + 1, h, Panel.LINE);
        // The title starts at x 128, right of the two buttons that end at x 120.
        g.drawString(font, Component.literal("🧩 ").append(title), 128, 10, Panel.TITLE, false);
        g.drawString(font, Component.translatable("gui.forbiddennpc.blueprint.hint"), 8, h - 14, Panel.DISABLED, false);
        if (sel == null) g.drawWordWrap(font, Component.translatable("gui.forbiddennpc.blueprint.pick"), w - SIDE + 8, 30, SIDE - 16, Panel.MUTED);
        else if (sel.kind == 1 || sel.kind == 2)
            g.drawWordWrap(font, Component.translatable("gui.forbiddennpc.blueprint." + (sel.kind == 1 ? "start_info" : "end_info")), w - SIDE + 8, 30, SIDE - 16, Panel.MUTED);
        // Live variable watch, bottom of the sidebar, while the script runs or shortly after.
        if (live != null || System.currentTimeMillis() - ClientNpcState.scriptDebugAt < 1500) {
            CompoundTag vars = ClientNpcState.scriptDebug.getCompound("Vars");
            int wy = h - 16 - Math.min(8, vars.size()) * 10;
            g.drawString(font, Component.translatable(live != null ? "gui.forbiddennpc.script.live_on"
                    : "gui.forbiddennpc.script.live_off"), w - SIDE + 8, wy - 12, live != null ? 0xff3fb97f : 0xff888888, false);
            int shown = 0;
            // Keys are sorted alphabetically so the shown order stays stable between frames.
            for (String k : new TreeSet<>(vars.getAllKeys())) {
                if (shown++ >= 8) break;
                g.drawString(font, font.plainSubstrByWidth(k + " = " + vars.getString(k), SIDE - 16), w - SIDE + 8, wy, 0xFF9CDCFE, false);
                wy += 10;
            }
        }
        // Widgets are rendered by hand at the end, so they sit above the sidebar fill.
        for (Renderable r : renderables) r.render(g, mouseX, mouseY, partialTick);
    }

    /** Axis-aligned segment via fill (the elbow lines are always vertical/horizontal, no diagonal drawing needed). */
    private void line(GuiGraphics g, float x1, float y1, float x2, float y2, int color) {
        // Coordinates are truncated to ints and the extra 1 makes the end pixel inclusive, giving
        // a one-pixel-thick line.
        int x1i = (int) Math.min(x1, x2), x2i = (int) Math.max(x1, x2);
        int y1i = (int) Math.min(y1, y2), y2i = (int) Math.max(y1, y2);
        if (x1i == x2i) g.fill(x1i, y1i, x1i + 1, y2i + 1, color);
        else g.fill(x1i, y1i, x2i + 1, y1i + 1, color);
    }

    private void drawNode(GuiGraphics g, Node n, boolean picked, boolean running) {
        int x = (int) n.x, y = (int) n.y;
        switch (n.kind) {
            case 1 -> {   // event start
                // The start box shows the trigger, defaulting to click when On is empty, with Arg
                // and an optional "? Cond" beneath.
                String on = script.getString("On").isEmpty() ? "click" : script.getString("On").toLowerCase(Locale.ROOT);
                Panel.round(g, x, y, NW, NH, picked ? 0xFF4A3A10 : 0xFF33280C, 0xFFE8C66A);
                g.drawString(font, Component.literal("⚡ ").append(Component.translatable("gui.forbiddennpc.script.on." + on)), x + 8, y + 7, 0xFFFFE8A0, false);
                String sub = script.getString("Arg") + (script.getString("Cond").isEmpty() ? "" : " ? " + script.getString("Cond"));
                g.drawString(font, font.plainSubstrByWidth(sub, NW - 14), x + 8, y + 19, 0xFFB0A070, false);
            }
            case 2 -> {   // end marker
                // The end marker is a 75-wide pill starting 37 in, roughly centred in the NW-wide
                // slot.
                Panel.round(g, x + 37, y, 75, 20, 0xFF222630, 0xFF6A7385);
                g.drawCenteredString(font, Component.translatable("gui.forbiddennpc.blueprint.end"), x + NW / 2, y + 6, Panel.MUTED);
            }
            case 3 -> {   // empty-branch "+" node
                // The "+" pill is 110 wide, offset NW/2 - 55 = 20 from the node's left edge.
                Panel.round(g, x + NW / 2 - 55, y + 6, 110, 22, picked ? 0x30ffffff : 0x10ffffff, 0x60ffffff);
                g.drawCenteredString(font, "+", x + NW / 2, y + 17 - 4, 0xA0FFFFFF);
            }
            default -> {  // regular step
                String op = n.step.getString("Do").toLowerCase(Locale.ROOT);
                int col = ScriptScreen.COLOR.getOrDefault(op, Panel.MUTED);
                if (running) {   // live-execution halo around the step the NPC is on right now
                    // Alpha swings between 32 and 160 with a period of about 942 ms and is shifted
                    // into the top byte over a green tint.
                    g.fill(x - 3, y - 3, x + NW + 3, y + NH + 3, (int) (96 + 64 * Math.sin(System.currentTimeMillis() / 150.0)) << 24 | 0x3fb97f);
                }
                Panel.round(g, x, y, NW, NH, picked ? 0xFF323A4C : 0xFF252A35, picked ? -1 : running ? 0xFF3FB97F : 0xFF3A4150);
                g.fill(x + 1, y + 1, x + 4, y + NH - 1, col);
                g.drawString(font, Component.literal(ScriptScreen.ICON.getOrDefault(op, "?") + " ").append(Component.translatable("gui.forbiddennpc.step." + op)), x + 8, y + 6, col, false);
                String summary = StepFields.summary(n.step);
                // Steps carrying an Npc key get that value in brackets in front of their summary.
                if (n.step.contains("Npc")) summary = "[" + n.step.getString("Npc") + "] " + summary;
                g.drawString(font, font.plainSubstrByWidth(summary, NW - 14), x + 8, y + 19, Panel.TEXT, false);
            }
        }
    }

    @Override
    public void onClose() {
        // No save happens here: edits already live in the script tag the parent passed in.
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Not pausing keeps the game running while the editor is open, so live debug data can keep
        // arriving.
        return false;
    }
}
