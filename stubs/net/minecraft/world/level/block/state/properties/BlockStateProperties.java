// Stand-in for Minecraft 1.21.1's BlockStateProperties, which no registry here serves.
package net.minecraft.world.level.block.state.properties;

public final class BlockStateProperties {
    public static final Property<Boolean> WATERLOGGED = new Property<>("waterlogged");

    private BlockStateProperties() {
    }
}
