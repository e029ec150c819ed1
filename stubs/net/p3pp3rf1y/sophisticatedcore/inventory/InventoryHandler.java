// Stand-in for Sophisticated Core's InventoryHandler, which no registry here serves: a backpack's
// item slots, loaded from its storage contents and written back there on saveInventory().
package net.p3pp3rf1y.sophisticatedcore.inventory;

import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.items.ItemStackHandler;

public class InventoryHandler extends ItemStackHandler {
    private final CompoundTag contents;
    private final String key;

    public InventoryHandler(int slots, CompoundTag contents) {
        this(slots, contents, "inventory");
    }

    protected InventoryHandler(int slots, CompoundTag contents, String key) {
        super(slots);
        this.contents = contents;
        this.key = key;
        deserializeNBT(null, contents.getCompound(key));
    }

    public void saveInventory() {
        contents.put(key, serializeNBT(null));
    }
}
