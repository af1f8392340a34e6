/*
 * Client side of test mode: toggle() asks the server to flip the mode and closes the open screen,
 * and renderHud draws a centred banner only while on is true.
 */
package com.veltalio.forbiddennpc.client;

import com.veltalio.forbiddennpc.network.ToolPayload;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Test mode toggle and its small HUD banner. */
public final class TestMode {
    /** Locally displayed state. */
    public static boolean on;

    private TestMode() {
    }

    /** Asks the server to toggle test mode and closes the current screen. */
    public static void toggle() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Action", "TestMode");
        PacketDistributor.sendToServer(new ToolPayload(tag));
        // toggle() does not change on itself, so the banner changes only when on is written.
        Minecraft.getInstance().setScreen(null);
    }

    /** Small banner at the top of the screen — visible that test mode is running. */
    public static void renderHud(GuiGraphics g) {
        if (!on) return;
        Minecraft mc = Minecraft.getInstance();
        MutableComponent title = Component.translatable("hud.forbiddennpc.test_title").withStyle(ChatFormatting.GREEN);
        MutableComponent sub = Component.translatable("hud.forbiddennpc.test_help");
        // The box fits the wider of the two lines plus 8 px of padding on each side; it is 26 px
        // tall, room for the lines drawn at y + 5 and y + 15.
        int w = Math.max(mc.font.width(title), mc.font.width(sub)) + 16;
        int x = g.guiWidth() / 2 - w / 2, y = 4;
        g.fill(x, y, x + w, y + 26, 0xB0121419);
        g.fill(x, y, x + w, y + 2, 0xFF3FB97F); // green top line
        g.drawCenteredString(mc.font, title, g.guiWidth() / 2, y + 5, 0xFFFFFFFF);
        g.drawCenteredString(mc.font, sub, g.guiWidth() / 2, y + 15, 0xFFAAAAAA);
    }
}
