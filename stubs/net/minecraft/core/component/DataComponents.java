// Stand-in for Minecraft 1.21.1's DataComponents, which no registry here serves.
package net.minecraft.core.component;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;

public final class DataComponents {
    /**
     * Only the non-empty stacks are saved, in order, so reading them back loses their slot
     * positions; the game's container component keeps each stack's slot index.
     */
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container",
            ItemContainerContents::nonEmptyItemsCopy, ItemContainerContents::fromItems);
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = register("bundle_contents",
            BundleContents::itemsCopy, BundleContents::new);

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String name, Function<T, List<ItemStack>> items, Function<List<ItemStack>, T> fromItems) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, ResourceLocation.fromNamespaceAndPath("minecraft", name),
                new DataComponentType<>(value -> writeItems(items.apply(value)), tag -> fromItems.apply(readItems(tag))));
    }

    private static CompoundTag writeItems(List<ItemStack> stacks) {
        ListTag list = new ListTag();
        stacks.forEach(stack -> list.add(stack.saveOptional(null)));
        CompoundTag tag = new CompoundTag();
        tag.put("items", list);
        return tag;
    }

    private static List<ItemStack> readItems(CompoundTag tag) {
        ListTag list = tag.getList("items", Tag.TAG_COMPOUND);
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            stacks.add(ItemStack.parseOptional(null, list.getCompound(i)));
        }
        return stacks;
    }
}
