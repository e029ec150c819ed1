// Stand-in for Sophisticated Backpacks' BackpackBlockEntity, which no registry here serves: the
// entity of a placed backpack, holding the backpack's stack.
package net.p3pp3rf1y.sophisticatedbackpacks.backpack;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackWrapper;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.IBackpackWrapper;

public class BackpackBlockEntity extends BlockEntity {
    private ItemStack backpack = ItemStack.EMPTY;

    public void setBackpack(ItemStack backpack) {
        this.backpack = backpack;
    }

    public IBackpackWrapper getBackpackWrapper() {
        return BackpackWrapper.fromStack(backpack);
    }

    public void refreshRenderState() {
        // Tells the client renderer what to draw; there is no renderer here.
    }
}
