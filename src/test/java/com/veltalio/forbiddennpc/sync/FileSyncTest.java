/*
 * Checks that /fnpc files counts only valid files in the synced folders under the npcstudios
 * config folder. filesSent runs the command through the example host while capturing standard
 * output, then reads the number back out of the translated message. The test compares that count
 * before and after writing six test files, so files already present do not change the outcome.
 */
package com.veltalio.forbiddennpc.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.ExampleHost;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

class FileSyncTest {
    final ExampleHost h = ExampleHost.start();

    /** The count that /fnpc files answers. */
    private int filesSent() {
        // The real stream is restored in finally, so a command that throws does not leave output
        // captured.
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true, StandardCharsets.UTF_8));
        try {
            h.command("/fnpc files");
        } finally {
            System.setOut(out);
        }
        // Translating with # in place of the count and splitting on it gives the text before and
        // after the number; limit -1 keeps an empty last piece, so said[1] exists even when the
        // count ends the message.
        String[] said = Component.translatable("msg.forbiddennpc.files_sent", "#").getString().split("#", -1);
        Matcher m = Pattern.compile(Pattern.quote(said[0]) + "(\\d+)" + Pattern.quote(said[1]))
                .matcher(seen.toString(StandardCharsets.UTF_8));
        // Gives -1 when no count was printed, which then fails the comparison in the test.
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    @Test
    void filesCountsOnlyTheValidFilesOfTheSyncedFolders() throws Exception {
        Path folders = FMLPaths.CONFIGDIR.get().resolve("npcstudios");
        int before = filesSent();
        // file -> its size: two valid ones; a wrong extension, one of another kind, one outside the synced folders, an empty one
        Map<String, Integer> files = Map.of("skins/t_ok.png", 1, "animations/t_ok.json", 1, "skins/t_note.txt", 1,
                "animations/t_wrong.png", 1, "presets/t_other.png", 1, "capes/t_empty.png", 0);
        try {
            for (var f : files.entrySet()) {
                Path p = folders.resolve(f.getKey());
                Files.createDirectories(p.getParent());
                Files.write(p, new byte[f.getValue()]);
            }
            assertEquals(before + 2, filesSent());
        } finally {
            for (String f : files.keySet()) Files.deleteIfExists(folders.resolve(f));
        }
    }
}
