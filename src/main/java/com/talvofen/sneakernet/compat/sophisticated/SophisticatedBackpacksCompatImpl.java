/*
 * Moves Sophisticated Backpacks between the world and item form as NBT payloads, and back again.
 * tryExport captures a placed backpack block, and trySerializeBackpackItem captures a backpack
 * item. Both copy the stack, its storage compound and each filled upgrade and inventory slot, and
 * recurse through nested backpacks under a depth budget. placePackage and tryRestoreBackpackItem
 * reverse this: they give each restored backpack a fresh contents UUID in BackpackStorage, load
 * its slots, and remove the new storage entries again when a step fails. Original storage entries
 * are removed only through deferred cleanups, and the findDenied methods check filters before
 * export or placement.
 */
package com.talvofen.sneakernet.compat.sophisticated;

import com.talvofen.sneakernet.compat.SophisticatedBackpacksCompat;
import com.talvofen.sneakernet.data.ExportContext;
import com.talvofen.sneakernet.data.ItemNbtUtil;
import com.talvofen.sneakernet.util.ItemFilterUtil;
import com.talvofen.sneakernet.util.RestoreFilterUtil;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.items.IItemHandler;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackBlock;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackBlockEntity;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackItem;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackStorage;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackWrapper;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.IBackpackWrapper;
import net.p3pp3rf1y.sophisticatedcore.inventory.InventoryHandler;
import net.p3pp3rf1y.sophisticatedcore.upgrades.UpgradeHandler;

/**
 * Static-only holder; the private constructor stops instances. Two payload type strings keep a
 * placed-block export apart from a backpack item nested in another container.
 */
public final class SophisticatedBackpacksCompatImpl {
    /**
     * Type tag written by tryExport and checked by placePackage, which refuses a payload carrying
     * any other type.
     */
    private static final String COMPAT_TYPE = "sophisticatedbackpacks:backpack";
    /**
     * Type tag written by trySerializeBackpackItem and required by tryRestoreBackpackItem, which
     * throws on a mismatch.
     */
    private static final String ITEM_COMPAT_TYPE = "sophisticatedbackpacks:backpack_item";
    /**
     * Written as the version of both payloads: into the CompatPayload record for block exports,
     * and as a "version" int inside item payloads.
     */
    private static final int PAYLOAD_VERSION = 1;

    private SophisticatedBackpacksCompatImpl() {
    }

    /**
     * Returns empty when the position holds no backpack block entity or block, so the caller can
     * fall back to other handling. Once it is a backpack, problems throw ExportAbortException
     * instead. Slots are filtered and serialized here, but the world and storage change only
     * through the returned cleanup.
     */
    public static Optional<SophisticatedBackpacksCompat.ExportedBackpack> tryExport(
            Level level,
            BlockPos pos,
            Player player,
            boolean itemBlacklistMode,
            List<String> itemFilter
    ) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (!(blockEntity instanceof BackpackBlockEntity backpackEntity)) {
            return Optional.empty();
        }

        // The block entity and the block must both match, so a backpack entity under some other
        // block is not exported as a backpack.
        if (!(level.getBlockState(pos).getBlock() instanceof BackpackBlock)) {
            return Optional.empty();
        }

        IBackpackWrapper wrapper = backpackEntity.getBackpackWrapper();
        // Copied so the payload does not share the stack that the block entity still holds.
        ItemStack backpackStack = wrapper.getBackpack().copy();
        if (!(backpackStack.getItem() instanceof BackpackItem)) {
            throw abort("目标精妙背包方块缺少有效背包物品数据");
        }

        // Without a contents UUID there is no storage entry to copy, so the export aborts rather
        // than writing an empty backpack.
        Optional<UUID> contentsUuid = wrapper.getContentsUuid();
        if (contentsUuid.isEmpty()) {
            throw abort("目标精妙背包没有 storage_uuid，无法安全导出");
        }

        UUID originalUuid = contentsUuid.get();
        // Copied so the payload keeps its own compound and does not alias the live storage entry
        // that the cleanup later removes.
        CompoundTag contents = BackpackStorage.get().getOrCreateBackpackContents(originalUuid).copy();
        UpgradeHandler upgradeHandler = wrapper.getUpgradeHandler();
        InventoryHandler inventoryHandler = wrapper.getInventoryHandler();

