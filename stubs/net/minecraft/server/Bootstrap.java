// Stand-in for Minecraft 1.21.1's Bootstrap, which no registry here serves: loading the vanilla
// registry classes registers air, the vanilla entries used and the vanilla data components.
package net.minecraft.server;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public final class Bootstrap {
    private Bootstrap() {
    }

    public static void bootStrap() {
        // Reading one field of each class loads it, and loading it registers its entries.
        Object[] loaded = {Blocks.AIR, Items.AIR, DataComponents.CONTAINER};
    }
}
