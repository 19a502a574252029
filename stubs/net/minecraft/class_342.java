// Stand-in for Minecraft's text field (intermediary class_342), not the real game: keeps the text typed into it.
package net.minecraft;

public class class_342 {
    private String text = "";
    private int maxLength = 32;

    public class_342(class_327 renderer, int x, int y, int width, int height, class_2561 message) {
    }

    /**
     * Unlike the game, does not cut text already longer.
     */
    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
    }

    public void method_47404(class_2561 placeholder) {
    }

    public String method_1882() {
        return text;
    }

    public void type(String typed) {
        text = (text + typed).substring(0, Math.min(maxLength, text.length() + typed.length()));
    }
}
