// Stand-in for the host (JEI), not part of the mod: only what the mod calls.
package mezz.jei.api;

import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.resources.ResourceLocation;

public interface IModPlugin {
    ResourceLocation getPluginUid();

    /** Called once JEI's runtime is ready. */
    default void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
    }
}
