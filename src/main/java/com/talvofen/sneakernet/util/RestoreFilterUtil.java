/*
 * Decides whether a packaged container may be restored by checking its recorded container type,
 * then each serialized item, against separate config filters. Items are checked in two stages: any
 * raw backpack payload goes through the compat hook, then the deserialized stack goes through
 * ItemFilterUtil, which also opens nested contents. A hit yields the name of the offending block
 * or item, which sendDeniedMessage shows to the player in red.
 */
package com.talvofen.sneakernet.util;

import com.talvofen.sneakernet.Config;
import com.talvofen.sneakernet.compat.SophisticatedBackpacksCompat;
import com.talvofen.sneakernet.data.ItemNbtUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class RestoreFilterUtil {
    private RestoreFilterUtil() {
    }

    public record DeniedRestore(Component displayName) {
    }

    public static boolean canBypass(final Player player) {
        // True for permission level 2 or higher.
        return player.hasPermissions(2);
    }

    public static Optional<DeniedRestore> findDeniedPackageContent(final CompoundTag dataTag,
            final HolderLookup.Provider registryAccess) {
        // The container is checked before any item, so a denied container reports its own name
        // even when items are also denied.
        final Optional<DeniedRestore> deniedContainer = findDeniedContainer(dataTag.getString("containerType"));
        if (deniedContainer.isPresent()) {
            return deniedContainer;
        }

        final CompoundTag itemsTag = dataTag.getCompound("items");
        // Every entry under "items" is taken as one serialized stack, whatever its key, and the
        // first denied entry in key iteration order wins.
        for (String key : itemsTag.getAllKeys()) {
            final CompoundTag stackTag = itemsTag.getCompound(key);
            final Optional<DeniedRestore> deniedPayload = findDeniedSerializedItem(stackTag, registryAccess);
            if (deniedPayload.isPresent()) {
                return deniedPayload;
            }
        }

        return Optional.empty();
    }

    public static Optional<DeniedRestore> findDeniedSerializedItem(final CompoundTag stackTag,
            final HolderLookup.Provider registryAccess) {
        // The backpack payload is judged straight from the tag before deserialization; if it
        // passes, the stack still goes through the normal nested check.
        if (ItemNbtUtil.hasSophisticatedBackpackItemPayload(stackTag)) {
            final Optional<DeniedRestore> deniedPayload = SophisticatedBackpacksCompat.findDeniedBackpackItemPayload(
                    ItemNbtUtil.getSophisticatedBackpackItemPayload(stackTag), registryAccess);
            if (deniedPayload.isPresent()) {
                return deniedPayload;
            }
        }

        final ItemStack stack = ItemNbtUtil.deserializeItemStack(stackTag, registryAccess);
        return findDeniedItem(stack);
    }

    public static Optional<DeniedRestore> findDeniedContainer(final String containerType) {
        final boolean blacklistMode = Config.RESTORE_CONTAINER_BLACKLIST_ENABLED.get();
        final List<? extends String> filter = new ArrayList<>(Config.RESTORE_CONTAINER_FILTER_LIST.get());
        // In blacklist mode only listed container types are denied; otherwise any type missing
        // from the copied list is denied.
        final boolean denied = blacklistMode ? filter.contains(containerType) : !filter.contains(containerType);
        if (!denied) {
            return Optional.empty();
        }

        return Optional.of(new DeniedRestore(resolveContainerName(containerType)));
    }

    /**
     * Tests a bare id only, so unlike findDeniedItem it cannot see nested contents.
     */
    public static Optional<DeniedRestore> findDeniedItemId(final String itemId) {
        final boolean blacklistMode = Config.RESTORE_ITEM_BLACKLIST_ENABLED.get();
        final List<String> filter = new ArrayList<>(Config.RESTORE_ITEM_FILTER_LIST.get());
        final boolean denied = blacklistMode ? filter.contains(itemId) : !filter.contains(itemId);
        if (!denied) {
            return Optional.empty();
        }

        return Optional.of(new DeniedRestore(resolveItemName(itemId)));
    }

    public static Optional<DeniedRestore> findDeniedItem(final ItemStack stack) {
        final boolean blacklistMode = Config.RESTORE_ITEM_BLACKLIST_ENABLED.get();
        final List<String> filter = new ArrayList<>(Config.RESTORE_ITEM_FILTER_LIST.get());
        return ItemFilterUtil.findDeniedItem(stack, blacklistMode, filter)
                .map(denied -> new DeniedRestore(denied.stack().getDisplayName()));
    }

    public static void sendDeniedMessage(final Player player, final DeniedRestore denied) {
        player.sendSystemMessage(Component.translatable("sneakernet.package.forbidden_content",
                denied.displayName()).withStyle(ChatFormatting.RED));
    }

    private static Component resolveContainerName(final String containerType) {
        final ResourceLocation id = ResourceLocation.tryParse(containerType);
        // Unparseable ids, unregistered ids and ids that resolve to air all fall back to the raw
        // string, so the message still names something.
        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) {
            return Component.literal(containerType);
        }

        final Block block = BuiltInRegistries.BLOCK.get(id);
        return block == Blocks.AIR ? Component.literal(containerType) : block.getName();
    }

    private static Component resolveItemName(final String itemId) {
        final ResourceLocation id = ResourceLocation.tryParse(itemId);
        // Same fallback as for containers, but without the air check.
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) {
            return Component.literal(itemId);
        }

        return BuiltInRegistries.ITEM.get(id).getDescription();
    }
}
