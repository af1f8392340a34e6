package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.ClientNpcState;
import com.veltalio.forbiddennpc.dialog.NpcDialog;

/**
 * Shared dialog model for the NPC editor, loaded from the selected NPC's data.
 */
final class NpcDialogHolder {
    static NpcDialog dialog = new NpcDialog();

    private NpcDialogHolder() {
    }

    /**
     * Swaps in a new instance; code still holding the old reference won't see it.
     */
    static void load() {
        dialog = new NpcDialog();
        dialog.load(ClientNpcState.data.getCompound("Dialog"));
    }
}
