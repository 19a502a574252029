// Stand-in for Minecraft's game options (intermediary class_315), not the real game: writing and loading do nothing.
package net.minecraft;

public class class_315 {
    public void method_1640() {
    }

    public void method_1636() {
    }
}
