// Stand-in for NeoForge 21.1's ItemCapability, which no registry here serves. Providers are given
// per item, the part of capability registration that the host does.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ItemCapability<T, C> {
    private final Map<Item, Function<ItemStack, T>> providers = new HashMap<>();

    public void registerItem(Item item, Function<ItemStack, T> provider) {
        providers.put(item, provider);
    }

    public T getCapability(ItemStack stack) {
        Function<ItemStack, T> provider = providers.get(stack.getItem());
        return provider == null ? null : provider.apply(stack);
    }
}
