/* Stand-in for Minecraft's Font: every character 6 px wide, lines 9 px high, greedy word wrap. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * 6;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public String plainSubstrByWidth(String text, int width) {
        int chars = Math.min(text.codePointCount(0, text.length()), Math.max(0, width / 6));
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }

    public int wordWrapHeight(Component text, int width) {
        return split(text.getString(), width).size() * lineHeight;
    }

    /** Lines of at most width pixels, broken at spaces; a word wider than that keeps a line to itself. */
    public List<String> split(String text, int width) {
        List<String> lines = new ArrayList<>();
        String line = null;
        for (String word : text.split(" ")) {
            if (line == null) line = word;
            else if (width(line + " " + word) <= width) line = line + " " + word;
            else { lines.add(line); line = word; }
        }
        lines.add(line == null ? "" : line);
        return lines;
    }
}
