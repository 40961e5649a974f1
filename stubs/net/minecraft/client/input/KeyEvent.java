/* Stand-in for the game's key press: Enter 257, Escape 256, Backspace 259, Tab 258, Down 264, Up 265, keypad Enter 335. */
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
