// Stand-in for Minecraft 1.21.1's MutableComponent, which no registry here serves.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent withStyle(ChatFormatting style) {
        // Colours are the client's to draw.
        return this;
    }

    @Override
    public String getString() {
        return text;
    }
}