        // A separate context collects the removal cleanups of backpacks nested in the slots; they
        // run only inside the returned cleanup.
        ExportContext nestedExportContext = new ExportContext();
        // Upgrades are exported before inventory. A denied item in either one aborts the whole
        // export before anything is returned.
        ListTag upgradeSlots = exportSlots(upgradeHandler, level, itemBlacklistMode, itemFilter, true, nestedExportContext);
        ListTag itemSlots = exportSlots(inventoryHandler, level, itemBlacklistMode, itemFilter, false, nestedExportContext);

        ResourceLocation backpackItemId = BuiltInRegistries.ITEM.getKey(backpackStack.getItem());
        // Read from the block actually in the world, unlike the item path, which derives the block
        // id from the item id.
        ResourceLocation backpackBlockId = BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock());

        CompoundTag payload = new CompoundTag();
        payload.putString("type", COMPAT_TYPE);
        payload.putString("backpackItem", backpackItemId.toString());
        payload.putString("backpackBlock", backpackBlockId.toString());
        payload.put("backpackStack", ItemNbtUtil.serializeItemStack(backpackStack, level.registryAccess()));
        payload.put("contents", contents);
        payload.put("upgradeSlots", upgradeSlots);
        payload.put("itemSlots", itemSlots);

        ItemNbtUtil.CompatPayload compatPayload = new ItemNbtUtil.CompatPayload(SophisticatedBackpacksCompat.SOPHISTICATED_BACKPACKS_MOD_ID, PAYLOAD_VERSION, payload);
        // The three lists are passed empty; in this path all slot data lives in the compat
        // payload.
        ItemNbtUtil.ContainerNbtData containerData = new ItemNbtUtil.ContainerNbtData(
                backpackBlockId.toString(),
                backpackStack.getHoverName(),
                List.of(),
                List.of(),
                List.of(),
                compatPayload
        );

        // Runs in this order: nested backpacks' storage entries, then this backpack's own entry,
        // then the block is replaced by air. Nothing here runs until a holder of the result calls
        // the runnable, so an export that goes no further leaves the world and storage unchanged.
        Runnable cleanup = () -> {
            nestedExportContext.runSuccessCleanups();
            BackpackStorage.get().removeBackpackContents(originalUuid);
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL_IMMEDIATE);
        };
        return Optional.of(new SophisticatedBackpacksCompat.ExportedBackpack(containerData, cleanup));
    }

    /**
     * Returns empty for non-backpacks and for backpacks without a contents UUID; callers then
     * serialize the stack as a plain item. Non-backpacks return empty before the depth check, so a
     * backpack throws once remainingDepth is negative.
     */
    public static Optional<CompoundTag> trySerializeBackpackItem(
            ItemStack stack,
            RegistryAccess registryAccess,
            ExportContext exportContext,
            int remainingDepth
    ) {
        if (stack.isEmpty() || !(stack.getItem() instanceof BackpackItem)) {
            return Optional.empty();
        }

        if (remainingDepth < 0) {
            throw abort("精妙背包嵌套层数过深");
        }

        // The wrapper reads the original stack, so the slots below are exported from its live
        // storage.
        IBackpackWrapper wrapper = BackpackWrapper.fromStack(stack);
        Optional<UUID> contentsUuid = wrapper.getContentsUuid();
        if (contentsUuid.isEmpty()) {
            return Optional.empty();
        }

        UUID originalUuid = contentsUuid.get();
        // The contents UUID is stripped from the copy only. The serialized stack then no longer
        // points at the original storage entry, while the source stack keeps it.
        ItemStack backpackStack = stack.copy();
        BackpackWrapper.fromStack(backpackStack).removeContentsUUIDTag();

        CompoundTag payload = new CompoundTag();
        payload.putString("type", ITEM_COMPAT_TYPE);
        payload.putInt("version", PAYLOAD_VERSION);
        ResourceLocation backpackItemId = BuiltInRegistries.ITEM.getKey(backpackStack.getItem());
        payload.putString("backpackItem", backpackItemId.toString());
        // The block id is the item id unchanged, with the same namespace and path, since an item
        // has no placed block to read.
        payload.putString("backpackBlock", ResourceLocation.fromNamespaceAndPath(backpackItemId.getNamespace(), backpackItemId.getPath()).toString());
        payload.put("backpackStack", ItemNbtUtil.serializeItemStack(backpackStack, registryAccess));
        // Copied so later changes to storage do not alter the payload.
        payload.put("contents", BackpackStorage.get().getOrCreateBackpackContents(originalUuid).copy());
        // Both slot lists receive the same remainingDepth; serializeNestedBackpackItemSlot
        // subtracts one for each nested backpack level.
        payload.put("upgradeSlots", exportSlots(wrapper.getUpgradeHandler(), registryAccess, exportContext, remainingDepth, true));
        payload.put("itemSlots", exportSlots(wrapper.getInventoryHandler(), registryAccess, exportContext, remainingDepth, false));

        // The outer tag serializes the UUID-less copy and carries the payload;
        // hasSophisticatedBackpackItemPayload later tells such tags apart from plain item tags.
        CompoundTag outerTag = ItemNbtUtil.serializeItemStack(backpackStack, registryAccess);
        ItemNbtUtil.putSophisticatedBackpackItemPayload(outerTag, payload);
        // With a null context no removal is registered and the original storage entry stays.
        // Otherwise the entry is removed only when the context runs its success cleanups, under a
        // key built from the original UUID.
        if (exportContext != null) {
            exportContext.addSuccessCleanup("sophisticatedbackpacks:" + originalUuid, () -> BackpackStorage.get().removeBackpackContents(originalUuid));
        }
        return Optional.of(outerTag);
    }

    /**
     * Returns empty for tags without a backpack payload, so the caller deserializes them as plain
     * items. A payload of the wrong type, an unknown item or too deep nesting throws
     * IllegalArgumentException. Depth trace: called with 1, its slots restore with 0; a backpack
     * there is called with 0 and restores its slots with -1, where one more nested backpack
     * throws.
     */
    public static Optional<ItemStack> tryRestoreBackpackItem(
            CompoundTag itemTag,
            HolderLookup.Provider registryAccess,
            int remainingDepth
    ) {
        if (!ItemNbtUtil.hasSophisticatedBackpackItemPayload(itemTag)) {
            return Optional.empty();
        }

        if (remainingDepth < 0) {
            throw new IllegalArgumentException("精妙背包嵌套层数过深");
        }

        CompoundTag payload = ItemNbtUtil.getSophisticatedBackpackItemPayload(itemTag);
        String type = payload.getString("type");
        if (!ITEM_COMPAT_TYPE.equals(type)) {
            throw new IllegalArgumentException("未知精妙背包物品 payload: " + type);
        }

        // The stored stack is tried first; if it deserializes empty, a fresh stack is built from
        // the backpackItem id.
        ItemStack backpackStack = ItemNbtUtil.deserializeItemStack(payload.getCompound("backpackStack"), registryAccess);
        if (backpackStack.isEmpty()) {
            backpackStack = createBackpackStack(payload.getString("backpackItem"));
        }

        if (backpackStack.isEmpty() || !(backpackStack.getItem() instanceof BackpackItem backpackItem)) {
            throw new IllegalArgumentException("未知背包物品");
        }

        // A fresh random UUID means the restored backpack never shares a storage entry with the
        // original or with another copy restored from the same payload.
        UUID newUuid = UUID.randomUUID();
        IBackpackWrapper wrapper = BackpackWrapper.fromStack(backpackStack);
        // Slot counts are set from the item before the UUID, so the handlers match this backpack
        // type. The restore methods then reject slot indexes beyond these counts.
        wrapper.setSlotNumbers(backpackItem.getNumberOfSlots(), backpackItem.getNumberOfUpgradeSlots());
        wrapper.setContentsUuid(newUuid);

        BackpackStorage storage = BackpackStorage.get();
        // The entry is created even when no contents tag exists, so the UUID set above always has
        // storage.
        storage.getOrCreateBackpackContents(newUuid);
        if (payload.contains("contents", Tag.TAG_COMPOUND)) {
            storage.setBackpackContents(newUuid, payload.getCompound("contents").copy());
            // Tells the wrapper its storage compound was replaced, so the handlers read the copied
            // contents.
            wrapper.onContentsNbtUpdated();
        }

        try {
            // Slots are cleared before restoring. Only stacks from the slot lists then remain, and
            // each nested backpack among them came through tryRestoreBackpackItem with its own new
            // UUID.
            clearUpgradeSlots(wrapper);
            clearItemSlots(wrapper);
            // remainingDepth - 1 goes down to deserializeNestedSlotStack, which hands it to
            // tryRestoreBackpackItem for each nested payload.
            restoreUpgradeSlots(wrapper, payload.getList("upgradeSlots", Tag.TAG_COMPOUND), registryAccess, remainingDepth - 1);
            restoreItemSlots(wrapper, payload.getList("itemSlots", Tag.TAG_COMPOUND), registryAccess, remainingDepth - 1);
            wrapper.onContentsNbtUpdated();
        } catch (RuntimeException exception) {
            // Drops the new storage entry and those of the backpacks already restored into it, so a
            // failed restore leaves no orphaned contents.
            removeRestoredContents(wrapper);
            // Rethrown after cleanup so the caller still sees the failure.
            throw exception;
        }

        return Optional.of(backpackStack);
    }

    /**
     * Places the backpack from a package item at placePos and consumes one package on success.
     * Each refusal sends the player a red message and returns fail with the package untouched.
     * Storage entries are created only after all checks pass, and each later failure removes them
     * again.
     */
    public static InteractionResultHolder<ItemStack> placePackage(
            Level level,
            Player player,
            InteractionHand hand,
            ItemStack packageStack,
            CompoundTag dataTag,
            BlockPos placePos
    ) {
        // Only an air block is accepted as free space.
        if (!level.getBlockState(placePos).isAir()) {
            player.sendSystemMessage(Component.translatable("sneakernet.package.no_space").withStyle(ChatFormatting.RED));
            return InteractionResultHolder.fail(packageStack);
        }

        // The payload is read from compat.payload; any type other than COMPAT_TYPE is refused,
        // with the type shown in the message.
        CompoundTag compatTag = dataTag.getCompound("compat");
        CompoundTag payload = compatTag.getCompound("payload");
        String type = payload.getString("type");
        if (!COMPAT_TYPE.equals(type)) {
            player.sendSystemMessage(Component.translatable("sneakernet.package.unknown_container", type).withStyle(ChatFormatting.RED));
            return InteractionResultHolder.fail(packageStack);
        }

        ItemStack backpackStack = ItemNbtUtil.deserializeItemStack(payload.getCompound("backpackStack"), level.registryAccess());
        if (backpackStack.isEmpty()) {
            backpackStack = createBackpackStack(payload.getString("backpackItem"));
        }

        if (backpackStack.isEmpty() || !(backpackStack.getItem() instanceof BackpackItem backpackItem)) {
            player.sendSystemMessage(Component.translatable("sneakernet.package.sophisticated_backpack_restore_failed", "未知背包物品").withStyle(ChatFormatting.RED));
            return InteractionResultHolder.fail(packageStack);
        }

        // A backpackBlock id that is unknown resolves to air, which fails the instanceof check
        // below.
        Block backpackBlock = resolveBackpackBlock(payload, backpackStack);
        if (!(backpackBlock instanceof BackpackBlock)) {
            player.sendSystemMessage(Component.translatable("sneakernet.package.unknown_container", payload.getString("backpackBlock")).withStyle(ChatFormatting.RED));
            return InteractionResultHolder.fail(packageStack);
        }

        // Players that RestoreFilterUtil lets bypass skip the filter. Others are checked on the
        // block id and the nested slot payloads before any storage is created.
        if (!RestoreFilterUtil.canBypass(player)) {
            Optional<RestoreFilterUtil.DeniedRestore> denied = findDeniedBackpackPackage(payload, level);
            if (denied.isPresent()) {
                RestoreFilterUtil.sendDeniedMessage(player, denied.get());
                return InteractionResultHolder.fail(packageStack);
            }
        }

        // Same storage setup as tryRestoreBackpackItem: a fresh UUID, slot counts from the item,
        // then the copied contents compound.
        UUID newUuid = UUID.randomUUID();
        IBackpackWrapper wrapper = BackpackWrapper.fromStack(backpackStack);
        wrapper.setSlotNumbers(backpackItem.getNumberOfSlots(), backpackItem.getNumberOfUpgradeSlots());
        wrapper.setContentsUuid(newUuid);

        BackpackStorage storage = BackpackStorage.get();
        storage.getOrCreateBackpackContents(newUuid);
        if (payload.contains("contents", Tag.TAG_COMPOUND)) {
            storage.setBackpackContents(newUuid, payload.getCompound("contents").copy());
            wrapper.onContentsNbtUpdated();
        }

        try {
            clearUpgradeSlots(wrapper);
            clearItemSlots(wrapper);
            // These overloads start nested backpacks in the slots from
            // ItemNbtUtil.NESTED_BACKPACK_DEPTH.
            restoreUpgradeSlots(wrapper, payload.getList("upgradeSlots", Tag.TAG_COMPOUND), level);
            restoreItemSlots(wrapper, payload.getList("itemSlots", Tag.TAG_COMPOUND), level);
            wrapper.onContentsNbtUpdated();
        } catch (IllegalArgumentException exception) {
            removeRestoredContents(wrapper);
            player.sendSystemMessage(Component.translatable("sneakernet.package.sophisticated_backpack_restore_failed", exception.getMessage()).withStyle(ChatFormatting.RED));
            return InteractionResultHolder.fail(packageStack);
        }

        // Facing is the opposite of the player's direction, so the backpack faces the player.
        Direction facing = player.getDirection().getOpposite();
        boolean waterlogged = level.getFluidState(placePos).getType() == Fluids.WATER;
        BlockState placementState = backpackBlock.defaultBlockState()
                .setValue(BackpackBlock.FACING, facing)
                .setValue(BlockStateProperties.WATERLOGGED, waterlogged);

        level.setBlock(placePos, placementState, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        BlockEntity blockEntity = level.getBlockEntity(placePos);
        // If no backpack block entity appears, the block and each new storage entry are removed
        // again, leaving the position as air.
        if (!(blockEntity instanceof BackpackBlockEntity placedBackpack)) {
            level.setBlock(placePos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL_IMMEDIATE);
            removeRestoredContents(wrapper);
            player.sendSystemMessage(Component.translatable("sneakernet.package.sophisticated_backpack_restore_failed", "方块实体创建失败").withStyle(ChatFormatting.RED));
            return InteractionResultHolder.fail(packageStack);
        }

        // The block entity gets a copy of the restored stack, which carries the new contents UUID.
        placedBackpack.setBackpack(backpackStack.copy());
        placedBackpack.refreshRenderState();
        placedBackpack.setChanged();

        // One package is consumed; when the stack runs out, the hand is set to EMPTY.
        packageStack.shrink(1);
        if (packageStack.isEmpty()) {
            player.setItemInHand(hand, ItemStack.EMPTY);
        }

        player.sendSystemMessage(Component.translatable("sneakernet.package.placed", payload.getString("backpackBlock")).withStyle(ChatFormatting.GREEN));
        return InteractionResultHolder.sidedSuccess(packageStack, level.isClientSide());
    }

    /**
     * Writes one entry per filled slot, holding its index and serialized stack, so gaps are kept:
     * items in slots 0 and 3 give a two-entry list with slot 0 and slot 3. The first stack the
     * filter denies aborts the export, naming the upgrade or item slot kind. Nested stacks are
     * serialized through ItemNbtUtil with the shared export context.
     */
    private static ListTag exportSlots(IItemHandler handler, Level level, boolean itemBlacklistMode, List<String> itemFilter, boolean upgradeSlot, ExportContext exportContext) {
        ListTag result = new ListTag();
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            if (stack.isEmpty()) {
                continue;
            }

            Optional<ItemFilterUtil.DeniedItem> denied = ItemFilterUtil.findDeniedItem(stack, itemBlacklistMode, itemFilter);
            if (denied.isPresent()) {
                String kind = upgradeSlot ? "升级槽" : "物品槽";
                throw abort("精妙背包" + kind + "包含不允许的物品: " + denied.get().stack().getDisplayName().getString());
            }

            CompoundTag slotTag = new CompoundTag();
            slotTag.putInt("slot", slot);
            slotTag.put("stack", ItemNbtUtil.serializeNestedItemStack(stack.copy(), level.registryAccess(), exportContext));
            result.add(slotTag);
        }
        return result;
    }

    /**
     * Same slot layout as the other overload but without a filter check. Stacks go through
     * serializeNestedBackpackItemSlot, which handles nested backpacks and depth.
     */
    private static ListTag exportSlots(IItemHandler handler, RegistryAccess registryAccess, ExportContext exportContext, int remainingDepth, boolean upgradeSlot) {
        ListTag result = new ListTag();
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            if (stack.isEmpty()) {
                continue;
            }

            CompoundTag slotTag = new CompoundTag();
            slotTag.putInt("slot", slot);
            slotTag.put("stack", serializeNestedBackpackItemSlot(stack.copy(), registryAccess, exportContext, remainingDepth, upgradeSlot));
            result.add(slotTag);
        }
        return result;
    }

    private static CompoundTag serializeNestedBackpackItemSlot(ItemStack stack, RegistryAccess registryAccess, ExportContext exportContext, int remainingDepth, boolean upgradeSlot) {
        // A backpack at remainingDepth 0 aborts; other items are serialized at any depth. Trace
        // from trySerializeBackpackItem with 2: a nested backpack gets 1, its nested backpack gets
        // 0, and a backpack in that one's slots aborts here.
        if (remainingDepth <= 0 && stack.getItem() instanceof BackpackItem) {
            String kind = upgradeSlot ? "升级槽" : "物品槽";
            throw abort("精妙背包" + kind + "嵌套层数过深");
        }

        // Non-backpacks, and backpacks without a contents UUID, come back empty from
        // trySerializeBackpackItem and fall back to a plain item tag.
        return trySerializeBackpackItem(stack, registryAccess, exportContext, remainingDepth - 1)
                .orElseGet(() -> ItemNbtUtil.serializeItemStack(stack, registryAccess));
    }

    /**
     * Checks the contents of a backpack item, upgrades first and then inventory, and returns the
     * first denied stack. Non-backpacks and backpacks without a contents UUID have nothing to
     * check and return empty.
     */
    public static Optional<ItemFilterUtil.DeniedItem> findDeniedBackpackItemContent(
            ItemStack stack,
            boolean itemBlacklistMode,
            List<String> itemFilter,
            int depth
    ) {
        if (stack.isEmpty() || !(stack.getItem() instanceof BackpackItem)) {
            return Optional.empty();
        }

        IBackpackWrapper wrapper = BackpackWrapper.fromStack(stack);
        if (wrapper.getContentsUuid().isEmpty()) {
            return Optional.empty();
        }

        Optional<ItemFilterUtil.DeniedItem> deniedUpgrade = findDeniedHandlerContent(wrapper.getUpgradeHandler(), itemBlacklistMode, itemFilter, depth);
        if (deniedUpgrade.isPresent()) {
            return deniedUpgrade;
        }
        return findDeniedHandlerContent(wrapper.getInventoryHandler(), itemBlacklistMode, itemFilter, depth);
    }

    private static Optional<ItemFilterUtil.DeniedItem> findDeniedHandlerContent(IItemHandler handler, boolean itemBlacklistMode, List<String> itemFilter, int depth) {
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            // Each slot stack is checked at depth + 1, one level below the backpack holding it.
            Optional<ItemFilterUtil.DeniedItem> denied = ItemFilterUtil.findDeniedItem(handler.getStackInSlot(slot), itemBlacklistMode, itemFilter, depth + 1);
            if (denied.isPresent()) {
                return denied;
            }
        }
        return Optional.empty();
    }

    /**
     * Checks an item payload in this order: backpack item id, backpack block id, upgrade slots,
     * item slots; the first denial wins. Nested backpack payloads in the slots are checked through
     * findDeniedSlotList, which calls back into this method.
     */
    public static Optional<RestoreFilterUtil.DeniedRestore> findDeniedBackpackItemPayload(
            CompoundTag payload,
            HolderLookup.Provider registryAccess
    ) {
        Optional<RestoreFilterUtil.DeniedRestore> deniedBackpackItem = RestoreFilterUtil.findDeniedItemId(payload.getString("backpackItem"));
        if (deniedBackpackItem.isPresent()) {
            return deniedBackpackItem;
        }

        Optional<RestoreFilterUtil.DeniedRestore> deniedBackpackBlock = RestoreFilterUtil.findDeniedContainer(payload.getString("backpackBlock"));
        if (deniedBackpackBlock.isPresent()) {
            return deniedBackpackBlock;
        }

        Optional<RestoreFilterUtil.DeniedRestore> deniedUpgrade = findDeniedSlotList(payload.getList("upgradeSlots", Tag.TAG_COMPOUND), registryAccess);
        if (deniedUpgrade.isPresent()) {
            return deniedUpgrade;
        }

        return findDeniedSlotList(payload.getList("itemSlots", Tag.TAG_COMPOUND), registryAccess);
    }

    /**
     * Checks a placed-block payload: the block id first, then the upgrade slots and the item
     * slots.
     */
    private static Optional<RestoreFilterUtil.DeniedRestore> findDeniedBackpackPackage(CompoundTag payload, Level level) {
        Optional<RestoreFilterUtil.DeniedRestore> deniedContainer = RestoreFilterUtil.findDeniedContainer(payload.getString("backpackBlock"));
        if (deniedContainer.isPresent()) {
            return deniedContainer;
        }

        Optional<RestoreFilterUtil.DeniedRestore> deniedUpgrade = findDeniedSlotList(payload.getList("upgradeSlots", Tag.TAG_COMPOUND), level);
        if (deniedUpgrade.isPresent()) {
            return deniedUpgrade;
        }

        return findDeniedSlotList(payload.getList("itemSlots", Tag.TAG_COMPOUND), level);
    }

    private static Optional<RestoreFilterUtil.DeniedRestore> findDeniedSlotList(ListTag slots, Level level) {
        return findDeniedSlotList(slots, level.registryAccess());
    }

    /**
     * For each slot, a nested backpack payload is checked first, then the stack itself is
     * deserialized and checked, so both the backpack and its contents must pass.
     */
    private static Optional<RestoreFilterUtil.DeniedRestore> findDeniedSlotList(ListTag slots, HolderLookup.Provider registryAccess) {
        for (int i = 0; i < slots.size(); i++) {
            CompoundTag slotTag = slots.getCompound(i);
            CompoundTag stackTag = slotTag.getCompound("stack");
            if (ItemNbtUtil.hasSophisticatedBackpackItemPayload(stackTag)) {
                Optional<RestoreFilterUtil.DeniedRestore> deniedPayload = findDeniedBackpackItemPayload(ItemNbtUtil.getSophisticatedBackpackItemPayload(stackTag), registryAccess);
                if (deniedPayload.isPresent()) {
                    return deniedPayload;
                }
            }

            ItemStack stack = ItemNbtUtil.deserializeItemStack(stackTag, registryAccess);
            Optional<RestoreFilterUtil.DeniedRestore> denied = RestoreFilterUtil.findDeniedItem(stack);
            if (denied.isPresent()) {
                return denied;
            }
        }
        return Optional.empty();
    }

    /**
     * Empties every upgrade slot and saves, so the restored slots start from a blank handler
     * rather than from the copied contents.
     */
    private static void clearUpgradeSlots(IBackpackWrapper wrapper) {
        UpgradeHandler upgradeHandler = wrapper.getUpgradeHandler();
        for (int slot = 0; slot < upgradeHandler.getSlots(); slot++) {
            upgradeHandler.setStackInSlot(slot, ItemStack.EMPTY);
        }
        upgradeHandler.saveInventory();
    }

    /**
     * Same as clearUpgradeSlots, for the inventory handler.
     */
    private static void clearItemSlots(IBackpackWrapper wrapper) {
        InventoryHandler inventoryHandler = wrapper.getInventoryHandler();
        for (int slot = 0; slot < inventoryHandler.getSlots(); slot++) {
            inventoryHandler.setStackInSlot(slot, ItemStack.EMPTY);
        }
        inventoryHandler.saveInventory();
    }

    private static void restoreUpgradeSlots(IBackpackWrapper wrapper, ListTag slots, Level level) {
        restoreUpgradeSlots(wrapper, slots, level.registryAccess(), ItemNbtUtil.NESTED_BACKPACK_DEPTH);
    }

    /**
     * Restores each listed stack into its recorded upgrade slot and skips empty results. An index
     * outside the handler's slot count throws after removing that stack's storage; the stack is
     * not yet in a slot, so removeRestoredContents on the wrapper would not reach it. On a throw,
     * saveInventory is not reached.
     */
    private static void restoreUpgradeSlots(IBackpackWrapper wrapper, ListTag slots, HolderLookup.Provider registryAccess, int remainingDepth) {
        UpgradeHandler upgradeHandler = wrapper.getUpgradeHandler();
        for (int i = 0; i < slots.size(); i++) {
            CompoundTag slotTag = slots.getCompound(i);
            int slot = slotTag.getInt("slot");
            ItemStack stack = deserializeNestedSlotStack(slotTag.getCompound("stack"), registryAccess, remainingDepth);
            if (stack.isEmpty()) {
                continue;
            }
            if (slot < 0 || slot >= upgradeHandler.getSlots()) {
                removeRestoredContents(stack);
                throw new IllegalArgumentException("升级槽超出当前背包容量: " + slot);
            }
            upgradeHandler.setStackInSlot(slot, stack);
        }
        upgradeHandler.saveInventory();
    }

    private static void restoreItemSlots(IBackpackWrapper wrapper, ListTag slots, Level level) {
        restoreItemSlots(wrapper, slots, level.registryAccess(), ItemNbtUtil.NESTED_BACKPACK_DEPTH);
    }

    /**
     * Same as restoreUpgradeSlots for the inventory handler, with the same out-of-range cleanup.
     */
    private static void restoreItemSlots(IBackpackWrapper wrapper, ListTag slots, HolderLookup.Provider registryAccess, int remainingDepth) {
        InventoryHandler inventoryHandler = wrapper.getInventoryHandler();
        for (int i = 0; i < slots.size(); i++) {
            CompoundTag slotTag = slots.getCompound(i);
            int slot = slotTag.getInt("slot");
            ItemStack stack = deserializeNestedSlotStack(slotTag.getCompound("stack"), registryAccess, remainingDepth);
            if (stack.isEmpty()) {
                continue;
            }
            if (slot < 0 || slot >= inventoryHandler.getSlots()) {
                removeRestoredContents(stack);
                throw new IllegalArgumentException("物品槽超出当前背包容量: " + slot);
            }
            inventoryHandler.setStackInSlot(slot, stack);
        }
        inventoryHandler.saveInventory();
    }

    /**
     * Removes the storage entry of a restored backpack and those of the backpacks restored into its
     * slots, read through the wrapper that restored them.
     */
    private static void removeRestoredContents(IBackpackWrapper wrapper) {
        // A wrapper without a contents UUID has no entry to remove, and its slots are not visited
        // either.
        Optional<UUID> uuid = wrapper.getContentsUuid();
        if (uuid.isEmpty()) {
            return;
        }
        // Nested backpacks are handled first, depth first, so their entries are removed before
        // this backpack's own entry.
        for (IItemHandler handler : List.of(wrapper.getUpgradeHandler(), wrapper.getInventoryHandler())) {
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                removeRestoredContents(handler.getStackInSlot(slot));
            }
        }
        BackpackStorage.get().removeBackpackContents(uuid.get());
    }

    /**
     * Non-backpack stacks have no storage and are ignored.
     */
    private static void removeRestoredContents(ItemStack stack) {
        if (stack.getItem() instanceof BackpackItem) {
            removeRestoredContents(BackpackWrapper.fromStack(stack));
        }
    }

    /**
     * Backpack payloads are restored with new storage; any other tag deserializes as an ordinary
     * stack.
     */
    private static ItemStack deserializeNestedSlotStack(CompoundTag stackTag, HolderLookup.Provider registryAccess, int remainingDepth) {
        Optional<ItemStack> backpackStack = tryRestoreBackpackItem(stackTag, registryAccess, remainingDepth);
        return backpackStack.orElseGet(() -> ItemNbtUtil.deserializeItemStack(stackTag, registryAccess));
    }

    /**
     * Returns EMPTY when the id does not parse, is not registered, or names an item that is not a
     * backpack.
     */
    private static ItemStack createBackpackStack(String backpackItemId) {
        ResourceLocation itemId = ResourceLocation.tryParse(backpackItemId);
        if (itemId == null || !BuiltInRegistries.ITEM.containsKey(itemId)) {
            return ItemStack.EMPTY;
        }

        Item item = BuiltInRegistries.ITEM.get(itemId);
        return item instanceof BackpackItem ? new ItemStack(item) : ItemStack.EMPTY;
    }

    /**
     * When the stored block id does not parse, the item's id with the same namespace and path is
     * used, matching how trySerializeBackpackItem writes it. An unregistered id gives AIR, which
     * placePackage rejects.
     */
    private static Block resolveBackpackBlock(CompoundTag payload, ItemStack backpackStack) {
        ResourceLocation blockId = ResourceLocation.tryParse(payload.getString("backpackBlock"));
        if (blockId == null) {
            ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(backpackStack.getItem());
            blockId = ResourceLocation.fromNamespaceAndPath(itemId.getNamespace(), itemId.getPath());
        }
        return BuiltInRegistries.BLOCK.containsKey(blockId) ? BuiltInRegistries.BLOCK.get(blockId) : Blocks.AIR;
    }

    /**
     * Returns the exception instead of throwing it, so call sites write throw abort(...) and the
     * compiler sees the branch end.
     */
    private static SophisticatedBackpacksCompat.ExportAbortException abort(String message) {
        return new SophisticatedBackpacksCompat.ExportAbortException(message);
    }
}
