/*
 * Edits one waypoint of the selected NPC's path through three tabs (point settings, keyframe pose,
 * position), with a preview entity drawn on the right. The constructor copies the waypoint's
 * fields into local state and snapshots them as a tag. init rebuilds the widgets for the current
 * tab, and widget callbacks only change that local state. save turns the state back into a tag and
 * sends it under "Point", with an undo step, only when it differs from the snapshot; it runs on
 * close, on switching points and before picking a face target. Position edits are sent at once as
 * "MovePoint" instead.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.client.ErrandEdit;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.path.NpcPose;
import com.veltalio.forbiddennpc.path.Waypoint;
import com.veltalio.forbiddennpc.registry.ModEntities;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

/** 点详细：左侧选项卡（点/姿势/位置），右侧预览恒显 */
public class PointScreen extends Screen {
    /**
     * Panel size in pixels; init centres it by halving the leftover space, e.g. a 480-wide screen
     * gives left = (480 - 384) / 2 = 48.
     */
    private static final int W = 384;
    private static final int H = 252;

    /**
     * Zero-based position in ClientNpcState.path(); the title shows index + 1.
     */
    private final int index;
    /**
     * 0 = point, 1 = keyframe, anything else = position; it picks both the init method and the
     * hints drawn in render.
     */
    private int tab;
    private int left;
    private int top;
    /**
     * Origin of the content column, 80 px right of the panel's left edge and 24 px below its top;
     * cw is that column's width.
     */
    private int cx;
    private int cy;
    private final int cw = 200;
    /**
     * Gates both editing the action field and writing "Action" into the saved tag; it needs a
     * player with a singleplayer server or permission level 2.
     */
    private boolean canScript;
    /**
     * Set once RemovePoint has been sent, so save does not write back a deleted point.
     */
    private boolean removed;

    // 页：点 — 停/朝向/动作/路径动画/移速/转脸目标
    private float wait;
    private boolean hasLook;
    private float yaw;
    private String action;
    private String anim;
    private float speedMul;
    private boolean errand;

    // 页：位置 — 精确坐标微调
    private Vec3 pos;
    /**
     * Ensures the moves made in one screen share a single undo entry.
     */
    private boolean movedOnce;

    // 页：关键帧 — 锁姿定格 <PoseEditor>（取自点姿，无则拿当前动画姿作底稿）
    private CompoundTag initial;
    private boolean hasKey;
    private NpcPose key;
    /**
     * Client-side entity used only for the right-hand preview; it is created once and survives
     * widget rebuilds.
     */
    private NpcEntity dummy;
    private boolean keyBlend;
    @Nullable private BlockPos face; // 到点时转向的方块坐标
    /**
     * The face position itself is not in the saved tag, so clearing it is sent as this flag.
     */
    private boolean clearFace;

    public PointScreen(int index, int tab) {
        super(Component.translatable("gui.forbiddennpc.point.title", index + 1));
        this.index = index;
        this.tab = tab;
        var path = ClientNpcState.path();
        // An index past the end yields a default waypoint at the origin just to fill the fields;
        // init closes the screen in that case.
        Waypoint w = index < path.size() ? path.get(index) : new Waypoint(Vec3.ZERO);
        this.wait = w.waitTicks / 20f;
        this.hasLook = w.hasLook();
        // Without a look direction the yaw starts at 0 rather than the stored value.
        this.yaw = hasLook ? w.lookYaw : 0;
        this.action = w.action;
        this.anim = w.anim;
        this.speedMul = w.speed;
        this.pos = w.pos;
        Minecraft mc = Minecraft.getInstance();
        this.canScript = mc.player != null
                && (mc.hasSingleplayerServer() || mc.player.hasPermissions(2));
        this.errand = ErrandEdit.active();
        // Errand editing turns scripting off regardless of permissions.
        this.canScript = canScript && !errand;
        this.hasKey = w.key != null;
        this.keyBlend = w.keyBlend;
        this.face = w.face;
        NpcEntity basis = ClientNpcState.selected();
        // Starting keyframe: the waypoint's own key, else the pose the selected NPC's path gives
        // at this index over its base pose, else a blank pose. It is filled even when hasKey is
        // false, so switching the keyframe on starts from that pose.
        this.key = w.key != null ? w.key.copy()
                : basis != null ? basis.getPath().poseAt(index, basis.getBasePose()).copy()
                : new NpcPose();
        // Snapshot taken after every field is set, so a screen closed without edits sends nothing.
        this.initial = buildTag();
    }

