// Stand-in for Minecraft 1.21.1's InteractionResult, which no registry here serves.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    FAIL
}
