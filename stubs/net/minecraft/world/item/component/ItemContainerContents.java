// Stand-in for Minecraft 1.21.1's ItemContainerContents, which no registry here serves.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public record ItemContainerContents(List<ItemStack> items) {
    /**
     * Trailing empty stacks are kept; the game's version trims them.
     */
    public static ItemContainerContents fromItems(List<ItemStack> items) {
        return new ItemContainerContents(items.stream().map(ItemStack::copy).toList());
    }

    public List<ItemStack> nonEmptyItemsCopy() {
        return items.stream().filter(stack -> !stack.isEmpty()).map(ItemStack::copy).toList();
    }
}
