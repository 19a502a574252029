// Stand-in for Minecraft's text renderer (intermediary class_327), not the real game: there is no renderer.
package net.minecraft;

public class class_327 {
}