    @Override
    protected void init() {
        // The point may have been removed since this screen was built, for example before a
        // rebuild; the screen closes instead of editing a missing index.
        if (index >= ClientNpcState.path().size()) {
            minecraft.setScreen(null);
            return;
        }
        left = (width - W) / 2;
        top = (height - H) / 2;
        cx = left + 80;
        cy = top + 24;
        NpcEntity sel = ClientNpcState.selected();
        // Only created when no dummy exists yet, so tab switches keep the same preview entity; it
        // stays null without a level.
        if (dummy == null && minecraft.level != null) {
            dummy = ModEntities.NPC.get().create(minecraft.level);
        }
        if (dummy != null && sel != null) {
            dummy.setSkin(sel.getSkin());
            dummy.setSlim(sel.isSlim());
            // 右侧预览：有关键帧用关键帧姿，否则用基底姿
            dummy.setPreviewPose(hasKey ? key : sel.getBasePose());
        }

        // 选项卡竖排
        String[] names = {"point", "keyframe", "position"};
        // Tab buttons keep their slot at cy + i * 24 even when the keyframe tab is skipped, so a
        // gap is left in its place.
        for (int i = 0; i < names.length; i++) {
            final int t = i;
            if (i == 1 && ErrandEdit.active()) continue; // 跑单编辑时无关键帧页
            FlatButton tb = addRenderableWidget(FlatButton.of(
                            Component.translatable("gui.forbiddennpc.tab." + names[i]),
                            b -> { tab = t; rebuildWidgets(); })
                    .bounds(left + 6, cy + i * 24, 68, 20).build());
            tb.style(FlatButton.Style.TAB).setSelected(i == tab);
        }
        // removed is set before onClose so the save it triggers is skipped for the deleted point.
        addRenderableWidget(FlatButton.of(
                        Component.translatable("gui.forbiddennpc.point.remove").withStyle(net.minecraft.ChatFormatting.RED),
                        b -> {
                            CompoundTag tag = new CompoundTag();
                            tag.putInt("RemovePoint", index);
                            ClientNpcState.send(tag);
                            removed = true; // 已删则不再回写补存
                            onClose();
                        })
                .bounds(left + 6, top + H - 50, 68, 20).build());
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.close"), b -> onClose())
                .bounds(left + 6, top + H - 26, 68, 20).build());

        // floorMod wraps around the path: with 5 points, "<" on index 0 gives floorMod(-1, 5) = 4
        // and ">" on index 4 gives 0.
        int total = ClientNpcState.path().size();
        addRenderableWidget(FlatButton.of(Component.literal("<"),
                        b -> go(Math.floorMod(index - 1, total)))
                .bounds(left + 6, top + H - 74, 33, 20)
                .tooltip(net.minecraft.client.gui.components.Tooltip.create(
                        Component.translatable("gui.forbiddennpc.point.prev"))).build());
        addRenderableWidget(FlatButton.of(Component.literal(">"),
                        b -> go(Math.floorMod(index + 1, total)))
                .bounds(left + 41, top + H - 74, 33, 20)
                .tooltip(net.minecraft.client.gui.components.Tooltip.create(
                        Component.translatable("gui.forbiddennpc.point.next"))).build());

