/* Stand-in for the game's mouse button event: button 0 is the left button and 1 the right. */
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
