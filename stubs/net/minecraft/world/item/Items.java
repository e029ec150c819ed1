// Stand-in for Minecraft 1.21.1's Items, which no registry here serves: air and the few vanilla
// items that the example and tests use, registered when the class loads.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item AIR = register("air");
    public static final Item STONE = register("stone");
    public static final Item DIAMOND = register("diamond");
    public static final Item PAPER = register("paper");
    public static final Item HOPPER = register("hopper");
    public static final Item SHULKER_BOX = register("shulker_box");
    public static final Item BUNDLE = register("bundle");

    private Items() {
    }

    private static Item register(String name) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("minecraft", name), new Item());
    }
}
