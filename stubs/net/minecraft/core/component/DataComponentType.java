// Stand-in for Minecraft 1.21.1's DataComponentType, which no registry here serves. Its codec is
// a pair of functions to and from a CompoundTag, so a stack saves and parses its components.
package net.minecraft.core.component;

import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;

public record DataComponentType<T>(Function<T, CompoundTag> write, Function<CompoundTag, T> read) {
}
