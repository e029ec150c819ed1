// Stand-in for Sophisticated Core's UpgradeHandler, which no registry here serves: a backpack's
// upgrade slots, kept like its item slots under a key of their own.
package net.p3pp3rf1y.sophisticatedcore.upgrades;

import net.minecraft.nbt.CompoundTag;
import net.p3pp3rf1y.sophisticatedcore.inventory.InventoryHandler;

public class UpgradeHandler extends InventoryHandler {
    public UpgradeHandler(int slots, CompoundTag contents) {
        super(slots, contents, "upgradeInventory");
    }
}
