// Stand-in for what Sophisticated Backpacks registers when it loads, which no registry here
// serves: the backpack items and blocks (item and block under the same id) and the component that
// keeps a backpack's storage UUID on its stack.
package net.p3pp3rf1y.sophisticatedbackpacks;

import java.util.UUID;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackBlock;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackItem;

public final class SophisticatedBackpacks {
    public static final DataComponentType<UUID> STORAGE_UUID = Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE,
            ResourceLocation.fromNamespaceAndPath("sophisticatedcore", "storage_uuid"), new DataComponentType<>(uuid -> {
                CompoundTag tag = new CompoundTag();
                tag.putString("uuid", uuid.toString());
                return tag;
            }, tag -> UUID.fromString(tag.getString("uuid"))));
    public static final BackpackItem BACKPACK = register("backpack", 27, 1);
    public static final BackpackItem IRON_BACKPACK = register("iron_backpack", 54, 2);

    private SophisticatedBackpacks() {
    }

    /** The host's part: loading this class registers everything above, once. */
    public static void register() {
    }

    private static BackpackItem register(String name, int slots, int upgradeSlots) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("sophisticatedbackpacks", name);
        Registry.register(BuiltInRegistries.BLOCK, id, new BackpackBlock());
        return Registry.register(BuiltInRegistries.ITEM, id, new BackpackItem(slots, upgradeSlots));
    }
}
