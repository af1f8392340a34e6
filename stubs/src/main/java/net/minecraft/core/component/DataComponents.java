// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.core.component;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>("minecraft:custom_data",
            data -> data.copyTag(), tag -> CustomData.of((CompoundTag) tag));
    /** Lore lines are kept as their plain text when saved. */
    public static final DataComponentType<ItemLore> LORE = new DataComponentType<>("minecraft:lore",
            lore -> {
                ListTag list = new ListTag();
                for (Component line : lore.lines()) list.add(StringTag.valueOf(line.getString()));
                return list;
            },
            tag -> {
                List<Component> lines = new ArrayList<>();
                ListTag list = (ListTag) tag;
                for (int i = 0; i < list.size(); i++) lines.add(Component.literal(list.getString(i)));
                return new ItemLore(lines);
            });

    /** The saved-stack id of each kind, for reading stacks back. */
    public static final Map<String, DataComponentType<?>> BY_ID = Map.of(CUSTOM_DATA.id(), CUSTOM_DATA, LORE.id(), LORE);

    private DataComponents() {
    }
}
