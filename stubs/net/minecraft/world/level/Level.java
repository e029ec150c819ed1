// Stand-in for Minecraft 1.21.1's Level, which no registry here serves: a server-side level that
// keeps its block states and block entities by position.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class Level {
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public BlockState getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        blocks.put(pos, state);
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            // Each call makes a new block entity, even for the same block, and the flags are
            // ignored; the game keeps the existing entity when only the state changes.
            blockEntities.put(pos, entityBlock.newBlockEntity(pos, state));
        } else {
            blockEntities.remove(pos);
        }
        return true;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public FluidState getFluidState(BlockPos pos) {
        boolean waterlogged = Boolean.TRUE.equals(getBlockState(pos).getValue(BlockStateProperties.WATERLOGGED));
        return new FluidState(waterlogged ? Fluids.WATER : Fluids.EMPTY);
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.EMPTY;
    }

    public boolean isClientSide() {
        return false;
    }
}
