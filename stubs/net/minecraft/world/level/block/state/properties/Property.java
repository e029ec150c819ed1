// Stand-in for Minecraft 1.21.1's block state Property, which no registry here serves.
package net.minecraft.world.level.block.state.properties;

public record Property<T>(String name) {
}