        // Any tab value other than 0 or 1 shows the position page.
        if (tab == 0) initPoint();
        else if (tab == 1) initKey();
        else initPosition();
    }

    /** 保存后切换到指定点，沿用当前选项卡 */
    private void go(int target) {
        // Saves this point before opening the next one, keeping the same tab.
        save();
        minecraft.setScreen(new PointScreen(target, tab));
    }

    // =============== 位置页：微调 ===============
    private void initPosition() {
        // Each axis row has a 30 px pair on each side; the gap between cx + 62 and cx + 138 holds
        // the value text drawn in render.
        for (int i = 0; i < 3; i++) {
            final int axis = i;
            int y = cy + 10 + i * 24;
            addRenderableWidget(FlatButton.of(Component.literal("-1"), b -> nudge(axis, -1))
                    .bounds(cx, y, 30, 20).build());
            addRenderableWidget(FlatButton.of(Component.literal("-0.1"), b -> nudge(axis, -0.1))
                    .bounds(cx + 32, y, 30, 20).build());
            addRenderableWidget(FlatButton.of(Component.literal("+0.1"), b -> nudge(axis, 0.1))
                    .bounds(cx + 138, y, 30, 20).build());
            addRenderableWidget(FlatButton.of(Component.literal("+1"), b -> nudge(axis, 1))
                    .bounds(cx + 170, y, 30, 20).build());
        }
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.point.move_here"),
                b -> moveTo(minecraft.player.position())).bounds(cx, cy + 88, cw, 20).build());
        // Snaps x and z to the block centre and keeps y, e.g. x = -3.7 gives floor(-3.7) + 0.5 =
        // -3.5.
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.point.center"),
                b -> moveTo(new Vec3(Math.floor(pos.x) + 0.5, pos.y, Math.floor(pos.z) + 0.5)))
                .bounds(cx, cy + 112, cw, 20).build());
    }

    private void nudge(int axis, double amount) {
        double x = pos.x + (axis == 0 ? amount : 0);
        double y = pos.y + (axis == 1 ? amount : 0);
        double z = pos.z + (axis == 2 ? amount : 0);
        // Rounds each coordinate to two decimals so repeated 0.1 steps stay exact in the display,
        // e.g. 1.2 + 0.1 becomes 1.3.
        moveTo(new Vec3(Math.round(x * 100) / 100.0, Math.round(y * 100) / 100.0, Math.round(z * 100) / 100.0));
    }

    private void moveTo(Vec3 target) {
        // pos is updated locally so the position tab shows the new value; buildTag carries no
        // position, so every move is sent here rather than by save.
        pos = target;
        CompoundTag mv = new CompoundTag();
        mv.putInt("I", index);
        mv.putDouble("X", target.x);
        mv.putDouble("Y", target.y);
        mv.putDouble("Z", target.z);
        CompoundTag p = new CompoundTag();
        p.put("MovePoint", mv);
        // 本屏只压一次撤回，移动仍逐次下发
        if (!movedOnce) ClientNpcState.pushUndo();
        movedOnce = true;
        ClientNpcState.send(p);
    }

    // =============== 点页：停留/朝向/动作/移速/动画/转脸 ===============
    private void initPoint() {
        // Wait slider from 0 to 60 seconds in 0.5 s steps.
        addRenderableWidget(new ValueSlider(cx, cy + 10, cw, 0, 60, 0.5, wait,
                v -> Component.translatable("gui.forbiddennpc.wait", String.format(Locale.ROOT, "%.1f", v)),
                v -> wait = (float) v));
        int b = (cw - 2) / 2;
        FlatCycle<Boolean> look = addRenderableWidget(FlatCycle.onOffBuilder(hasLook)
                .create(cx, cy + 44, b, 20, Component.translatable("gui.forbiddennpc.look"),
                        (w, v) -> hasLook = v));
        // Dragging the yaw slider also switches the look toggle on.
        ValueSlider yawSlider = addRenderableWidget(new ValueSlider(cx + b + 2, cy + 44, b,
                -180, 180, 5, yaw,
                v -> Component.translatable("gui.forbiddennpc.yaw", (int) v),
                v -> { yaw = (float) v; hasLook = true; look.setValue(true); }));
        addRenderableWidget(FlatButton.of(Component.translatable("gui.forbiddennpc.look_me"), btn -> {
            // wrapDegrees brings the player's unbounded yaw into -180..180 so it fits the slider.
            yaw = net.minecraft.util.Mth.wrapDegrees(minecraft.player.getYRot());
            yawSlider.set(yaw);
            hasLook = true;
            look.setValue(true);
        }).bounds(cx, cy + 68, cw, 20).build());
        FlatEdit actionEdit = addRenderableWidget(new FlatEdit(font, cx, cy + 108, cw, 18,
                Component.translatable("gui.forbiddennpc.action")));
        actionEdit.setMaxLength(512);
        actionEdit.setValue(action);
        // Without scripting rights the field is read-only; during errand editing it is hidden, and
        // its value is kept either way.
        actionEdit.setEditable(canScript);
        actionEdit.visible = !errand; // 跑单时保留不改
        actionEdit.setResponder(v -> action = v);
        // Speed multiplier from 0.25 to 3.0, shown as a percentage, e.g. 1.5 shows as 150.
        ValueSlider speedSlider = addRenderableWidget(new ValueSlider(cx, cy + 140, cw, 0.25, 3.0, 0.05, speedMul,
                v -> Component.translatable("gui.forbiddennpc.point.speed", Math.round(v * 100)),
                v -> speedMul = (float) v));
        speedSlider.setTooltip(net.minecraft.client.gui.components.Tooltip.create(
                Component.translatable("gui.forbiddennpc.point.speed_hint")));
        // 路径动画：离开本点时使用的动画
        addRenderableWidget(Widgets.animPicker(cx, cy + 164, cw, anim,
                Component.translatable("gui.forbiddennpc.point_anim"), v -> anim = v));
        // 转脸目标：关屏并切换到链接工具选取方块
        addRenderableWidget(FlatButton.of(face == null
                        ? Component.translatable("gui.forbiddennpc.point.face_pick")
                        : Component.translatable("gui.forbiddennpc.point.face_set",
                        face.getX(), face.getY(), face.getZ()), btn -> {
                    save();                       // 先存本页，再切换到链接工具
                    ClientNpcState.tool = ClientNpcState.Tool.LINK;
                    // Records which point the link tool is picking a face block for.
                    ClientNpcState.linkIndex = index;
                    minecraft.setScreen(null);
                }).bounds(cx, cy + 190, cw - 24, 20)
                .style(FlatButton.Style.PRIMARY)
                .item(Wand.icon())
                .tooltip(net.minecraft.client.gui.components.Tooltip.create(
                        Component.translatable("gui.forbiddennpc.point.face_hint"))).build());
        // Sets clearFace so the next save sends ClearFace, and rebuilds so the pick button loses
        // its coordinates.
        FlatButton clr = addRenderableWidget(FlatButton.of(Component.literal("✕"), btn -> {
                    face = null;
                    clearFace = true;
                    rebuildWidgets();
                }).bounds(cx + cw - 22, cy + 190, 22, 20).build());
        // Disabled while no face target is set.
        clr.active = face != null;
    }

    // =============== 关键帧页：锁姿定格（<PoseEditor> 共享件） ===============
    private void initKey() {
        int b = (cw - 2) / 2;
        // Toggling the keyframe rebuilds the page to show or hide the pose editor.
        addRenderableWidget(FlatCycle.onOffBuilder(hasKey)
                .create(cx, cy, b, 20, Component.translatable("gui.forbiddennpc.keyframe"),
                        (w, v) -> { hasKey = v; rebuildWidgets(); }));
        FlatCycle<Boolean> blendBtn = addRenderableWidget(FlatCycle.onOffBuilder(keyBlend)
                .create(cx + b + 2, cy, b, 20, Component.translatable("gui.forbiddennpc.point.key_blend"),
                        (w, v) -> keyBlend = v));
        blendBtn.setTooltip(net.minecraft.client.gui.components.Tooltip.create(
                Component.translatable("gui.forbiddennpc.point.key_blend_hint")));
        // With the keyframe off only the two toggles are shown; render draws a hint below them
        // instead.
        if (!hasKey) return;
        // The editor changes key in place and refreshes the preview on each change; nothing is
        // sent until save.
        new PoseEditor(key, () -> { if (dummy != null) dummy.setPreviewPose(key); })
                .build(cx, cy + 24, cw, this::addRenderableWidget);
    }

    /**
     * Position and face target are not included: moves go through MovePoint and the face is set by
     * the link tool. "Action" is only present when scripting is allowed, and "Key" only when a
     * keyframe is on.
     */
    private CompoundTag buildTag() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("I", index);
        // Seconds back to ticks, e.g. 2.5 s becomes 50.
        tag.putInt("Wait", Math.round(wait * 20));
        tag.putBoolean("HasLook", hasLook);
        tag.putFloat("Look", yaw);
        if (canScript) tag.putString("Action", action);
        tag.putString("Anim", anim);
        tag.putFloat("Speed", speedMul);
        tag.putBoolean("HasKey", hasKey);
        if (hasKey) tag.put("Key", key.save());
        tag.putBoolean("KeyBlend", keyBlend);
        if (clearFace) tag.putBoolean("ClearFace", true);
        return tag;
    }

    private void save() {
        // A removed point is never written back.
        if (removed) return;
        CompoundTag tag = buildTag();
        if (tag.equals(initial)) return; // 无改动则不上报
        // Becomes the new baseline, so a later save with no further change sends nothing.
        initial = tag;
        CompoundTag p = new CompoundTag();
        p.put("Point", tag);
        ClientNpcState.pushUndo(); // 每次保存一笔撤回
        ClientNpcState.send(p);
    }

    @Override
    public void onClose() {
        // Saves pending point edits before the screen closes.
        save();
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        super.renderBackground(g, mx, my, pt);
        Panel.frame(g, left, top, W, H);
        g.fill(left + 77, top + 20, left + 78, top + H - 6, Panel.BORDER_DARK); // 左栏分隔线
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        super.render(g, mx, my, pt);
        g.drawString(font, title, left + 8, top + 7, Panel.TITLE);
        // Hints depend on the tab; the keyframe tab with a key on draws nothing extra because the
        // pose editor fills it.
        if (tab == 0) {
            g.drawString(font, Component.translatable("gui.forbiddennpc.wait_hint"), cx, cy, Panel.MUTED);
            g.drawString(font, Component.translatable("gui.forbiddennpc.look_hint"), cx, cy + 34, Panel.MUTED);
            if (errand) {
                // 跑单/日程编辑时显示说明文字
                String lockHint = com.veltalio.forbiddennpc.client.ErrandEdit.sched()
                        ? "gui.forbiddennpc.point.sched_hint" : "gui.forbiddennpc.point.errand_hint";
                g.drawWordWrap(font, Component.translatable(lockHint), cx, cy + 94, cw, Panel.MUTED);
            } else {
                g.drawString(font, Component.translatable(canScript
                                ? "gui.forbiddennpc.action" : "gui.forbiddennpc.action_locked"),
                        cx, cy + 98, canScript ? Panel.MUTED : 0xFFFF5555);
            }
        } else if (tab == 1 && !hasKey) {
            g.drawWordWrap(font, Component.translatable("gui.forbiddennpc.keyframe_hint"),
                    cx, cy + 30, cw, Panel.MUTED);
        } else if (tab == 2) {
            g.drawString(font, Component.translatable("gui.forbiddennpc.point.pos_hint"), cx, cy, Panel.MUTED);
            String[] axes = {"X", "Y", "Z"};
            double[] vals = {pos.x, pos.y, pos.z};
            for (int i = 0; i < 3; i++) {
                g.drawCenteredString(font, axes[i] + ": " + String.format(Locale.ROOT, "%.2f", vals[i]),
                        cx + cw / 2, cy + 16 + i * 24, Panel.TEXT);
            }
        }
        // The preview is drawn on every tab; dummy may be null when no level was available.
        Panel.preview(g, left + W - 92, top + 20, 86, 226, dummy, mx, my);
    }

}
