/*
 * Client-only confirmation screen for a saved settings code. Building its widgets puts the code on
 * the clipboard and adds a button that shows the code, a button that copies it again and a Done
 * button. Rendering draws a framed panel with the title, the code and an expiry note behind those
 * buttons. Closing returns to the screen that opened it.
 */
package config.sync.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class ConfigSyncSavedCodeScreen extends class_437 {
    /**
     * The screen shown again when this one closes through method_25419.
     */
    private final class_437 parent;
    private final String code;

    public ConfigSyncSavedCodeScreen(class_437 parent, String code) {
        super(class_2561.method_43470("Settings Saved"));
        this.parent = parent;
        this.code = code;
    }

    @Override
    protected void method_25426() {
        int centerX = field_22789 / 2;
        // The panel is anchored 58 pixels above the vertical centre. The render method repeats
        // this formula, so both must change together or the buttons drift out of the drawn box.
        int top = field_22790 / 2 - 58;

        // The copy runs every time the widgets are built, so the code is already on the clipboard
        // before any click, as the "(copied)" label claims.
        class_310.method_1551().field_1774.method_1455(code);

        method_37063(class_4185.method_46430(class_2561.method_43470("Code: " + code + " (copied)"), button -> copyCode())
            .method_46434(centerX - 130, top + 44, 260, 20)
            .method_46431());
        // Two 126-wide buttons with an 8-pixel gap (centerX-130 to -4 and +4 to +130) span the
        // same 260 pixels as the code button above.
        method_37063(class_4185.method_46430(class_2561.method_43470("Copy Code Again"), button -> copyCode())
            .method_46434(centerX - 130, top + 70, 126, 20)
            .method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Done - " + code), button -> method_25419())
            .method_46434(centerX + 4, top + 70, 126, 20)
            .method_46431());
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        int centerX = field_22789 / 2;
        int top = field_22790 / 2 - 58;
        // Dims the whole screen, then draws a 300-wide border with a 296-wide fill 2 pixels inside
        // it. The fill runs from top-18 to top+110, which covers the button row at top+70 to
        // top+90.
        graphics.method_25294(0, 0, field_22789, field_22790, 0xA0000000);
        graphics.method_25294(centerX - 150, top - 18, centerX + 150, top + 110, 0xF0101010);
        graphics.method_25294(centerX - 148, top - 16, centerX + 148, top + 108, 0xFF202020);
        graphics.method_27534(field_22793, field_22785, centerX, top, 0xFFFFFF);
        graphics.method_27534(field_22793, class_2561.method_43470("Your code is " + code), centerX, top + 16,
            0xFFFFFF);
        graphics.method_27534(field_22793, class_2561.method_43470("Expires in 72 hours"), centerX, top + 28,
            0xD7DEE8);
        // The super call comes last so the buttons draw over the panel.
        super.method_25394(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void method_25419() {
        class_310.method_1551().method_1507(parent);
    }

    private void copyCode() {
        class_310.method_1551().field_1774.method_1455(code);
    }
}
