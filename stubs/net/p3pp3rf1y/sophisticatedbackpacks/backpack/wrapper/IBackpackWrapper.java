// Stand-in for Sophisticated Backpacks' IBackpackWrapper, which no registry here serves.
package net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;
import net.p3pp3rf1y.sophisticatedcore.inventory.InventoryHandler;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeHandler;

public interface IBackpackWrapper {
    ItemStack getBackpack();

    Optional<UUID> getContentsUuid();

    void setContentsUuid(UUID uuid);

    void removeContentsUUIDTag();

    void setSlotNumbers(int numberOfInventorySlots, int numberOfUpgradeSlots);

    InventoryHandler getInventoryHandler();

    UpgradeHandler getUpgradeHandler();

    void onContentsNbtUpdated();
}
