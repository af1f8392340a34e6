/*
 * Registers NeoForge's built-in ConfigurationScreen as the config screen factory for the given mod
 * container, so the mod list's config button opens it.
 */
package com.veltalio.forbiddennpc.client;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/**
 * NeoForge 内置配置 GUI 入口：模组列表里的「配置」按钮打开 {@link ConfigurationScreen}。
 */
public final class ConfigScreens {
    private ConfigScreens() {}

    public static void register(ModContainer modContainer) {
        modContainer.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
    }
}
