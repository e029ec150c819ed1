// Stand-in for Sophisticated Backpacks' BackpackWrapper, which no registry here serves. The
// storage UUID is kept on the stack; the handlers load from and save to that UUID's contents.
package net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.p3pp3rf1y.sophisticatedbackpacks.SophisticatedBackpacks;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackItem;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackStorage;
import net.p3pp3rf1y.sophisticatedcore.inventory.InventoryHandler;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeHandler;

public class BackpackWrapper implements IBackpackWrapper {
    private final ItemStack backpack;
    private int numberOfInventorySlots;
    private int numberOfUpgradeSlots;
    private InventoryHandler inventoryHandler;
    private UpgradeHandler upgradeHandler;

    private BackpackWrapper(ItemStack backpack) {
        this.backpack = backpack;
        if (backpack.getItem() instanceof BackpackItem item) {
            setSlotNumbers(item.getNumberOfSlots(), item.getNumberOfUpgradeSlots());
        }
    }

    public static IBackpackWrapper fromStack(ItemStack stack) {
        return new BackpackWrapper(stack);
    }

    @Override
    public ItemStack getBackpack() {
        return backpack;
    }

    @Override
    public Optional<UUID> getContentsUuid() {
        return Optional.ofNullable(backpack.get(SophisticatedBackpacks.STORAGE_UUID));
    }

    @Override
    public void setContentsUuid(UUID uuid) {
        backpack.set(SophisticatedBackpacks.STORAGE_UUID, uuid);
        onContentsNbtUpdated();
    }

    @Override
    public void removeContentsUUIDTag() {
        backpack.remove(SophisticatedBackpacks.STORAGE_UUID);
        onContentsNbtUpdated();
    }

    @Override
    public void setSlotNumbers(int numberOfInventorySlots, int numberOfUpgradeSlots) {
        this.numberOfInventorySlots = numberOfInventorySlots;
        this.numberOfUpgradeSlots = numberOfUpgradeSlots;
        onContentsNbtUpdated();
    }

    @Override
    public InventoryHandler getInventoryHandler() {
        if (inventoryHandler == null) {
            inventoryHandler = new InventoryHandler(numberOfInventorySlots, contents());
        }
        return inventoryHandler;
    }

    @Override
    public UpgradeHandler getUpgradeHandler() {
        if (upgradeHandler == null) {
            upgradeHandler = new UpgradeHandler(numberOfUpgradeSlots, contents());
        }
        return upgradeHandler;
    }

    /** Drops the handlers, so the next call loads them again from the stored contents. */
    @Override
    public void onContentsNbtUpdated() {
        inventoryHandler = null;
        upgradeHandler = null;
    }

    private CompoundTag contents() {
        // Without a UUID on the stack this throws NoSuchElementException; Sophisticated Backpacks
        // instead creates and stores a new UUID.
        return BackpackStorage.get().getOrCreateBackpackContents(getContentsUuid().orElseThrow());
    }
}
