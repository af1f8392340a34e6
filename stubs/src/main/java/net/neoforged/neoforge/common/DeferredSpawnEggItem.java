// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.neoforged.neoforge.common;

import java.util.function.Supplier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;

/** A spawn egg whose entity type is looked up when first needed. */
public class DeferredSpawnEggItem extends Item {
    private final Supplier<? extends EntityType<? extends Mob>> type;
    private final int background, highlight;

    public DeferredSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int background, int highlight, Item.Properties props) {
        super(props);
        this.type = type;
        this.background = background;
        this.highlight = highlight;
    }

    public EntityType<? extends Mob> getType() {
        return type.get();
    }

    public int getColor(int tintIndex) {
        return tintIndex == 0 ? background : highlight;
    }
}
