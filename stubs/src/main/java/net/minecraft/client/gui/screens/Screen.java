/*
 * Stand-in for Minecraft's Screen: a titled GUI screen with its buttons. It draws its buttons'
 * labels, presses an active button under a click, and closes to no screen.
 */
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<Button> widgets = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    /** Called by the game when the screen opens or the window resizes. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        widgets.clear();
        init();
    }

    protected <T extends Button> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (Button b : widgets) {
            // Buttons become flat fills and centred labels; Minecraft's buttons draw sprite
            // textures instead.
            graphics.fill(b.x, b.y, b.x + b.width, b.y + b.height, b.active ? 0xFF555555 : 0xFF2A2A2A);
            graphics.centeredText(font, b.message, b.x + b.width / 2, b.y + (b.height - 8) / 2,
                    b.active ? 0xFFFFFFFF : 0xFFA0A0A0);
        }
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Any mouse button presses the first active button under the point, with no focus change
        // or click sound as Minecraft gives.
        for (Button b : List.copyOf(widgets)) {
            if (b.active && event.x() >= b.x && event.x() < b.x + b.width && event.y() >= b.y && event.y() < b.y + b.height) {
                b.onPress.onPress(b);
                return true;
            }
        }
        return false;
    }

    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        return false;
    }

    public void tick() {
    }

    public void onClose() {
        // Goes through the stub Gui, where Minecraft's Screen calls Minecraft.setScreen(null).
        minecraft.gui.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }
}
