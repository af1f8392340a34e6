/*
 * Declares the NPC entity type through a deferred register under the "forbiddennpc" namespace and
 * supplies that type's attributes when the attribute creation event fires, which needs the holder
 * to be already bound.
 */
package com.veltalio.forbiddennpc.registry;

import com.veltalio.forbiddennpc.entity.NpcEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** The mod's entity type: the NPC, player-sized. */
public final class ModEntities {

    private ModEntities() {}

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "forbiddennpc");

    /**
     * 0.6 by 1.8 blocks matches a player's hitbox; MISC keeps the type out of the natural mob
     * spawn categories.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<NpcEntity>> NPC =
            ENTITIES.register("npc", () -> EntityType.Builder.<NpcEntity>of(NpcEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.8F)
                    .build("npc"));

    public static void onAttributes(EntityAttributeCreationEvent e) {
        // NPC.get() only resolves once the entity registry is filled, which is why the attributes
        // are attached in this event.
        e.put(NPC.get(), NpcEntity.createAttributes().build());
    }
}
