/* Stand-in for the game's mouse button event: button 1 is the left button and 3 the right. */
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
