/*
 * Sends settings snapshots to an HTTP endpoint set in config/configsync/cloud.properties and
 * fetches them back by code. upload zips the active settings through ConfigSyncBackup, POSTs them
 * under a short code and returns the code the server reports. download GETs a zip by code and
 * hands the bytes to ConfigSyncBackup.restoreSettingsZip. All calls share one HttpClient and one
 * SecureRandom, and every code sent is at most seven lower-case letters or digits.
 */
package config.sync.client;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Locale;
import java.util.Properties;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class ConfigSyncCloud {
    /**
     * 31 symbols: the lower-case letters except i, l and o, plus the digits 2 to 9. Seven picks
     * give 31^7, about 27.5 billion, possible codes.
     */
    private static final String CODE_ALPHABET = "abcdefghjkmnpqrstuvwxyz23456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Connection setup gives up after 12 seconds. Each request also sets its own 45-second timeout
     * for the response.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(12))
            .build();

    private ConfigSyncCloud() {
    }

    public static String upload(class_310 client, String requestedCode) throws IOException, InterruptedException {
        CloudConfig config = readConfig(client);
        Path zip = ConfigSyncBackup.createSettingsZip(client);
        // A null or blank request gets a random code. Any other request is cleaned, so
        // 'My-Code-123' is sent as 'mycode1'.
        String code = requestedCode == null || requestedCode.isBlank() ? createShortCode() : cleanCode(requestedCode);

        // A 409 means the code is taken; retry with fresh random codes.
        for (int i = 0; i < 8; i++) {
            // Only the first of the eight attempts uses this code, and each attempt after a 409
            // uses a new random one. The same zip file is sent again each time.
            String candidate = i == 0 ? code : createShortCode();
            HttpRequest request = HttpRequest.newBuilder(config.resolve("/upload?code=" + URLEncoder.encode(candidate, StandardCharsets.UTF_8)))
                    .timeout(Duration.ofSeconds(45))
                    .header("Content-Type", "application/zip")
                    .POST(HttpRequest.BodyPublishers.ofFile(zip))
                    .build();
            HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() == 409) {
                continue;
            }
            if (response.statusCode() < 200 || response.statusCode() >= 300) {
                throw new IOException("Cloud upload failed: " + response.statusCode() + " " + response.body());
            }
            // The trimmed, lower-cased body is taken as the stored code, which can differ from the
            // one requested.
            return response.body().trim().toLowerCase(Locale.ROOT);
        }

        // Reached only when all eight attempts got 409.
        throw new IOException("Could not create a unique code.");
    }

    public static void download(class_310 client, String code) throws IOException, InterruptedException {
        // A null or blank code fails before the config is read or any request is sent.
        if (code == null || code.isBlank()) {
            throw new IOException("Clipboard has no code.");
        }

        CloudConfig config = readConfig(client);
        HttpRequest request = HttpRequest.newBuilder(config.resolve("/download/" + URLEncoder.encode(cleanCode(code), StandardCharsets.UTF_8)))
                .timeout(Duration.ofSeconds(45))
                .GET()
                .build();
        HttpResponse<byte[]> response = HTTP.send(request, HttpResponse.BodyHandlers.ofByteArray());
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IOException("Cloud download failed: " + response.statusCode());
        }

        ConfigSyncBackup.restoreSettingsZip(client, response.body());
    }

    /**
     * Always exactly seven characters from CODE_ALPHABET, drawn with SecureRandom.
     */
    public static String createShortCode() {
        StringBuilder builder = new StringBuilder(7);
        for (int i = 0; i < 7; i++) {
            builder.append(CODE_ALPHABET.charAt(RANDOM.nextInt(CODE_ALPHABET.length())));
        }
        return builder.toString();
    }

    private static String cleanCode(String code) {
        String clean = code.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        // For example, 'ABC-DEF-GH9' becomes 'abcdefgh9' and is then cut to 'abcdefg'.
        return clean.length() > 7 ? clean.substring(0, 7) : clean;
    }

    private static CloudConfig readConfig(class_310 client) throws IOException {
        Path gameDir = client.field_1697.toPath().toAbsolutePath().normalize();
        // This is always the instance's own config/configsync, even when ConfigSyncBackup keeps
        // its snapshot in a folder shared between instances.
        Path file = gameDir.resolve("config").resolve("configsync").resolve("cloud.properties");
        Files.createDirectories(file.getParent());
        // A missing file is created with one endpoint line. The check below rejects that value, so
        // no request is sent until the user edits it.
        if (!Files.exists(file)) {
            Files.writeString(file, """
                    endpoint=https://YOUR-CONFIGSYNC-WORKER.workers.dev
                    """);
        }

        Properties properties = new Properties();
        try (var reader = Files.newBufferedReader(file)) {
            properties.load(reader);
        }

        String endpoint = properties.getProperty("endpoint", "").trim();
        if (endpoint.isBlank() || endpoint.contains("YOUR-CONFIGSYNC-WORKER")) {
            throw new IOException("Set endpoint in config/configsync/cloud.properties");
        }
        // Trailing slashes are removed because resolve appends paths that start with '/'. An
        // endpoint ending in two slashes would otherwise produce '///upload'.
        return new CloudConfig(URI.create(endpoint.replaceAll("/+$", "")));
    }

    @Environment(EnvType.CLIENT)
    private record CloudConfig(URI endpoint) {
        /**
         * Uses string concatenation rather than URI.resolve, so any path already in the endpoint
         * is kept in front of the added path.
         */
        URI resolve(String path) {
            return URI.create(endpoint + path);
        }
    }
}
