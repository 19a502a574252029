// Stand-in for Minecraft's button (intermediary class_4185), not the real game: a label and what pressing it does.
package net.minecraft;

public class class_4185 {
    private final class_2561 message;
    private final PressAction onPress;

    private class_4185(class_2561 message, PressAction onPress) {
        this.message = message;
        this.onPress = onPress;
    }

    public static Builder method_46430(class_2561 message, PressAction onPress) {
        return new Builder(new class_4185(message, onPress));
    }

    public String label() {
        return message.toString();
    }

    public void press() {
        onPress.onPress(this);
    }

    public interface PressAction {
        void onPress(class_4185 button);
    }

    public static final class Builder {
        private final class_4185 button;

        private Builder(class_4185 button) {
            this.button = button;
        }

        /**
         * Position and size are ignored here, unlike Minecraft's builder, which sets the button's
         * bounds.
         */
        public Builder method_46434(int x, int y, int width, int height) {
            return this;
        }

        public class_4185 method_46431() {
            return button;
        }
    }
}
