/*
 * Adds Save Settings and Load Settings buttons to the title screen's widgets. Saving looks for a
 * short code not yet used locally, copies it, writes a local bundle and a readme, and opens the
 * saved-code screen. It then uploads on a background thread. If the cloud answers with a different
 * code, the readme is rewritten and the screen is replaced on the client thread. Loading opens the
 * code-entry screen with the title screen as parent.
 */
package config.sync.client.mixin;

import config.sync.client.ConfigSyncBackup;
import config.sync.client.ConfigSyncCloud;
import config.sync.client.ConfigSyncCodeScreen;
import config.sync.client.ConfigSyncSavedCodeScreen;

import java.io.IOException;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_442.class)
public abstract class TitleScreenOverlayMixin extends class_437 {
    private static final int BUTTON_WIDTH = 180;
    private static final int BUTTON_HEIGHT = 20;

    /**
     * The save handler sets this to "Saving..." or "Save failed".
     */
    private String configSyncStatus = "";

    /**
     * This constructor only satisfies the superclass. Mixin members are merged into the title
     * screen, whose own constructor runs.
     */
    protected TitleScreenOverlayMixin() {
        super(class_2561.method_43473());
    }

    /**
     * Injected at the end of the title screen's widget setup, so these buttons are added after its
     * own each time that method runs.
     */
    @Inject(method = "method_25426", at = @At("TAIL"))
    private void configsync$init(CallbackInfo info) {
        int x = configsync$x();
        int y = configsync$y();

        method_37063(class_4185.method_46430(class_2561.method_43470("Save Settings"), button -> configsync$saveSettings())
            .method_46434(x, y, BUTTON_WIDTH, BUTTON_HEIGHT)
            .method_46431());

        method_37063(class_4185.method_46430(class_2561.method_43470("Load Settings"), button -> field_22787.method_1507(new ConfigSyncCodeScreen(this)))
            .method_46434(x, y + 24, BUTTON_WIDTH, BUTTON_HEIGHT)
            .method_46431());
    }

    private void configsync$saveSettings() {
        configSyncStatus = "Saving...";
        try {
            // The code reaches the clipboard and local files before the confirmation screen opens.
            // The upload starts only after every local step succeeds, so an IOException skips the
            // upload.
            String localCode = configsync$newLocalCode();
            field_22787.field_1774.method_1455(localCode);
            ConfigSyncBackup.saveLocalCodeBundle(field_22787, localCode);
            ConfigSyncBackup.writeSettingsCodeReadme(field_22787, localCode);
            field_22787.method_1507(new ConfigSyncSavedCodeScreen(this, localCode));
            configsync$tryCloudUpload(localCode);
        } catch (IOException e) {
            configSyncStatus = "Save failed";
        }
    }

    private String configsync$newLocalCode() throws IOException {
        // Each attempt draws a fresh code and checks it against existing local bundles. After 64
        // collisions it throws, which the save handler turns into "Save failed".
        for (int attempt = 0; attempt < 64; attempt++) {
            String code = ConfigSyncCloud.createShortCode();
            if (!ConfigSyncBackup.localCodeExists(field_22787, code)) {
                return code;
            }
        }
        throw new IOException("Could not create a unique local code.");
    }

    private void configsync$tryCloudUpload(String code) {
        new Thread(() -> {
            try {
                String cloudCode = ConfigSyncCloud.upload(field_22787, code);
                // Only a differing cloud code triggers a new readme and screen. The screen change
                // goes through execute because this runs on the upload thread. Upload errors are
                // swallowed, which keeps the local code.
                if (!cloudCode.equals(code)) {
                    ConfigSyncBackup.writeSettingsCodeReadme(field_22787, cloudCode);
                    field_22787.execute(() -> field_22787.method_1507(new ConfigSyncSavedCodeScreen(this, cloudCode)));
                }
            } catch (IOException | InterruptedException ignored) {
            }
        }, "ConfigSync Cloud Upload").start();
    }

    private int configsync$x() {
        // Right-aligns the buttons with a 12-pixel margin, never left of x=12. For example, a
        // width of 854 gives 854-180-12=662.
        return Math.max(12, field_22789 - BUTTON_WIDTH - 12);
    }

    private int configsync$y() {
        // A quarter of the height plus 74, at least 48. For example, a height of 480 gives 194 for
        // Save and 218 for Load.
        return Math.max(48, field_22790 / 4 + 74);
    }
}
