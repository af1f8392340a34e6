package com.veltalio.forbiddennpc.client.screen;

import com.veltalio.forbiddennpc.client.ClientNpcState;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** Map view of one script of an NPC's list: the {@link BlueprintScreen} flowchart editing
 *  {@code scripts[index]} in place. Closing saves the whole list, as ScriptScreen's save does. */
public class ScriptMapScreen extends BlueprintScreen {

    /** The open map, shown again by {@link #reopen()} when a world pick ends; cleared on close. */
    @Nullable private static ScriptMapScreen last;
    private final ListTag scripts;
    private final int index;

    public ScriptMapScreen(Screen parent, ListTag scripts, int index) {
        super(parent, scripts.getCompound(index));
        this.scripts = scripts;
        this.index = index;
        last = this;
    }

    /** Reopens the map a world pick was started from; false when none is open. */
    public static boolean reopen() {
        if (last == null) return false;
        Minecraft.getInstance().setScreen(last);
        return true;
    }

    @Override
    public void onClose() {
        // A blank name is filled in as ScriptScreen does, since runs are matched by name.
        CompoundTag script = scripts.getCompound(index);
        if (script.getString("Name").isBlank()) script.putString("Name", "script" + (index + 1));
        ClientNpcState.data.put("Scripts", scripts.copy());
        CompoundTag set = new CompoundTag();
        set.put("Scripts", scripts.copy());
        ClientNpcState.send(set);
        last = null;
        super.onClose();
    }
}
