/*
 * Sends every Sophisticated Backpacks call on to SophisticatedBackpacksCompatImpl, but only when
 * isLoaded reports that both the core mod and the backpacks mod are present. Without them, export,
 * serialize and filter lookups return an empty Optional. Restore returns empty unless the tag
 * carries a backpack payload, and in that case it throws. Placement messages the player and fails.
 */
package com.talvofen.sneakernet.compat;

import com.talvofen.sneakernet.compat.sophisticated.SophisticatedBackpacksCompatImpl;
import com.talvofen.sneakernet.data.ExportContext;
import com.talvofen.sneakernet.data.ItemNbtUtil;
import com.talvofen.sneakernet.util.ItemFilterUtil;
import com.talvofen.sneakernet.util.RestoreFilterUtil;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;

public final class SophisticatedBackpacksCompat {
    public static final String SOPHISTICATED_CORE_MOD_ID = "sophisticatedcore";
    public static final String SOPHISTICATED_BACKPACKS_MOD_ID = "sophisticatedbackpacks";

    private SophisticatedBackpacksCompat() {
    }

    /**
     * Both mod ids must be loaded, so having only the core mod counts as not loaded. The mod list
     * is queried again on every call.
     */
    public static boolean isLoaded() {
        return ModList.get().isLoaded(SOPHISTICATED_CORE_MOD_ID) && ModList.get().isLoaded(SOPHISTICATED_BACKPACKS_MOD_ID);
    }

    public static Optional<ExportedBackpack> tryExport(Level level, BlockPos pos, Player player, boolean itemBlacklistMode, List<String> itemFilter) {
        if (!isLoaded()) {
            return Optional.empty();
        }
        return SophisticatedBackpacksCompatImpl.tryExport(level, pos, player, itemBlacklistMode, itemFilter);
    }

    public static Optional<CompoundTag> trySerializeBackpackItem(ItemStack stack, RegistryAccess registryAccess, ExportContext exportContext, int depth) {
        if (!isLoaded()) {
            return Optional.empty();
        }
        return SophisticatedBackpacksCompatImpl.trySerializeBackpackItem(stack, registryAccess, exportContext, depth);
    }

    public static Optional<ItemStack> tryRestoreBackpackItem(CompoundTag itemTag, HolderLookup.Provider registryAccess, int depth) {
        if (!isLoaded()) {
            // A tag holding backpack data throws rather than returning empty, so its contents are
            // not restored as if there were nothing there. The message says both mods must be
            // installed.
            if (ItemNbtUtil.hasSophisticatedBackpackItemPayload(itemTag)) {
                throw new IllegalArgumentException("此包裹包含精妙背包物品，需要安装精妙背包与精妙核心才能还原");
            }
            return Optional.empty();
        }
        return SophisticatedBackpacksCompatImpl.tryRestoreBackpackItem(itemTag, registryAccess, depth);
    }

    /**
     * The depth argument is passed through unchanged, so the implementation can track how deeply
     * backpacks are nested inside one another.
     */
    public static Optional<ItemFilterUtil.DeniedItem> findDeniedBackpackItemContent(ItemStack stack, boolean itemBlacklistMode, List<String> itemFilter, int depth) {
        if (!isLoaded()) {
            return Optional.empty();
        }
        return SophisticatedBackpacksCompatImpl.findDeniedBackpackItemContent(stack, itemBlacklistMode, itemFilter, depth);
    }

    public static Optional<RestoreFilterUtil.DeniedRestore> findDeniedBackpackItemPayload(CompoundTag payload, HolderLookup.Provider registryAccess) {
        if (!isLoaded()) {
            return Optional.empty();
        }
        return SophisticatedBackpacksCompatImpl.findDeniedBackpackItemPayload(payload, registryAccess);
    }

    /**
     * This check works even when the mods are absent, so placePackage can still pick out backpack
     * packages. A missing "compat" tag gives false, and a missing "modId" reads as an empty
     * string, which does not match.
     */
    public static boolean isSophisticatedBackpackPackage(CompoundTag dataTag) {
        if (!dataTag.contains("compat")) {
            return false;
        }
        CompoundTag compatTag = dataTag.getCompound("compat");
        return SOPHISTICATED_BACKPACKS_MOD_ID.equals(compatTag.getString("modId"));
    }

    public static InteractionResultHolder<ItemStack> placePackage(Level level, Player player, InteractionHand hand, ItemStack packageStack, CompoundTag dataTag, BlockPos clickedPos) {
        if (!isLoaded()) {
            // The player gets a translatable message, and the fail result holds the same package
            // stack that was passed in.
            player.sendSystemMessage(Component.translatable("sneakernet.package.sophisticated_backpacks_missing"));
            return InteractionResultHolder.fail(packageStack);
        }
        return SophisticatedBackpacksCompatImpl.placePackage(level, player, hand, packageStack, dataTag, clickedPos);
    }

    /**
     * It is unchecked, so it can propagate without throws clauses.
     */
    public static class ExportAbortException extends RuntimeException {
        public ExportAbortException(String message) {
            super(message);
        }
    }

    /**
     * Pairs the exported container data with a cleanup action. The record itself never runs that
     * action.
     */
    public record ExportedBackpack(ItemNbtUtil.ContainerNbtData containerData, Runnable cleanup) {
    }
}
