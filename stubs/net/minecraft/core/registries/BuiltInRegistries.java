// Stand-in for Minecraft 1.21.1's BuiltInRegistries, which no registry here serves.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    private static final ResourceLocation AIR = ResourceLocation.fromNamespaceAndPath("minecraft", "air");
    /**
     * Never frozen, unlike the game's, which refuse entries after loading.
     */
    public static final Registry<Item> ITEM = new Registry<>(AIR);
    public static final Registry<Block> BLOCK = new Registry<>(AIR);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = new Registry<>(null);

    private BuiltInRegistries() {
    }
}
