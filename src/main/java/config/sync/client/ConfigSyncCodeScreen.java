/*
 * Screen where the user types a settings code. Continue first tries
 * ConfigSyncBackup.loadLocalCodeBundle and falls back to ConfigSyncCloud.download. Loading runs on
 * its own thread, and the outcome text returns through client.execute into the status field drawn
 * inside the panel. Cancel hands the parent screen back to the client.
 */
package config.sync.client;

import java.io.IOException;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class ConfigSyncCodeScreen extends class_437 {
    /**
     * The screen that Cancel returns to.
     */
    private final class_437 parent;
    private class_342 codeField;
    /**
     * Written by loadCode and by tasks queued on client.execute, and drawn by method_25394.
     */
    private String status = "Enter code here";

    public ConfigSyncCodeScreen(class_437 parent) {
        super(class_2561.method_43470("Enter code here"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        int centerX = this.field_22789 / 2;
        // Layout anchor shared with method_25394. The field sits 28 pixels below it and the
        // buttons 56 below, and the two buttons, 98 + 4 + 98 pixels, span the field's 200-pixel
        // width.
        int y = this.field_22790 / 2 - 50;

        this.codeField = new class_342(this.field_22793, centerX - 100, y + 28, 200, 20, class_2561.method_43470("Settings code"));
        this.codeField.method_1880(32);
        this.codeField.method_47404(class_2561.method_43470("Enter code here"));
        this.method_37063(this.codeField);
        this.method_48265(this.codeField);

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Continue"), button -> loadCode())
                .method_46434(centerX - 100, y + 56, 98, 20)
                .method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Cancel"), button -> method_25419())
                .method_46434(centerX + 2, y + 56, 98, 20)
                .method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        int centerX = this.field_22789 / 2;
        int y = this.field_22790 / 2 - 50;
        context.method_25294(0, 0, this.field_22789, this.field_22790, 0xE0000000);
        // Two stacked fills form the panel. The first spans 130 pixels either side of centerX from
        // y-14 to y+92, and the second is inset by one pixel on each side.
        context.method_25294(centerX - 130, y - 14, centerX + 130, y + 92, 0xF0101010);
        context.method_25294(centerX - 129, y - 13, centerX + 129, y + 91, 0xFF202020);
        context.method_27534(this.field_22793, this.field_22785, centerX, y, 0xFFFFFF);
        context.method_25300(this.field_22793, this.status, centerX, y + 14, 0xD7DEE8);
        // super.method_25394 is called after the fills and text, so anything it draws lies on top
        // of them.
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public void method_25419() {
        // The Cancel button calls this, and it passes the stored parent to method_1507 of the
        // client from class_310.method_1551.
        class_310.method_1551().method_1507(this.parent);
    }

    private void loadCode() {
        // Only surrounding whitespace is removed here. The rest of the cleaning happens inside
        // ConfigSyncBackup and ConfigSyncCloud.
        String code = this.codeField.method_1882().trim();
        if (code.isBlank()) {
            this.status = "Type your code first.";
            return;
        }

        // Set at once on the calling thread. The thread below replaces it on success or when it
        // catches an IOException or InterruptedException.
        this.status = "Loading...";
        // Local bundles are tried first; the cloud is only contacted when none matches.
        new Thread(() -> {
            class_310 client = class_310.method_1551();
            try {
                // A false result means no local bundle matched. The code is then cut to seven
                // characters inside ConfigSyncCloud.download before it is requested.
                if (!ConfigSyncBackup.loadLocalCodeBundle(client, code)) {
                    ConfigSyncCloud.download(client, code);
                }
                // Status changes are queued through client.execute and are not written from this
                // thread.
                client.execute(() -> this.status = "Settings done loading");
            } catch (IOException | InterruptedException exception) {
                // A failed download, a cloud endpoint that has not been set and a failed local
                // restore all end here with the same text.
                client.execute(() -> this.status = "Load failed. Check code or cloud URL.");
            }
        }, "ConfigSync Cloud Download").start();
    }
}
