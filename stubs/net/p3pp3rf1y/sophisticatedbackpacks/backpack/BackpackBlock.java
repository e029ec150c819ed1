// Stand-in for Sophisticated Backpacks' BackpackBlock, which no registry here serves.
package net.p3pp3rf1y.sophisticatedbackpacks.backpack;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class BackpackBlock extends Block implements EntityBlock {
    public static final Property<Direction> FACING = new Property<>("facing");

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Position and state are ignored here; the real entity receives both.
        return new BackpackBlockEntity();
    }
}
