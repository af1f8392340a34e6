package com.veltalio.forbiddennpc.client;

import com.veltalio.forbiddennpc.client.screen.DialogScreen;
import com.veltalio.forbiddennpc.dialog.NpcDialog;
import com.veltalio.forbiddennpc.entity.NpcEntity;
import com.veltalio.forbiddennpc.network.BubblePayload;
import com.veltalio.forbiddennpc.network.OpenDialogPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/** Apresenta diálogos e balões no client a partir dos payloads recebidos. */
public final class ClientDialogs {

    private ClientDialogs() {}

    /** Abre a UI do diálogo pra um payload recebido; ignora diálogos sem nós. */
    public static void open(OpenDialogPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        NpcDialog dialog = new NpcDialog();
        dialog.load(payload.dialog());
        // A dialog with no nodes opens nothing at all.
        if (dialog.nodes.isEmpty()) {
            return;
        }
        Entity entity = mc.level.getEntity(payload.entityId());
        // The NPC may be null (not loaded or not an NpcEntity); the UI still gets the entity id.
        NpcEntity npc = (entity instanceof NpcEntity e) ? e : null;
        // Tema opcional do diálogo, repassado pra UI escolhida.
        String theme = payload.dialog().getString("Theme");
        // Estilo FREE usa o FreeDialog; os demais abrem a DialogScreen.
        if (dialog.style == NpcDialog.Style.FREE) {
            // FREE does not change the current screen.
            FreeDialog.start(payload.entityId(), npc, dialog, payload.dialog().getInt("Start"), theme);
            return;
        }
        // A missing Start reads as 0.
        mc.setScreen(new DialogScreen(payload.entityId(), npc, dialog, payload.dialog().getInt("Start")).withTheme(theme));
    }

    /** Mostra/atualiza o balão acima do NPC. */
    public static void bubble(BubblePayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        Entity entity = mc.level.getEntity(payload.entityId());
        // Ignored when the entity is not loaded on this client or is not an NPC.
        if (entity instanceof NpcEntity npc) {
            npc.showBubble(payload.text(), payload.ticks());
        }
    }
}
