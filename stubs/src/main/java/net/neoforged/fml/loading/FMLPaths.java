// Stand-in for the host (Minecraft 1.21.1 / NeoForge), not part of the mod: only what the mod calls.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** GAMEDIR is the run folder (system property forbiddennpc.run), CONFIGDIR its config folder. */
public enum FMLPaths {
    GAMEDIR, CONFIGDIR;

    public Path get() {
        Path game = Path.of(System.getProperty("forbiddennpc.run",
                System.getProperty("java.io.tmpdir") + "/forbiddennpc-run"));
        Path p = this == GAMEDIR ? game : game.resolve("config");
        try {
            return Files.createDirectories(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
