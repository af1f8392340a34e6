/*
 * Builds widgets that edit an NpcPose in place: a grid of body-part buttons, three rotation
 * sliders for the selected part, a preset cycle, a reset button, arm and leg swing sliders and a
 * crouch toggle. Each change writes straight into the pose and then runs onChange. Choosing a part
 * loads its three rotations into the sliders. build must run before selectPart or applyPreset,
 * because it creates the sliders those methods set. The last chosen part is kept in a static field
 * shared by all editors.
 */
package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.entity.NpcPart;
import com.veltalio.forbiddennpc.path.NpcPose;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** 姿态编辑器：部位选择 + XYZ 旋转 + 手臂/腿摆幅 + 预设姿态 + 下蹲。 */
public class PoseEditor {
    /**
     * Last row starts at top + 154 and is 20 tall, ending at 174, within this height.
     */
    public static final int HEIGHT = 176; // 编辑区占高（调用方自排位置）

    /** 上次选中的部位，新建编辑器时沿用。 */
    private static NpcPart lastPart = NpcPart.RIGHT_ARM;

    private final NpcPose pose;
    private final Runnable onChange;
    /**
     * Filled in NpcPart.values() order, so list index equals part ordinal; selectPart relies on
     * this.
     */
    private final List<Button> partButtons = new ArrayList<>();
    private ValueSlider sx;
    private ValueSlider sy;
    private ValueSlider sz;
    private ValueSlider arms;
    private ValueSlider legs;
    private FlatCycle<Boolean> crouch;
    private NpcPart part = lastPart;

    /** @param pose      受编辑的姿态
     *  @param onChange  任一量变即回调（调用方用作上报/刷预览） */
    public PoseEditor(NpcPose pose, Runnable onChange) {
        this.pose = pose;
        this.onChange = onChange;
    }

    public NpcPose pose() {
        return pose;
    }

    /** 自 (left,top) 起铺全编辑区；add 接收全部控件。 */
    public void build(int left, int top, int w, Consumer<AbstractWidget> add) {
        partButtons.clear();
        // Three columns with 2 px gaps, e.g. w = 200 gives bw = 65, with rows 22 px apart.
        int bw = (w - 4) / 3;
        int i = 0;
        for (NpcPart part : NpcPart.values()) {
            FlatButton b = FlatButton.of(
                            Component.translatable("gui.forbiddennpc.part." + part.id()),
                            btn -> selectPart(part))
                    .bounds(left + (i % 3) * (bw + 2), top + (i / 3) * 22, bw, 20).build();
            partButtons.add(b);
            add.accept(b);
            i++;
        }
        // Sliders start at 0; the selectPart call at the end of build loads the real values.
        sx = new ValueSlider(left, top + 44, w, -180, 180, 1, 0,
                v -> Component.translatable("gui.forbiddennpc.axis.x", (int) v), v -> setAxis(0, v));
        sy = new ValueSlider(left, top + 66, w, -180, 180, 1, 0,
                v -> Component.translatable("gui.forbiddennpc.axis.y", (int) v), v -> setAxis(1, v));
        sz = new ValueSlider(left, top + 88, w, -180, 180, 1, 0,
                v -> Component.translatable("gui.forbiddennpc.axis.z", (int) v), v -> setAxis(2, v));
        add.accept(sx);
        add.accept(sy);
        add.accept(sz);

        int b = (w - 2) / 2;
        // The cycle always starts on the first preset rather than the current pose, and a preset
        // is applied only when the value changes.
        add.accept(FlatCycle.builder((String v) -> Component.translatable("gui.forbiddennpc.preset." + v))
                .withValues(NpcPose.PRESETS).withInitialValue(NpcPose.PRESETS[0])
                .create(left, top + 110, b, 20, Component.translatable("gui.forbiddennpc.preset"),
                        (w2, v) -> applyPreset(v)));
        add.accept(FlatButton.of(Component.translatable("gui.forbiddennpc.pose.reset_part"), btn -> {
            // Zeroes all three axes of the current part, then selectPart moves the sliders to
            // match.
            for (int a = 0; a < 3; a++) pose.set(part, a, 0);
            selectPart(part);
            onChange.run();
        }).bounds(left + b + 2, top + 110, b, 20).build());

        arms = new ValueSlider(left, top + 132, b, 0, 2.0, 0.05, pose.arms,
                v -> Component.translatable("gui.forbiddennpc.arm_swing", Math.round(v * 100)),
                v -> { pose.arms = (float) v; onChange.run(); });
        legs = new ValueSlider(left + b + 2, top + 132, b, 0, 2.0, 0.05, pose.legs,
                v -> Component.translatable("gui.forbiddennpc.leg_swing", Math.round(v * 100)),
                v -> { pose.legs = (float) v; onChange.run(); });
        add.accept(arms);
        add.accept(legs);
        crouch = FlatCycle.onOffBuilder(pose.crouch)
                .create(left, top + 154, w, 20, Component.translatable("gui.forbiddennpc.crouch"),
                        (w2, v) -> { pose.crouch = v; onChange.run(); });
        add.accept(crouch);

        // Syncs the button highlight and sliders with the remembered part.
        selectPart(part);
    }

    private void selectPart(NpcPart p) {
        part = p;
        lastPart = p;
        // Highlights only the button whose index equals the part's ordinal.
        for (int i = 0; i < partButtons.size(); i++) ((FlatButton) partButtons.get(i)).setSelected(i == p.ordinal());
        sx.set(pose.get(p, 0));
        sy.set(pose.get(p, 1));
        sz.set(pose.get(p, 2));
    }

    private void setAxis(int a, double v) {
        pose.set(part, a, (float) v);
        onChange.run();
    }

    private void applyPreset(String name) {
        NpcPose p = NpcPose.preset(name);
        // Copies pose.rot.length entries from the preset's rotations over the edited array.
        System.arraycopy(p.rot, 0, pose.rot, 0, pose.rot.length);
        pose.arms = p.arms;
        pose.legs = p.legs;
        pose.crouch = p.crouch;
        arms.set(pose.arms);
        legs.set(pose.legs);
        crouch.setValue(pose.crouch);
        // Reloads the rotation sliders for the current part from the preset's values.
        selectPart(part);
        onChange.run();
    }
}
