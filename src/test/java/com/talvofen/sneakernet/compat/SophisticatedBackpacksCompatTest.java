/*
 * Tests the backpack compat layer end to end on a host started fresh before each test. Each test
 * exports a backpack from FROM, writes its package tag, places it at TO from a two-sheet package
 * stack, and checks the backpack storage's UUID set around each step. The helpers build every
 * exported backpack the same way, with a hopper upgrade and bundles blacklisted. They never run
 * the export cleanup, so FROM still holds the original. Player messages are compared as a
 * translation key followed by its arguments.
 */
package com.talvofen.sneakernet.compat;

import static com.talvofen.sneakernet.example.PackageExample.backpack;
import static com.talvofen.sneakernet.example.PackageExample.placeBackpack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvofen.sneakernet.Config;
import com.talvofen.sneakernet.SneakerNet;
import com.talvofen.sneakernet.data.ExportContext;
import com.talvofen.sneakernet.data.ItemNbtUtil;
import com.talvofen.sneakernet.example.PackageExample;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.p3pp3rf1y.sophisticatedbackpacks.SophisticatedBackpacks;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackBlock;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackBlockEntity;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackStorage;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackWrapper;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.IBackpackWrapper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SophisticatedBackpacksCompatTest {
    /**
     * TO is the placement target and FROM holds the exported backpack; one test also places a
     * second backpack at TO.
     */
    private static final BlockPos FROM = new BlockPos(0, 64, 0);
    private static final BlockPos TO = new BlockPos(3, 64, 0);

    private final Level level = new Level();
    private final Player player = new Player(0, Direction.EAST);
    /**
     * Two items: a CONSUME result leaves 1, and every refused placement in these tests leaves 2.
     */
    private final ItemStack packageStack = new ItemStack(Items.PAPER, 2);

    @BeforeEach
    void startHost() {
        PackageExample.startHost(PackageExample.ALL_MODS);
        // place passes this same stack object, which a failed placement returns unchanged.
        player.setItemInHand(InteractionHand.MAIN_HAND, packageStack);
    }

    private static UUID uuid(ItemStack backpack) {
        return BackpackWrapper.fromStack(backpack).getContentsUuid().orElseThrow();
    }

    private static Set<UUID> stored() {
        return BackpackStorage.get().getStoredUuids();
    }

    /**
     * Gives the newest message, and fails when the player has none.
     */
    private static String message(Player player) {
        return player.getMessages().get(player.getMessages().size() - 1).getString();
    }

    /**
     * orElseThrow fails if tryExport gives nothing, and an abort propagates as
     * ExportAbortException.
     */
    private SophisticatedBackpacksCompat.ExportedBackpack export(ItemStack... items) {
        placeBackpack(level, FROM, backpack(new ItemStack(SophisticatedBackpacks.BACKPACK), new ItemStack(Items.HOPPER), items));
        return SophisticatedBackpacksCompat.tryExport(level, FROM, player, true, List.of("minecraft:bundle")).orElseThrow();
    }

    private CompoundTag packageData(ItemStack... items) {
        return ItemNbtUtil.writeContainerData(export(items).containerData(), level.registryAccess());
    }

    /**
     * The placer is a parameter so that a level 2 player can place the stack held by the field
     * player.
     */
    private InteractionResultHolder<ItemStack> place(Player placer, CompoundTag data) {
        return SophisticatedBackpacksCompat.placePackage(level, placer, InteractionHand.MAIN_HAND, packageStack, data, TO);
    }

    private static IBackpackWrapper wrapperAt(Level level, BlockPos pos) {
        return ((BackpackBlockEntity) level.getBlockEntity(pos)).getBackpackWrapper();
    }

    @Test
    void exportHoldsTheSlotsAndRemovesNothingUntilCleanupRuns() {
        ItemStack nested = backpack(new ItemStack(SophisticatedBackpacks.IRON_BACKPACK), ItemStack.EMPTY, new ItemStack(Items.DIAMOND, 5));
        UUID nestedUuid = uuid(nested);
        SophisticatedBackpacksCompat.ExportedBackpack exported = export(new ItemStack(Items.STONE, 64), ItemStack.EMPTY, nested);
        // The outer backpack is built inside export, so its UUID is read from the block entity.
        UUID outerUuid = uuid(wrapperAt(level, FROM).getBackpack());

        CompoundTag payload = exported.containerData().compatPayload().payload();
        ListTag itemSlots = payload.getList("itemSlots", Tag.TAG_COMPOUND);
        assertEquals(2, itemSlots.size());
        assertEquals(64, itemSlots.getCompound(0).getCompound("stack").getInt("count"));
        assertEquals(2, itemSlots.getCompound(1).getInt("slot"));
        assertTrue(ItemNbtUtil.hasSophisticatedBackpackItemPayload(itemSlots.getCompound(1).getCompound("stack")));
        assertEquals("minecraft:hopper", payload.getList("upgradeSlots", Tag.TAG_COMPOUND).getCompound(0).getCompound("stack").getString("id"));
        assertTrue(stored().containsAll(List.of(outerUuid, nestedUuid)));
        assertTrue(level.getBlockState(FROM).getBlock() instanceof BackpackBlock);

        exported.cleanup().run();
        assertFalse(stored().contains(outerUuid));
        assertFalse(stored().contains(nestedUuid));
        assertSame(Blocks.AIR, level.getBlockState(FROM).getBlock());
    }

    @Test
    void placingRestoresUnderFreshUuidsFacingThePlayerAndUsesThePackage() {
        ItemStack nested = backpack(new ItemStack(SophisticatedBackpacks.IRON_BACKPACK), ItemStack.EMPTY, new ItemStack(Items.DIAMOND, 5));
        UUID nestedUuid = uuid(nested);
        CompoundTag data = packageData(new ItemStack(Items.STONE, 64), nested);
        UUID outerUuid = uuid(wrapperAt(level, FROM).getBackpack());
        assertTrue(SophisticatedBackpacksCompat.isSophisticatedBackpackPackage(data));

        assertEquals(InteractionResult.CONSUME, place(player, data).getResult());
        assertEquals(Direction.WEST, level.getBlockState(TO).getValue(BackpackBlock.FACING));
        IBackpackWrapper placed = wrapperAt(level, TO);
        assertNotEquals(outerUuid, uuid(placed.getBackpack()));
        assertEquals(64, placed.getInventoryHandler().getStackInSlot(0).getCount());
        assertSame(Items.HOPPER, placed.getUpgradeHandler().getStackInSlot(0).getItem());
        ItemStack restoredNested = placed.getInventoryHandler().getStackInSlot(1);
        assertNotEquals(nestedUuid, uuid(restoredNested));
        assertEquals(5, BackpackWrapper.fromStack(restoredNested).getInventoryHandler().getStackInSlot(0).getCount());
        assertEquals(1, packageStack.getCount());
        assertEquals("sneakernet.package.placed sophisticatedbackpacks:backpack", message(player));
    }

    @Test
    void aBackpackCarriedAsAnItemComesBackUnderANewUuidAndRegistersItsCleanup() {
        ItemStack carried = backpack(new ItemStack(SophisticatedBackpacks.IRON_BACKPACK), new ItemStack(Items.HOPPER), new ItemStack(Items.DIAMOND, 5));
        UUID oldUuid = uuid(carried);

        // This context already holds a cleanup under the carried backpack's storage key. The one
        // that serialization registers is therefore ignored, and the old storage survives.
        ExportContext taken = new ExportContext();
        taken.addSuccessCleanup("sophisticatedbackpacks:" + oldUuid, () -> { });
        ItemNbtUtil.serializeNestedItemStack(carried, RegistryAccess.EMPTY, taken);
        taken.runSuccessCleanups();
        assertTrue(stored().contains(oldUuid), "the cleanup is registered under the storage key, and the first one wins");

        ExportContext context = new ExportContext();
        CompoundTag tag = ItemNbtUtil.serializeNestedItemStack(carried, RegistryAccess.EMPTY, context);
        // The stack part of the tag carries no contents UUID; the contents live only in the
        // payload.
        assertTrue(BackpackWrapper.fromStack(ItemNbtUtil.deserializeItemStack(tag, RegistryAccess.EMPTY)).getContentsUuid().isEmpty());
        // 8 matches NESTED_BACKPACK_DEPTH, and restoring creates a new storage holding the same
        // contents.
        ItemStack restored = SophisticatedBackpacksCompat.tryRestoreBackpackItem(tag, RegistryAccess.EMPTY, 8).orElseThrow();
        IBackpackWrapper wrapper = BackpackWrapper.fromStack(restored);
        assertNotEquals(oldUuid, uuid(restored));
        assertEquals(5, wrapper.getInventoryHandler().getStackInSlot(0).getCount());
        assertSame(Items.HOPPER, wrapper.getUpgradeHandler().getStackInSlot(0).getItem());

        // Running the second context's cleanups removes only the old storage.
        context.runSuccessCleanups();
        assertFalse(stored().contains(oldUuid));
        assertTrue(stored().contains(uuid(restored)));
    }

    @Test
    void withoutSophisticatedBackpacksPlacingTellsThePlayerAndKeepsThePackage() {
        CompoundTag data = packageData(new ItemStack(Items.STONE));
        // Both tags are built while the full host is up, and a null context is accepted here.
        CompoundTag backpackTag = ItemNbtUtil.serializeNestedItemStack(wrapperAt(level, FROM).getBackpack(), RegistryAccess.EMPTY, null);
        // Sophisticated Core alone is not enough.
        PackageExample.startHost(SneakerNet.MODID, SophisticatedBackpacksCompat.SOPHISTICATED_CORE_MOD_ID);

        // Placement fails, returns the untouched package stack and tells the player that backpacks
        // are missing.
        InteractionResultHolder<ItemStack> result = place(player, data);
        assertEquals(InteractionResult.FAIL, result.getResult());
        assertSame(packageStack, result.getObject());
        assertEquals(2, packageStack.getCount());
        assertEquals("sneakernet.package.sophisticated_backpacks_missing", message(player));

        // A backpack tag makes restore throw, while a plain stone tag just gives an empty result.
        assertThrows(IllegalArgumentException.class, () -> SophisticatedBackpacksCompat.tryRestoreBackpackItem(backpackTag, RegistryAccess.EMPTY, 8));
        assertTrue(SophisticatedBackpacksCompat.tryRestoreBackpackItem(new ItemStack(Items.STONE).saveOptional(null), RegistryAccess.EMPTY, 8).isEmpty());
    }

    @Test
    void exportAbortsOnADeniedItemOrAMissingUuidAndSkipsNonBackpacks() {
        // A stone inside a backpack, with stone blacklisted, aborts export and leaves the storage
        // and the block as they were.
        placeBackpack(level, FROM, backpack(new ItemStack(SophisticatedBackpacks.BACKPACK), ItemStack.EMPTY, new ItemStack(Items.STONE)));
        UUID uuid = uuid(wrapperAt(level, FROM).getBackpack());
        assertThrows(SophisticatedBackpacksCompat.ExportAbortException.class,
                () -> SophisticatedBackpacksCompat.tryExport(level, FROM, player, true, List.of("minecraft:stone")));
        assertTrue(stored().contains(uuid));
        assertTrue(level.getBlockState(FROM).getBlock() instanceof BackpackBlock);

        // This backpack is not built with backpack, so it has no contents UUID and export aborts.
        placeBackpack(level, TO, new ItemStack(SophisticatedBackpacks.BACKPACK));
        assertThrows(SophisticatedBackpacksCompat.ExportAbortException.class,
                () -> SophisticatedBackpacksCompat.tryExport(level, TO, player, true, List.of()));

        // A chest is not a backpack, so the result is empty rather than an abort.
        level.setBlock(TO, Blocks.CHEST.defaultBlockState(), 3);
        assertTrue(SophisticatedBackpacksCompat.tryExport(level, TO, player, true, List.of()).isEmpty());
    }

    @Test
    void nineNestedBackpacksTravelAndTenAbort() {
        // Nine passes wrap iron backpacks around an initially empty chain, and export adds the
        // outer one; one more wrap makes export abort. The loop counter hides the level field only
        // inside the loop.
        ItemStack chain = ItemStack.EMPTY;
        for (int level = 0; level < 9; level++) {
            chain = backpack(new ItemStack(SophisticatedBackpacks.IRON_BACKPACK), ItemStack.EMPTY, chain);
        }
        assertEquals(InteractionResult.CONSUME, place(player, packageData(chain)).getResult());

        ItemStack tooDeep = backpack(new ItemStack(SophisticatedBackpacks.IRON_BACKPACK), ItemStack.EMPTY, chain);
        assertThrows(SophisticatedBackpacksCompat.ExportAbortException.class, () -> export(tooDeep));
    }

    @Test
    void placementRefusesOccupiedSpotsUnknownPayloadsAndOverfullSlots() {
        // Each refusal leaves TO as air and both packages in hand. The refusals tested are an
        // occupied TO, then an item entry moved to slot 27 (which restore rejects, naming that
        // slot and leaving no new storage behind), then an unknown payload type.
        CompoundTag data = packageData(new ItemStack(Items.STONE));
        level.setBlock(TO, Blocks.STONE.defaultBlockState(), 3);
        assertEquals(InteractionResult.FAIL, place(player, data).getResult());
        assertEquals("sneakernet.package.no_space", message(player));
        level.setBlock(TO, Blocks.AIR.defaultBlockState(), 3);

        CompoundTag payload = data.getCompound("compat").getCompound("payload");
        // The stone entry is the only one in itemSlots.
        payload.getList("itemSlots", Tag.TAG_COMPOUND).getCompound(0).putInt("slot", 27);
        Set<UUID> before = stored();
        assertEquals(InteractionResult.FAIL, place(player, data).getResult());
        assertEquals("sneakernet.package.sophisticated_backpack_restore_failed 物品槽超出当前背包容量: 27", message(player));
        assertEquals(before, stored());

        // The payload's type key picks the container to restore.
        payload.putString("type", "sophisticatedbackpacks:other");
        assertEquals(InteractionResult.FAIL, place(player, data).getResult());
        assertEquals("sneakernet.package.unknown_container sophisticatedbackpacks:other", message(player));
        assertTrue(level.getBlockState(TO).isAir());
        assertEquals(2, packageStack.getCount());
    }

    @Test
    void restoreFiltersDenyPlayersBelowLevelTwoAndLetLevelTwoThrough() {
        // Stone is on the item list in the default blacklist mode. A level 0 player is refused
        // with nothing changed, while a level 2 player places the same package.
        CompoundTag data = packageData(new ItemStack(Items.STONE));
        Config.RESTORE_ITEM_FILTER_LIST.set(List.of("minecraft:stone"));
        Set<UUID> before = stored();

        assertEquals(InteractionResult.FAIL, place(player, data).getResult());
        assertEquals("sneakernet.package.forbidden_content [item.minecraft.stone]", message(player));
        assertEquals(before, stored());
        assertTrue(level.getBlockState(TO).isAir());
        assertEquals(2, packageStack.getCount());

        assertEquals(InteractionResult.CONSUME, place(new Player(2, Direction.EAST), data).getResult());
    }
}
