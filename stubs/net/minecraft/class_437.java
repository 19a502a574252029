// Stand-in for Minecraft's screen (intermediary class_437), not the real game: keeps its widgets and draws nothing.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_437 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;
    public final List<Object> children = new ArrayList<>();

    protected class_437(class_2561 title) {
        field_22785 = title;
    }

    public final void init(class_310 client, int width, int height) {
        field_22787 = client;
        field_22793 = client.textRenderer;
        field_22789 = width;
        field_22790 = height;
        children.clear();
        method_25426();
    }

    protected void method_25426() {
    }

    /**
     * Rendering draws nothing here, unlike Minecraft's screen, which also draws its widgets; only
     * texts a subclass hands to the context reach drawnTexts.
     */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
    }

    public void method_25419() {
    }

    protected <T> T method_37063(T widget) {
        children.add(widget);
        return widget;
    }

    protected void method_48265(Object element) {
    }
}
