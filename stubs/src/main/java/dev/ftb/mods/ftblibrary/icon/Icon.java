// Stand-in for the host (FTB Library), not part of the mod: only what the mod calls.
package dev.ftb.mods.ftblibrary.icon;

public abstract class Icon {
}
