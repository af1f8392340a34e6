// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.world.inventory;

/** How a slot is clicked: a plain click, or with Shift held to move the stack across. */
public enum ClickType {
    PICKUP, QUICK_MOVE
}
