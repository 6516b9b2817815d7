// Stand-in for the game's Button: a label, bounds and a press action; it prints as its label and bounds.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/**
 * Unlike the game's Button, which derives from AbstractButton, this one stands alone, so a
 * screen's children are buttons only.
 */
public class Button {
    private final Component message;
    private final OnPress onPress;
    private final int x, y, width, height;

    private Button(Builder builder) {
        message = builder.message; onPress = builder.onPress;
        x = builder.x; y = builder.y; width = builder.width; height = builder.height;
    }

    public static Builder builder(Component message, OnPress onPress) { return new Builder(message, onPress); }
    public Component getMessage() { return message; }
    public void onPress() { onPress.onPress(this); }
    @Override public String toString() { return "button '" + message.getString() + "' at " + x + ", " + y + ", " + width + " x " + height; }

    public interface OnPress { void onPress(Button button); }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, width = 150, height = 20;

        private Builder(Component message, OnPress onPress) { this.message = message; this.onPress = onPress; }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x; this.y = y; this.width = width; this.height = height;
            return this;
        }

        public Button build() { return new Button(this); }
    }
}
