// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/** Keeps the GUI layers in drawing order; the vanilla ones stand by id, drawn by the host. */
public class RegisterGuiLayersEvent extends Event {
    public record Layer(ResourceLocation id, LayeredDraw.Layer draw) {}

    public final List<Layer> layers = new ArrayList<>();

    public RegisterGuiLayersEvent() {
        for (ResourceLocation id : List.of(VanillaGuiLayers.CROSSHAIR, VanillaGuiLayers.HOTBAR, VanillaGuiLayers.CHAT))
            layers.add(new Layer(id, null));
    }

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        int at = 0;
        while (at < layers.size() && !layers.get(at).id().equals(other)) at++;
        layers.add(Math.min(at + 1, layers.size()), new Layer(id, layer));
    }

    public void registerAboveAll(ResourceLocation id, LayeredDraw.Layer layer) {
        layers.add(new Layer(id, layer));
    }
}
