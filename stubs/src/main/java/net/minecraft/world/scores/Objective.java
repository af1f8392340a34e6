// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.world.scores;

public class Objective {
    private final String name;

    public Objective(String name) { this.name = name; }

}
