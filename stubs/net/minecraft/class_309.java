// Stand-in for Minecraft's keyboard (intermediary class_309), not the real game: keeps the clipboard's text.
package net.minecraft;

public class class_309 {
    private String clipboard = "";

    /**
     * Keeps the text in memory; the game sets the system clipboard.
     */
    public void method_1455(String text) {
        clipboard = text;
    }

    public String clipboard() {
        return clipboard;
    }
}
