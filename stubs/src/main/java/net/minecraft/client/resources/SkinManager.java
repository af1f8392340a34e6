// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.minecraft.client.resources;

import java.util.concurrent.CompletableFuture;

import com.mojang.authlib.GameProfile;

import net.minecraft.resources.ResourceLocation;

/** No skin servers here: every profile gets the default wide skin. */
public class SkinManager {
    public static final PlayerSkin DEFAULT = new PlayerSkin(
            ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"), null, null, null,
            PlayerSkin.Model.WIDE, true);

    public CompletableFuture<PlayerSkin> getOrLoad(GameProfile profile) {
        return CompletableFuture.completedFuture(DEFAULT);
    }
}
