/*
 * Copies the game directory's options*.txt files, a few named root files, and files with listed
 * extensions under config, mods, resourcepacks and the other listed folders into an
 * active-settings snapshot folder, and copies such a snapshot back. The snapshot sits in a
 * configsync folder beside an instances directory when the game directory has the form
 * <root>/instances/<name>/minecraft, and under config/configsync otherwise. Snapshots are also
 * zipped for upload, unpacked from downloaded zip bytes, or kept under codes/<code> so they can be
 * loaded by code without the network. Every load path ends in loadSavedSettings, which copies
 * files over the game directory and does not delete game files that the snapshot lacks.
 */
package config.sync.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class ConfigSyncBackup {
    /**
     * Pattern for the local time written to saved-at.txt.
     */
    private static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    /**
     * shouldSave checks these suffixes against the lower-cased file name, and a file under a saved
     * folder is copied only if one matches, so a .log file in config is skipped. Jars are
     * included, except names of the form configsync-*.jar.
     */
    private static final List<String> SAVED_EXTENSIONS = List.of(
            ".txt", ".json", ".json5", ".toml", ".properties", ".cfg", ".conf", ".yml", ".yaml",
            ".zip", ".jar", ".dat", ".dat_old", ".nbt", ".litematic", ".schem", ".schematic",
            ".mcmeta", ".png"
    );
    private static final List<String> SAVED_DIRECTORIES = List.of(
            "config", "resourcepacks", "shaderpacks", "texturepacks", "mods", "coremods", "schematics");
    /**
     * These are kept lower-case because shouldRestoreRootFile compares them with lower-cased
     * names. copyRootFiles resolves them exactly as written.
     */
    private static final List<String> SAVED_ROOT_FILES = List.of(
            "command_history.txt", "realms_persistence.json", "servers.dat", "servers.dat_old");

    private ConfigSyncBackup() {
    }

    /**
     * Rebuilds the snapshot from scratch. The old active-settings folder is deleted first, so
     * files removed from the game since the last save do not survive in it.
     */
    public static void saveActiveSettings(class_310 client) throws IOException {
        // field_1690 may be null. method_1640 is called only when it is set, and before any file
        // is copied.
        if (client.field_1690 != null) {
            client.field_1690.method_1640();
        }

        Path gameDir = client.field_1697.toPath().toAbsolutePath().normalize();
        Path backupDir = sharedBackupDir(gameDir);
        deleteDirectory(backupDir);
        Files.createDirectories(backupDir);

        copyOptionFiles(gameDir, backupDir);
        copyRootFiles(gameDir, backupDir);
        for (String directory : SAVED_DIRECTORIES) {
            // Files.walk counts the folder itself as depth 0, so files more than 12 levels below
            // it are left out.
            copyDirectoryFiles(gameDir, backupDir, gameDir.resolve(directory), 12);
        }
        // installed-mods.txt and saved-at.txt are written into the snapshot root, but
        // restoreRootFiles never matches them, so they are never copied back into the game
        // directory.
        writeModList(gameDir, backupDir);

        Files.writeString(backupDir.resolve("saved-at.txt"), LocalDateTime.now().format(FILE_TIME));
    }

    /**
     * Copies root files first and then each saved folder from the snapshot into the game
     * directory. It throws only when the snapshot folder is missing; an empty snapshot copies
     * nothing and still succeeds.
     */
    public static void loadSavedSettings(class_310 client) throws IOException {
        Path gameDir = client.field_1697.toPath().toAbsolutePath().normalize();
        Path backupDir = sharedBackupDir(gameDir);
        if (!Files.isDirectory(backupDir)) {
            throw new IOException("No saved settings found.");
        }

        restoreRootFiles(gameDir, backupDir);
        for (String directory : SAVED_DIRECTORIES) {
            restoreDirectory(gameDir, backupDir, directory, 12);
        }

        // ConfigSyncCodeScreen reaches this method from its background loading thread, so the two
        // calls on field_1690 are queued through client.execute rather than made here. They are
        // queued only after every file has been copied.
        if (client.field_1690 != null) {
            client.execute(() -> {
                client.field_1690.method_1636();
                client.field_1690.method_1640();
            });
        }
    }

    public static boolean hasSavedSettings(class_310 client) {
        Path gameDir = client.field_1697.toPath().toAbsolutePath().normalize();
        return Files.isDirectory(sharedBackupDir(gameDir));
    }

    /**
     * Refreshes the snapshot through saveActiveSettings and packs every regular file in it into
     * active-settings.zip. The zip sits next to the snapshot folder, not inside it, so the walk
     * never picks up the zip being written.
     */
    public static Path createSettingsZip(class_310 client) throws IOException {
        saveActiveSettings(client);
        Path gameDir = client.field_1697.toPath().toAbsolutePath().normalize();
        Path backupDir = sharedBackupDir(gameDir);
        Path zipFile = backupDir.getParent().resolve("active-settings.zip");
        Files.createDirectories(zipFile.getParent());
        Files.deleteIfExists(zipFile);

        try (ZipOutputStream output = new ZipOutputStream(Files.newOutputStream(zipFile));
                var files = Files.walk(backupDir)) {
            for (Path file : files
                    .filter(Files::isRegularFile)
                    .toList()) {
                Path relative = backupDir.relativize(file);
                // Entry names use forward slashes whatever the platform separator is, so
                // config\a.json becomes config/a.json. restoreSettingsZip later resolves these
                // names back under the snapshot.
                output.putNextEntry(new ZipEntry(relative.toString().replace('\\', '/')));
                Files.copy(file, output);
                output.closeEntry();
            }
        }
        return zipFile;
    }

    public static Path writeSettingsCodeReadme(class_310 client, String code) throws IOException {
        Path gameDir = client.field_1697.toPath().toAbsolutePath().normalize();
        Path dir = gameDir.resolve("Settings Code");
        Files.createDirectories(dir);
        Path file = dir.resolve("README.txt");
        Files.writeString(file, """
                ConfigSync Settings Code

                Your code:
                %s

                Please keep in mind this code expires in 72 hours.

                How to use:
                1. Install ConfigSync on another instance or PC.
                2. Click Load Settings on the title screen.
                3. Type this code.
                4. Press Continue.

                Keep this code private if your settings include private mod config.
                """.formatted(code));
        return file;
    }

    /**
     * Returns true when there is a codes/<code> folder, a codes/<code>.zip file, or a
     * last-code.txt that holds the cleaned code.
     */
    public static boolean localCodeExists(class_310 client, String code) {
        Path gameDir = client.field_1697.toPath().toAbsolutePath().normalize();
        String cleanCode = cleanCode(code);
        Path root = sharedConfigSyncDir(gameDir);
        return Files.isDirectory(root.resolve("codes").resolve(cleanCode))
                || Files.isRegularFile(root.resolve("codes").resolve(cleanCode + ".zip"))
                || lastCodeMatches(root, cleanCode);
    }

    /**
     * Takes a fresh snapshot, records the cleaned code in last-code.txt and copies the snapshot to
     * codes/<code>. The whole codes folder is emptied first, so only the most recent code keeps a
     * bundle.
     */
    public static void saveLocalCodeBundle(class_310 client, String code) throws IOException {
        Path gameDir = client.field_1697.toPath().toAbsolutePath().normalize();
        String cleanCode = cleanCode(code);
        Path root = sharedConfigSyncDir(gameDir);
        Files.createDirectories(root);
        saveActiveSettings(client);

        Files.writeString(root.resolve("last-code.txt"), cleanCode);
        Path codes = root.resolve("codes");
        deleteDirectory(codes);
        Files.createDirectories(codes);
        Path codeDir = codes.resolve(cleanCode);
        deleteDirectory(codeDir);
        copyDirectory(sharedBackupDir(gameDir), codeDir);
    }

    /**
     * Tries sources in a fixed order: the codes/<code> folder, then codes/<code>.zip, then the
     * current active-settings folder or active-settings.zip, these last two only when
     * last-code.txt names this code. When none applies it returns false without touching any file,
     * and ConfigSyncCodeScreen then downloads from the cloud.
     */
    public static boolean loadLocalCodeBundle(class_310 client, String code) throws IOException {
        Path gameDir = client.field_1697.toPath().toAbsolutePath().normalize();
        String cleanCode = cleanCode(code);
        Path root = sharedConfigSyncDir(gameDir);
        Path codeDir = root.resolve("codes").resolve(cleanCode);
        if (Files.isDirectory(codeDir)) {
            restoreSettingsDirectory(client, codeDir);
            return true;
        }

        Path codeZip = root.resolve("codes").resolve(cleanCode + ".zip");
        if (Files.isRegularFile(codeZip)) {
            restoreSettingsZip(client, Files.readAllBytes(codeZip));
            return true;
        }

        Path activeDir = root.resolve("active-settings");
        if (lastCodeMatches(root, cleanCode) && Files.isDirectory(activeDir)) {
            restoreSettingsDirectory(client, activeDir);
            return true;
        }

        Path activeZip = root.resolve("active-settings.zip");
        if (lastCodeMatches(root, cleanCode) && Files.isRegularFile(activeZip)) {
            restoreSettingsZip(client, Files.readAllBytes(activeZip));
            return true;
        }

        return false;
    }

    /**
     * Replaces the snapshot with the contents of zip bytes, then applies it with
     * loadSavedSettings. The old snapshot is deleted before the bytes are written, so an empty zip
     * leaves an empty snapshot, which then restores nothing.
     */
    public static void restoreSettingsZip(class_310 client, byte[] data) throws IOException {
        Path gameDir = client.field_1697.toPath().toAbsolutePath().normalize();
        Path backupDir = sharedBackupDir(gameDir);
        deleteDirectory(backupDir);
        Files.createDirectories(backupDir);

        // The bytes are stored as downloaded-settings.zip beside the snapshot folder, outside the
        // folder that was just cleared, and the file is left there afterwards.
        Path temp = backupDir.getParent().resolve("downloaded-settings.zip");
        Files.write(temp, data);
        try (ZipInputStream input = new ZipInputStream(Files.newInputStream(temp))) {
            ZipEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                Path target = backupDir.resolve(entry.getName()).normalize();
                // Each entry name is resolved and normalized under the snapshot. A name like ../x
                // normalizes to a path outside it and aborts the load with an IOException, and any
                // entries already written are kept.
                if (!target.startsWith(backupDir)) {
                    throw new IOException("Blocked unsafe zip path: " + entry.getName());
                }
                Files.createDirectories(target.getParent());
                Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
                input.closeEntry();
            }
        }
        loadSavedSettings(client);
    }

    private static void restoreSettingsDirectory(class_310 client, Path sourceDir) throws IOException {
        Path gameDir = client.field_1697.toPath().toAbsolutePath().normalize();
        Path backupDir = sharedBackupDir(gameDir);
        // The active-settings branch of loadLocalCodeBundle passes the snapshot folder itself.
        // Deleting it first, as the other branch does, would destroy the source before the copy.
        if (sourceDir.toAbsolutePath().normalize().equals(backupDir)) {
            loadSavedSettings(client);
            return;
        }
        deleteDirectory(backupDir);
        copyDirectory(sourceDir, backupDir);
        loadSavedSettings(client);
    }

    private static void copyDirectoryFiles(Path gameDir, Path backupDir, Path source, int maxDepth) throws IOException {
        if (!Files.isDirectory(source)) {
            return;
        }
        try (var files = Files.walk(source, maxDepth)) {
            for (Path file : files.filter(Files::isRegularFile).filter(ConfigSyncBackup::shouldSave).toList()) {
                // Skips files inside the snapshot and anything under config/configsync. When the
                // shared folder is config/configsync, the config walk would otherwise copy the
                // snapshot, codes and zips into themselves.
                if (file.toAbsolutePath().normalize().startsWith(backupDir) || isInternalConfigSyncPath(gameDir, file)) {
                    continue;
                }
                copyIfExists(gameDir, backupDir, file);
            }
        }
    }

    private static boolean shouldSave(Path path) {
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        if (isConfigSyncJar(name)) {
            return false;
        }
        for (String extension : SAVED_EXTENSIONS) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    private static void copyOptionFiles(Path gameDir, Path backupDir) throws IOException {
        try (var files = Files.list(gameDir)) {
            for (Path file : files.filter(Files::isRegularFile).filter(ConfigSyncBackup::isOptionFile).toList()) {
                copyIfExists(gameDir, backupDir, file);
            }
        }
    }

    private static void copyRootFiles(Path gameDir, Path backupDir) throws IOException {
        for (String file : SAVED_ROOT_FILES) {
            copyIfExists(gameDir, backupDir, gameDir.resolve(file));
        }
    }

    private static void copyIfExists(Path gameDir, Path backupDir, Path source) throws IOException {
        if (!Files.isRegularFile(source)) {
            return;
        }
        // The path stays relative to the game directory, so config/a/b.json is stored as
        // active-settings/config/a/b.json and restored to the same place.
        Path target = backupDir.resolve(gameDir.relativize(source));
        Files.createDirectories(target.getParent());
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    private static void copyBackIfExists(Path gameDir, Path backupDir, String relativePath) throws IOException {
        Path source = backupDir.resolve(relativePath);
        if (!Files.isRegularFile(source)) {
            return;
        }
        Path target = gameDir.resolve(relativePath);
        Files.createDirectories(target.getParent());
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    private static void restoreDirectory(Path gameDir, Path backupDir, String directory, int maxDepth) throws IOException {
        Path sourceDir = backupDir.resolve(directory);
        if (!Files.isDirectory(sourceDir)) {
            return;
        }
        try (var files = Files.walk(sourceDir, maxDepth)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                Path relative = backupDir.relativize(file);
                // Mirrors the filters used on save: paths under config/configsync and
                // configsync-*.jar files in a snapshot are never written here. Unlike on save, no
                // extension filter applies, so any other file in a downloaded folder is copied.
                if (isInternalConfigSyncRelativePath(relative) || isConfigSyncJar(relative.getFileName().toString().toLowerCase(Locale.ROOT))) {
                    continue;
                }
                Path target = gameDir.resolve(relative);
                Files.createDirectories(target.getParent());
                Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }

    private static void restoreRootFiles(Path gameDir, Path backupDir) throws IOException {
        try (var files = Files.list(backupDir)) {
            for (Path file : files.filter(Files::isRegularFile)
                    .filter(path -> shouldRestoreRootFile(path.getFileName().toString().toLowerCase(Locale.ROOT)))
                    .toList()) {
                // Names are matched in lower case but copied back under their stored spelling, so
                // Options.txt is restored as Options.txt.
                copyBackIfExists(gameDir, backupDir, backupDir.relativize(file).toString());
            }
        }
    }

    private static Path sharedBackupDir(Path gameDir) {
        return sharedConfigSyncDir(gameDir).resolve("active-settings");
    }

    // For launcher layouts like <root>/instances/<name>/minecraft, share one folder across all instances.
    private static Path sharedConfigSyncDir(Path gameDir) {
        // For example, a gameDir of /L/instances/pack/minecraft gives current /L/instances/pack,
        // instancesRoot /L/instances and launcherRoot /L; if /L/instances is a folder, the result
        // is /L/configsync. The last name is compared ignoring case.
        Path current = gameDir.getFileName() != null && gameDir.getFileName().toString().equalsIgnoreCase("minecraft")
                ? gameDir.getParent()
                : null;
        Path instancesRoot = current != null ? current.getParent() : null;
        Path launcherRoot = instancesRoot != null ? instancesRoot.getParent() : null;
        if (launcherRoot != null && Files.isDirectory(launcherRoot.resolve("instances"))) {
            return launcherRoot.resolve("configsync");
        }
        return gameDir.resolve("config").resolve("configsync");
    }

    private static boolean lastCodeMatches(Path sharedConfigSyncDir, String code) {
        Path lastCode = sharedConfigSyncDir.resolve("last-code.txt");
        if (!Files.isRegularFile(lastCode)) {
            return false;
        }
        try {
            // The comparison ignores case and surrounding whitespace. A read error counts as no
            // match instead of failing the load.
            return Files.readString(lastCode).trim().equalsIgnoreCase(code);
        } catch (IOException ignored) {
            return false;
        }
    }

    private static boolean isInternalConfigSyncPath(Path gameDir, Path source) {
        // The source is made absolute and normalized to match gameDir, which every caller passes
        // in that form, before relativizing.
        return isInternalConfigSyncRelativePath(gameDir.relativize(source.toAbsolutePath().normalize()));
    }

    private static boolean isInternalConfigSyncRelativePath(Path relative) {
        // A single-name path such as config alone is not internal. Only config/configsync and what
        // lies below it count, compared ignoring case.
        if (relative.getNameCount() < 2) {
            return false;
        }
        return relative.getName(0).toString().equalsIgnoreCase("config")
                && relative.getName(1).toString().equalsIgnoreCase("configsync");
    }

    private static boolean isOptionFile(Path path) {
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        // Matches options.txt and any other name that starts with options and ends in .txt, in any
        // letter case.
        return name.startsWith("options") && name.endsWith(".txt");
    }

    private static boolean shouldRestoreRootFile(String name) {
        return (name.startsWith("options") && name.endsWith(".txt")) || SAVED_ROOT_FILES.contains(name);
    }

    private static boolean isConfigSyncJar(String name) {
        return name.startsWith("configsync-") && name.endsWith(".jar");
    }

    private static String cleanCode(String code) {
        // Keeps only lower-case letters and digits, so ' AB-12cd ' becomes 'ab12cd'. Unlike
        // ConfigSyncCloud.cleanCode, it does not cut the result to seven characters.
        return code.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * Lists the .jar files directly inside mods, not in subfolders, one name per line, sorted
     * ignoring case: Alpha.jar, beta.jar, Gamma.jar. Without a mods folder, one explanatory line
     * is written instead.
     */
    private static void writeModList(Path gameDir, Path backupDir) throws IOException {
        Path modsDir = gameDir.resolve("mods");
        Path output = backupDir.resolve("installed-mods.txt");
        if (!Files.isDirectory(modsDir)) {
            Files.writeString(output, "No mods folder found.");
            return;
        }

        try (var files = Files.list(modsDir)) {
            Files.write(output, files.filter(Files::isRegularFile)
                    .map(path -> path.getFileName().toString())
                    .filter(name -> name.toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .sorted(String.CASE_INSENSITIVE_ORDER)
                    .toList());
        }
    }

    private static void deleteDirectory(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }

        try (var walk = Files.walk(path)) {
            // Reverse path order puts every entry before its parent folder, for example
            // dir/a/b.json, then dir/a, then dir, so each folder is already empty when it is
            // deleted.
            for (Path child : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(child);
            }
        }
    }

    private static void copyDirectory(Path source, Path target) throws IOException {
        Files.createDirectories(target);
        try (var files = Files.walk(source)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                // Rebuilds each file's relative path under target and creates folders on demand.
                // Empty source folders are not reproduced.
                Path targetFile = target.resolve(source.relativize(file));
                Files.createDirectories(targetFile.getParent());
                Files.copy(file, targetFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }
}
