/*
 * Stand-in for Minecraft's GuiGraphicsExtractor: instead of building render state it records what
 * is drawn (text resolved to strings, fills, outlines, items) so a host can print it and a test can
 * read it.
 */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class GuiGraphicsExtractor {
    /** One drawn element: kind is text, fill, outline or item; text holds the string or item id. */
    public record Drawn(String kind, String text, int x, int y, int width, int height, int color) {
    }

    private final int guiWidth;
    private final List<Drawn> drawn = new ArrayList<>();

    public GuiGraphicsExtractor(int guiWidth) {
        this.guiWidth = guiWidth;
    }

    public int guiWidth() { return guiWidth; }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        drawn.add(new Drawn("fill", "", x0, y0, x1 - x0, y1 - y0, color));
    }

    public void outline(int x, int y, int width, int height, int color) {
        drawn.add(new Drawn("outline", "", x, y, width, height, color));
    }

    public void text(Font font, String text, int x, int y, int color) {
        drawn.add(new Drawn("text", text, x, y, font.width(text), font.lineHeight, color));
    }

    public void text(Font font, Component text, int x, int y, int color) {
        text(font, text.getString(), x, y, color);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color);
    }

    public void textWithWordWrap(Font font, Component text, int x, int y, int width, int color) {
        for (String line : font.split(text.getString(), width)) {
            text(font, line, x, y, color);
            y += font.lineHeight;
        }
    }

    public void item(ItemStack stack, int x, int y) {
        drawn.add(new Drawn("item", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), x, y, 16, 16, -1));
    }

    public List<Drawn> drawn() {
        return drawn;
    }

    /** The strings drawn, in drawing order. */
    public List<String> texts() {
        return drawn.stream().filter(d -> d.kind().equals("text")).map(Drawn::text).toList();
    }

    /** The first text drawn equal to the given string, or null. */
    public Drawn find(String text) {
        return drawn.stream().filter(d -> d.kind().equals("text") && d.text().equals(text)).findFirst().orElse(null);
    }
}
