/* Stand-in for the game's key press: Enter 40, Escape 41, Backspace 42, Tab 43, Down 81, Up 82, keypad Enter 88. */
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
