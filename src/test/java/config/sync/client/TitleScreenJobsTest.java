/*
 * Drives the mod through the example host's title screen with no cloud server started. It checks
 * that the mod loads with its two buttons and that saving gives a code and leaves copies on disk.
 * It also checks that loading restores a code saved in another instance under the same launcher
 * folder, and how the code screen answers an empty or an unknown code.
 */
package config.sync.client;

import static config.sync.client.ConfigSyncBackupTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.ExampleHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TitleScreenJobsTest {
    @TempDir
    Path dir;

    @Test
    void modLoadsWithItsTwoButtons() throws Exception {
        // System.err is swapped for a buffer only while the host starts, and the finally block
        // restores it even when startup throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        String screen;
        try {
            screen = new ExampleHost(dir).run("show");
        } finally {
            System.setErr(err);
        }

        assertTrue(log.toString().contains("ConfigSync ready."));
        assertTrue(screen.contains("button: Save Settings\nbutton: Load Settings"));
    }

    @Test
    void saveSettingsGivesACodeAndKeepsTheFiles() throws Exception {
        write(dir.resolve("options.txt"), "fov:90");
        ExampleHost host = new ExampleHost(dir);

        String screen = host.run("click Save Settings");

        String code = Files.readString(dir.resolve("config/configsync/last-code.txt"));
        // The code in last-code.txt must match the one shown on screen, the clipboard, the README
        // and the copy of options.txt under codes/<code>. With no cloud set up, saving is also
        // expected to write a cloud.properties containing YOUR-CONFIGSYNC-WORKER.
        assertTrue(screen.contains("text: Your code is " + code + "\ntext: Expires in 72 hours"));
        assertTrue(screen.endsWith("clipboard: " + code));
        assertTrue(Files.readString(dir.resolve("Settings Code/README.txt")).contains(code));
        assertEquals("fov:90", Files.readString(dir.resolve("config/configsync/codes/" + code + "/options.txt")));
        assertTrue(Files.readString(dir.resolve("config/configsync/cloud.properties")).contains("YOUR-CONFIGSYNC-WORKER"));
        // The done button's label carries the code, and pressing it must bring back the title
        // screen with its Save Settings button.
        assertTrue(host.run("click Done - " + code).contains("button: Save Settings"));
    }

    @Test
    void loadSettingsRestoresACodeSavedInAnotherInstance() throws Exception {
        Path a = dir.resolve("instances/a/minecraft");
        Path b = Files.createDirectories(dir.resolve("instances/b/minecraft"));
        write(a.resolve("config/sodium.json"), "{}");
        new ExampleHost(a).run("click Save Settings");
        ExampleHost host = new ExampleHost(b);

        host.run("click Load Settings");
        // The code is read from last-code.txt in the launcher folder above instances, not in
        // instance a, so saving from an instance is expected to record it there too.
        host.run("type " + Files.readString(dir.resolve("configsync/last-code.txt")));

        assertTrue(host.run("click Continue").contains("text: Settings done loading"));
        assertEquals("{}", Files.readString(b.resolve("config/sodium.json")));
    }

    @Test
    void codeScreenAsksForACodeAndReportsAnUnknownOne() throws Exception {
        ExampleHost host = new ExampleHost(dir);
        host.run("click Load Settings");

        // Continue with an empty field must ask for a code instead of loading; an unknown code is
        // expected to fail with a message naming both the code and the cloud URL as possible
        // causes.
        assertTrue(host.run("click Continue").contains("text: Type your code first."));
        host.run("type zzzzzzz");
        assertTrue(host.run("click Continue").contains("text: Load failed. Check code or cloud URL."));
        assertTrue(host.run("click Cancel").contains("button: Load Settings"));
    }
}
