// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

/** An attribute's value on one entity (no modifiers: the value is the base value). */
public class AttributeInstance {
    private double baseValue;

    public AttributeInstance(double baseValue) { this.baseValue = baseValue; }

    public void setBaseValue(double v) { baseValue = v; }
    public double getValue() { return baseValue; }
}
