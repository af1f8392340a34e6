package com.veltalio.forbiddennpc.client;

import com.veltalio.forbiddennpc.entity.NpcEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/**
 * Modelos SÓ do client. Traduz o id guardado no NPC num modelo do renderer (a {@link NpcPuppet} pro player ou um
 * mob) e dá ícones (entidades cacheadas) pro seletor.
 */
public final class ClientModels {

    private ClientModels() {
    }

    /** O id que escolhe o modelo de player em vez de um mob. */
    public static final String PLAYER = "minecraft:player";

    /**
     * Ícones dos mobs — UM modelo POR TIPO, cacheado no cliente e zerado ao trocar de mundo. BROKEN guarda os tipos
     * que falharam, pra não tentar criá-los de novo.
     */
    private static final Map<String, LivingEntity> ICONS = new HashMap<>();
    /**
     * Unlike ICONS, BROKEN is never cleared on a world change, so a failed type stays blocked for
     * the whole session.
     */
    private static final Set<String> BROKEN = new HashSet<>();
    @Nullable
    private static ClientLevel iconLevel;

    /**
     * O modelo pro renderer: a {@link NpcPuppet} pro player (só num mundo de client), senão o modelo padrão do
     * NPC pro id. Pode ser {@code null}.
     */
    @Nullable
    public static LivingEntity create(NpcEntity npc, String model) {
        if (PLAYER.equals(model)) {
            // The player model exists only in a client world; anywhere else there is no model.
            return npc.level() instanceof ClientLevel cl ? new NpcPuppet(cl, npc) : null;
        }
        return NpcEntity.defaultModel(npc, model);
    }

    /**
     * Ícone/preview de um mob (cacheado). {@code null} pro player, id vazio, cliente fora do mundo ou tipo
     * conhecido por falhar.
     */
    @Nullable
    public static LivingEntity icon(String id) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || id.isEmpty() || PLAYER.equals(id) || BROKEN.contains(id)) {
            return null;
        }
        // Reference comparison, so any new ClientLevel instance empties the cache.
        if (iconLevel != level) {
            ICONS.clear();
            iconLevel = level; // mundo novo: descarta os ícones antigos
        }
        LivingEntity icon = ICONS.get(id);
        if (icon != null) {
            return icon;
        }
        try {
            // An unknown id, a null create() or a non-living entity all fall through and are
            // marked broken.
            if (EntityType.byString(id).map(t -> t.create(level)).orElse(null) instanceof LivingEntity l) {
                ICONS.put(id, l);
                return l;
            }
        } catch (Throwable ignored) { // criação do mob falhou
        }
        BROKEN.add(id); // tipo desconhecido, não vivo ou que falhou
        return null;
    }

    /** Marca um tipo que NÃO pôde ser visualizado e tira do cache. */
    public static void broken(String id) {
        // After this, icon() returns null for the id until the session ends.
        BROKEN.add(id);
        ICONS.remove(id);
    }
}
