/* Stand-in for Minecraft's Button: a labelled rectangle that runs its action when pressed. */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/**
 * Extends no widget class and keeps final bounds, unlike Minecraft's Button, an AbstractWidget
 * that can be moved and relabelled.
 */
public class Button {
    public final Component message;
    public final OnPress onPress;
    public final int x;
    public final int y;
    public final int width;
    public final int height;
    public boolean active = true;

    private Button(Component message, OnPress onPress, int x, int y, int width, int height) {
        this.message = message;
        this.onPress = onPress;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, width = 150, height = 20;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            return this;
        }

        public Button build() {
            return new Button(message, onPress, x, y, width, height);
        }
    }
}
