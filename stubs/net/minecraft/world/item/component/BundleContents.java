// Stand-in for Minecraft 1.21.1's BundleContents, which no registry here serves.
package net.minecraft.world.item.component;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public record BundleContents(List<ItemStack> items) {
    public boolean isEmpty() {
        return items.isEmpty();
    }

    public List<ItemStack> itemsCopy() {
        return items.stream().map(ItemStack::copy).toList();
    }
}
