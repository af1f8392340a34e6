package com.veltalio.forbiddennpc.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/** Subtle feedback for every screen in the mod: entrance, button click, hover tick. */
public final class UiFx {
    private UiFx() {}

    /* Eased entrance progress for a screen opened at `start`. */
    public static float opened(long start) {
        // 200 ms entrance. At t=0.5 the eased progress is 1 - 0.125 = 0.875.
        float t = Mth.clamp((System.currentTimeMillis() - start) / 200f, 0f, 1f);
        return 1f - (1f - t) * (1f - t) * (1f - t); // easeOutCubic
    }

    /** Scale the content in around the given center, rising slightly into place.
     * Must be balanced with {@link #pop}. */
    public static void push(GuiGraphics g, long start, float cx, float cy) {
        float p = opened(start);
        // Scale grows from 0.93 to 1 while the content rises from 8 px below.
        float s = 0.93f + 0.07f * p;
        g.pose().pushPose();
        // Translate, scale, translate back, so scaling is about (cx, cy) rather than the origin.
        g.pose().translate(cx, cy + (1f - p) * 8f, 0);
        g.pose().scale(s, s, 1f);
        g.pose().translate(-cx, -cy, 0);
    }

    /** Entrance animation picked by name — "slide", "drop", "fade", "none"; anything
     * else scales in. */
    public static void push(GuiGraphics g, long start, float cx, float cy, String anim) {
        // 260 ms, slightly longer than the plain push().
        float t = Mth.clamp((System.currentTimeMillis() - start) / 260f, 0f, 1f);
        float p = 1f - (1f - t) * (1f - t) * (1f - t);
        // Pushed for every animation, including "fade" and "none", so pop() is always required. A
        // null name throws in the switch.
        g.pose().pushPose();
        switch (anim) {
            case "slide" -> g.pose().translate(0, (1f - p) * 40f, 0);
            case "drop" -> {
                /* Falls in and settles with a small bounce. */
                float bounce = t < 1f ? (float) (Math.cos(t * Math.PI * 2.5) * (1f - t)) : 0f;
                g.pose().translate(0, -bounce * 30f, 0);
            }
            case "fade", "none" -> {
            }
            default -> { // scale
                float s = 0.93f + 0.07f * p;
                g.pose().translate(cx, cy + (1f - p) * 8f, 0);
                g.pose().scale(s, s, 1f);
                g.pose().translate(-cx, -cy, 0);
            }
        }
    }

    /** Darkens the whole screen right after it opens, fading out. */
    public static void veil(GuiGraphics g, long start, int w, int h) {
        float t = Mth.clamp((System.currentTimeMillis() - start) / 300f, 0f, 1f);
        // Black whose alpha falls from 0xFF to 0 over 300 ms; at t=0.5 the colour is 0x7F000000.
        if (t < 1f) g.fill(0, 0, w, h, (int) ((1f - t) * 0xFF) << 24);
    }

    public static void pop(GuiGraphics g) {
        g.pose().popPose();
    }

    public static void click() {
        // forUI takes pitch then volume: normal pitch at 0.6 volume.
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.0f, 0.6f));
    }

    public static void open() {
        // BOOK_PAGE_TURN is a plain SoundEvent here, so it needs no .value().
        Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.1f, 0.7f));
    }

    /** Tick when the pointer moves onto a new control. Call with the currently
     * hovered widget (or null to reset). */
    private static Object lastHover;

    public static void hover(Object widget) {
        // Compared with equals. Passing null resets, so re-entering the same widget ticks again.
        // lastHover is shared by every screen.
        if (widget != null && !widget.equals(lastHover)) {
            Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.9f, 0.12f));
        }
        lastHover = widget;
    }
}
