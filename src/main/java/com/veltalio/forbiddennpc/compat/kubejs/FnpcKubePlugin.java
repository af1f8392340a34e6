package com.veltalio.forbiddennpc.compat.kubejs;

import dev.latvian.mods.kubejs.event.EventGroupRegistry;
import dev.latvian.mods.kubejs.plugin.KubeJSPlugin;

/** Listed in kubejs.plugins.txt: KubeJS loads it only when KubeJS is present, and scripts then see ForbiddenNPCEvents. */
public class FnpcKubePlugin implements KubeJSPlugin {
    @Override
    public void registerEvents(EventGroupRegistry registry) {
        registry.register(KubeBridge.GROUP);
    }
}
