// Stand-in for Minecraft 1.21.1's BlockEntity, which no registry here serves.
package net.minecraft.world.level.block.entity;

public class BlockEntity {
    public void setChanged() {
        // Marks the chunk for saving in the game; there is no chunk to save here.
    }
}
