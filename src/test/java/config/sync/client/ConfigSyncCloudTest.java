/*
 * Tests saving and loading settings through the in-memory settings cloud, which is started on a
 * free loopback port before each test and stopped after it. gameDir writes a cloud.properties
 * whose endpoint points at that server, so the mod talks HTTP to it. The tests cover a round trip
 * between two game directories driven through the example host's screens, picking another code
 * when the cloud answers 409, and a failing download of an unknown code.
 */
package config.sync.client;

import static config.sync.client.ConfigSyncBackupTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cloud.SettingsCloudServer;

import com.sun.net.httpserver.HttpServer;

import host.ExampleHost;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_310;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigSyncCloudTest {
    @TempDir
    Path dir;
    private HttpServer server;

    @BeforeEach
    void startCloud() throws IOException {
        // Port 0 lets the system pick a free port; gameDir reads the chosen port back from the
        // server's address.
        server = SettingsCloudServer.start(0);
    }

    @AfterEach
    void stopCloud() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private Path gameDir(String name) throws IOException {
        Path gameDir = dir.resolve(name);
        write(gameDir.resolve("config/configsync/cloud.properties"),
                "endpoint=http://127.0.0.1:" + server.getAddress().getPort() + "/\n");
        return gameDir;
    }

    @Test
    void settingsSavedInOneGameDirectoryLoadInAnotherThroughTheCloud() throws Exception {
        Path a = gameDir("a");
        Path b = gameDir("b");
        write(a.resolve("options.txt"), "fov:70");
        String saved = new ExampleHost(a).run("click Save Settings");
        ExampleHost host = new ExampleHost(b);

        host.run("click Load Settings");
        // The code is the text after the last "clipboard: ", and 11 is the length of that label;
        // run always ends its output with the clipboard line.
        host.run("type " + saved.substring(saved.lastIndexOf("clipboard: ") + 11));

        assertTrue(host.run("click Continue").contains("text: Settings done loading"));
        assertEquals("fov:70", Files.readString(b.resolve("options.txt")));
    }

    @Test
    void savedCodeIsTheOneTheCloudTookWhenItsFirstWasTaken() throws Exception {
        Path a = gameDir("a");
        // Points this directory at /taken, so its uploads go to /taken/upload and reach the
        // handler below instead of the stub's /upload.
        write(a.resolve("config/configsync/cloud.properties"),
                "endpoint=http://127.0.0.1:" + server.getAddress().getPort() + "/taken\n");
        List<String> codes = new ArrayList<>();
        server.createContext("/taken/upload", exchange -> {
            // Drops the leading "code=" (5 characters) to record the code the mod asked for; this
            // relies on the query holding only that parameter.
            codes.add(exchange.getRequestURI().getQuery().substring(5));
            byte[] body = codes.get(codes.size() - 1).getBytes();
            // The first request gets 409, as if its code were taken, and each later one gets 200,
            // both echoing the code. So codes.get(1) is the code the mod should settle on.
            exchange.sendResponseHeaders(codes.size() == 1 ? 409 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });

        String screen = new ExampleHost(a).run("click Save Settings");

        // The screen, the clipboard and the README must all show the code that was accepted with
        // 200, not the refused first one.
        assertTrue(screen.contains("text: Your code is " + codes.get(1)));
        assertTrue(screen.endsWith("clipboard: " + codes.get(1)));
        assertTrue(Files.readString(a.resolve("Settings Code/README.txt")).contains(codes.get(1)));
    }

    @Test
    void takenCodeGetsAnotherAndUnknownCodeFails() throws Exception {
        class_310 client = new class_310(gameDir("a").toFile());

        // Against the stub server, the first upload of a free code returns it unchanged. A second
        // upload of the same code gets 409 and is expected to return some other code. A download
        // of a code never uploaded gets 404 and is expected to surface as an IOException.
        assertEquals("abc1234", ConfigSyncCloud.upload(client, "abc1234"));
        assertNotEquals("abc1234", ConfigSyncCloud.upload(client, "abc1234"));
        assertThrows(IOException.class, () -> ConfigSyncCloud.download(client, "zzzzzzz"));
    }
}
