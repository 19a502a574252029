package config.sync.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.minecraft.class_310;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigSyncBackupTest {
    @TempDir
    Path dir;

    /**
     * Creates missing parent folders first, so one call can write a nested path such as
     * config/sodium.json; the other test classes use it through a static import.
     */
    static Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, text);
    }

    @Test
    void saveKeepsSettingsAndLeavesOutItsOwnAndOtherFiles() throws IOException {
        // Each file's content is its own path. The list mixes settings that must be kept with
        // files the zip must leave out: a .bak file, the mod's own config folder and jar, and a
        // screenshot.
        for (String file : List.of("options.txt", "optionsof.txt", "servers.dat", "config/sodium.json", "config/notes.bak",
                "config/configsync/cloud.properties", "mods/sodium.jar", "mods/configsync-1.0.0.jar",
                "shaderpacks/deep/pack.zip", "screenshots/shot.png")) {
            write(dir.resolve(file), file);
        }

        Path zip = ConfigSyncBackup.createSettingsZip(new class_310(dir.toFile()));

        try (ZipFile file = new ZipFile(zip.toFile())) {
            // Expected entries are the kept files plus two that the save adds itself,
            // installed-mods.txt and saved-at.txt; the configsync jar is left out of the zip
            // although it sits in mods.
            assertEquals(Set.of("options.txt", "optionsof.txt", "servers.dat", "config/sodium.json", "mods/sodium.jar",
                    "shaderpacks/deep/pack.zip", "installed-mods.txt", "saved-at.txt"),
                    file.stream().map(ZipEntry::getName).collect(Collectors.toSet()));
        }
        // installed-mods.txt is expected under active-settings as well, sorted by name and still
        // naming the mod's own jar, unlike the zip.
        assertEquals(List.of("configsync-1.0.0.jar", "sodium.jar"),
                Files.readAllLines(dir.resolve("config/configsync/active-settings/installed-mods.txt")));
    }

    @Test
    void instancesUnderOneLauncherRootShareCodes() throws IOException {
        // a is not created here, because write makes its folders; alone is outside any instances
        // folder, so loading from it is expected to find no shared code.
        Path a = dir.resolve("instances/a/minecraft");
        Path b = Files.createDirectories(dir.resolve("instances/b/minecraft"));
        Path alone = Files.createDirectories(dir.resolve("alone"));
        write(a.resolve("options.txt"), "fov:90");

        ConfigSyncBackup.saveLocalCodeBundle(new class_310(a.toFile()), "Abc-1234");

        // "Abc-1234" is expected to be stored as abc1234, lower-cased and without the dash, under
        // configsync/codes in the folder that holds instances, not inside instance a.
        assertTrue(Files.isDirectory(dir.resolve("configsync/codes/abc1234")));
        assertTrue(ConfigSyncBackup.loadLocalCodeBundle(new class_310(b.toFile()), "abc1234"));
        assertEquals("fov:90", Files.readString(b.resolve("options.txt")));
        assertFalse(ConfigSyncBackup.loadLocalCodeBundle(new class_310(alone.toFile()), "abc1234"));
    }

    @Test
    void restoreRefusesAnEntryThatEscapesTheFolder() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The entry's name starts with ../, so it would resolve outside the restore folder;
            // the whole restore is expected to fail with an IOException.
            zip.putNextEntry(new ZipEntry("../../evil.txt"));
            zip.write('x');
        }

        IOException error = assertThrows(IOException.class,
                () -> ConfigSyncBackup.restoreSettingsZip(new class_310(dir.toFile()), bytes.toByteArray()));

        assertTrue(error.getMessage().startsWith("Blocked unsafe zip path"));
        // Also checks that no evil.txt was written into the config folder before the refusal.
        assertFalse(Files.exists(dir.resolve("config/evil.txt")));
    }
}
