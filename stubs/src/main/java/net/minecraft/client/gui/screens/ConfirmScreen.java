/* Stand-in for Minecraft's ConfirmScreen: a yes/no dialog. */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    public ConfirmScreen(Component title) {
        super(title);
    }
}
