// Stand-in for Minecraft's client (intermediary class_310), not the real game: only what ConfigSync and the example host call.
package net.minecraft;

import java.io.File;

public class class_310 {
    private static class_310 instance;

    public final File field_1697;
    public final class_315 field_1690 = new class_315();
    public final class_309 field_1774 = new class_309();
    public final class_327 textRenderer = new class_327();
    public class_437 currentScreen;

    public class_310(File runDirectory) {
        field_1697 = runDirectory;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public void method_1507(class_437 screen) {
        currentScreen = screen;
        if (screen != null) {
            screen.init(this, 320, 240);
        }
    }

    /**
     * Runs at once on the calling thread, unlike the game.
     */
    public void execute(Runnable task) {
        task.run();
    }
}
