// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** The synced fields of one entity. Ids are numbered per class, after those of its superclasses. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();

    private final SyncedDataHolder entity;
    private final Object[] values;

    private SynchedEntityData(SyncedDataHolder entity, Object[] values) {
        this.entity = entity;
        this.values = values;
    }

    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        int id;
        if (LAST_ID.containsKey(owner)) {
            id = LAST_ID.get(owner) + 1;
        } else {
            id = 0;
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (LAST_ID.containsKey(c)) {
                    id = LAST_ID.get(c) + 1;
                    break;
                }
            }
        }
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        LAST_ID.put(owner, id);
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        return (T) values[key.id()];
    }

    /**
     * Only stores the value and notifies the entity; unlike the game it marks nothing dirty, so no
     * change is queued for sending.
     */
    public <T> void set(EntityDataAccessor<T> key, T value) {
        if (!Objects.equals(values[key.id()], value)) {
            values[key.id()] = value;
            entity.onSyncedDataUpdated(key);
        }
    }

    public static class Builder {
        private final SyncedDataHolder entity;
        private final Map<Integer, Object> defined = new HashMap<>();

        public Builder(SyncedDataHolder entity) { this.entity = entity; }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (defined.containsKey(key.id())) throw new IllegalArgumentException("Duplicate id value for " + key.id() + "!");
            defined.put(key.id(), Objects.requireNonNull(value));
            return this;
        }

        /**
         * Ids that were never defined stay null in the array; the game's build throws for any
         * undefined id.
         */
        public SynchedEntityData build() {
            int size = defined.keySet().stream().mapToInt(i -> i + 1).max().orElse(0);
            Object[] values = new Object[size];
            defined.forEach((id, v) -> values[id] = v);
            return new SynchedEntityData(entity, values);
        }
    }
}
