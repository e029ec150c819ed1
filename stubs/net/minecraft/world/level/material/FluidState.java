// Stand-in for Minecraft 1.21.1's FluidState, which no registry here serves.
package net.minecraft.world.level.material;

public record FluidState(Fluid getType) {
}
