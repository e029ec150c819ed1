/*
 * Turns item stacks and container snapshots into the NBT that a package carries. Plain stacks go
 * through saveOptional and parseOptional. serializeNestedItemStack first lets the backpack compat
 * layer write a backpack together with its contents, which land under one extra key in the stack
 * tag; the has, get and put helpers handle that key. writeContainerData builds the package tag
 * that the restore filters and placement read: containerType, an items compound keyed by slot
 * number, and an optional compat compound.
 */
package com.talvofen.sneakernet.data;

import com.talvofen.sneakernet.compat.SophisticatedBackpacksCompat;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class ItemNbtUtil {
    /**
     * The key sits beside the stack's own fields such as id and count.
     * hasSophisticatedBackpackItemPayload treats a tag as carrying backpack contents when this key
     * holds a compound.
     */
    private static final String SOPHISTICATED_BACKPACK_ITEM_PAYLOAD_KEY = "sneakernet:sophisticated_backpack";
    // How deep backpacks may nest inside a package, on export and on placement.
    public static final int NESTED_BACKPACK_DEPTH = 8;

    private ItemNbtUtil() {
    }

    public record CompatPayload(String modId, int version, CompoundTag payload) {
    }

    /**
     * writeContainerData writes only containerType, items and compatPayload, and compatPayload may
     * be null.
     */
    public record ContainerNbtData(String containerType,
            Component displayName,
            List<ItemStack> items,
            List<CompoundTag> fluids,
            List<CompoundTag> extras,
            CompatPayload compatPayload) {
    }

    /**
     * Unlike save, saveOptional also accepts an empty stack.
     */
    public static CompoundTag serializeItemStack(final ItemStack stack, final HolderLookup.Provider registryAccess) {
        return stack.saveOptional(registryAccess);
    }

    /**
     * Gives EMPTY when the tag cannot be read.
     */
    public static ItemStack deserializeItemStack(final CompoundTag stackTag, final HolderLookup.Provider registryAccess) {
        return ItemStack.parseOptional(registryAccess, stackTag);
    }

    /**
     * A backpack carries its contents in a payload beside the stack; any other stack, or a
     * backpack without contents, is serialized as a plain item.
     */
    public static CompoundTag serializeNestedItemStack(final ItemStack stack,
            final RegistryAccess registryAccess,
            final ExportContext exportContext) {
        // The outermost stack gets the full NESTED_BACKPACK_DEPTH allowance. Removal of the
        // original storage is registered on exportContext and happens only when the caller runs
        // its cleanups.
        return SophisticatedBackpacksCompat.trySerializeBackpackItem(stack, registryAccess, exportContext, NESTED_BACKPACK_DEPTH)
                .orElseGet(() -> serializeItemStack(stack, registryAccess));
    }

    public static boolean hasSophisticatedBackpackItemPayload(final CompoundTag stackTag) {
        return stackTag.contains(SOPHISTICATED_BACKPACK_ITEM_PAYLOAD_KEY, Tag.TAG_COMPOUND);
    }

    public static CompoundTag getSophisticatedBackpackItemPayload(final CompoundTag stackTag) {
        return stackTag.getCompound(SOPHISTICATED_BACKPACK_ITEM_PAYLOAD_KEY);
    }

    public static void putSophisticatedBackpackItemPayload(final CompoundTag stackTag, final CompoundTag payload) {
        stackTag.put(SOPHISTICATED_BACKPACK_ITEM_PAYLOAD_KEY, payload);
    }

    /**
     * The package data: the container type, the non-empty items keyed by slot index, and the
     * compat payload when there is one.
     */
    public static CompoundTag writeContainerData(final ContainerNbtData data, final HolderLookup.Provider registryAccess) {
        final CompoundTag dataTag = new CompoundTag();
        dataTag.putString("containerType", data.containerType());

        final CompoundTag itemsTag = new CompoundTag();
        // Empty stacks are skipped, so (stone, EMPTY, diamond) gives keys "0" and "2". Items go
        // through serializeItemStack, so no backpack payload is added at this level.
        for (int slot = 0; slot < data.items().size(); slot++) {
            final ItemStack stack = data.items().get(slot);
            if (!stack.isEmpty()) {
                itemsTag.put(Integer.toString(slot), serializeItemStack(stack, registryAccess));
            }
        }
        dataTag.put("items", itemsTag);

        final CompatPayload compatPayload = data.compatPayload();
        // Without a compat payload the tag has no compat key at all.
        if (compatPayload != null) {
            final CompoundTag compatTag = new CompoundTag();
            compatTag.putString("modId", compatPayload.modId());
            compatTag.putInt("version", compatPayload.version());
            compatTag.put("payload", compatPayload.payload());
            dataTag.put("compat", compatTag);
        }
        return dataTag;
    }
}
