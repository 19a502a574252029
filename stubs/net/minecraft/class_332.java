// Stand-in for Minecraft's draw context (intermediary class_332), not the real game: no renderer, it keeps the texts it is given.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    public final List<String> drawnTexts = new ArrayList<>();

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
    }

    public void method_27534(class_327 renderer, class_2561 text, int centerX, int y, int color) {
        drawnTexts.add(text.toString());
    }

    public void method_25300(class_327 renderer, String text, int centerX, int y, int color) {
        drawnTexts.add(text);
    }
}
