/*
 * Runs one packing round trip for a placed backpack. startHost boots the game, marks mod ids
 * loaded, registers the backpack mod only when the compat check passes, and builds SneakerNet so
 * its server config exists. backpack fills a stack's storage and placeBackpack turns that stack
 * into a block. main exports the block with tryExport, writes the package tag, runs the export
 * cleanup and places the package elsewhere with placePackage, printing each stage. The tests reuse
 * startHost, backpack and placeBackpack as fixtures.
 */
package com.talvofen.sneakernet.example;

import com.talvofen.sneakernet.SneakerNet;
import com.talvofen.sneakernet.compat.SophisticatedBackpacksCompat;
import com.talvofen.sneakernet.data.ItemNbtUtil;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.items.IItemHandler;
import net.p3pp3rf1y.sophisticatedbackpacks.SophisticatedBackpacks;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackBlock;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackBlockEntity;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.BackpackStorage;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.BackpackWrapper;
import net.p3pp3rf1y.sophisticatedbackpacks.backpack.wrapper.IBackpackWrapper;

/**
 * Does the host's part with the stand-ins in stubs/, then packs a placed backpack and places it
 * back, the way the mod's package item does.
 */
public final class PackageExample {
    /**
     * All ids for a full host. A test passes only the first two to show that Sophisticated Core
     * without Sophisticated Backpacks makes placement fail.
     */
    public static final String[] ALL_MODS = {SneakerNet.MODID, SophisticatedBackpacksCompat.SOPHISTICATED_CORE_MOD_ID,
            SophisticatedBackpacksCompat.SOPHISTICATED_BACKPACKS_MOD_ID};

    private PackageExample() {
    }

    /**
     * Boots the game, loads the given mods and constructs SneakerNet as NeoForge does.
     */
    public static void startHost(String... modIds) {
        Bootstrap.bootStrap();
        // The ids marked here decide the compat check below, so running startHost again with fewer
        // ids changes what later calls see.
        ModList.get().setLoaded(modIds);
        if (SophisticatedBackpacksCompat.isLoaded()) {
            SophisticatedBackpacks.register();
        }
        // Its constructor registers Config.SPEC as a server config, which the restore filters
        // read.
        new SneakerNet(new ModContainer());
    }

    /**
     * A backpack stack with a storage UUID, its item slots filled from the given stacks in order.
     */
    public static ItemStack backpack(ItemStack backpack, ItemStack upgrade, ItemStack... items) {
        // The given stack is returned, so every change made through the wrapper must reach it;
        // each saveInventory call writes one handler back.
        IBackpackWrapper wrapper = BackpackWrapper.fromStack(backpack);
        // Each call gives a new random UUID. A backpack that never passes through here has none,
        // and exporting it aborts.
        wrapper.setContentsUuid(UUID.randomUUID());
        wrapper.getUpgradeHandler().setStackInSlot(0, upgrade);
        wrapper.getUpgradeHandler().saveInventory();
        // Stack i goes to slot i and EMPTY leaves a gap: (stone, EMPTY, diamond, nested) fills
        // slots 0, 2 and 3.
        for (int slot = 0; slot < items.length; slot++) {
            wrapper.getInventoryHandler().setStackInSlot(slot, items[slot]);
        }
        wrapper.getInventoryHandler().saveInventory();
        return backpack;
    }

    public static void placeBackpack(Level level, BlockPos pos, ItemStack backpack) {
        // The block is looked up under the item's registry id, so the backpack item and its block
        // must share that id.
        BlockState state = BuiltInRegistries.BLOCK.get(BuiltInRegistries.ITEM.getKey(backpack.getItem())).defaultBlockState();
        // The block always faces south, and flag 3 updates neighbours and notifies clients. The
        // cast on the following line throws if the block at pos has no BackpackBlockEntity.
        level.setBlock(pos, state.setValue(BackpackBlock.FACING, Direction.SOUTH), 3);
        ((BackpackBlockEntity) level.getBlockEntity(pos)).setBackpack(backpack);
    }

    public static void main(String[] args) {
        startHost(ALL_MODS);
        Level level = new Level();
        // Level 0, which the tests hold to the restore filters. Facing east makes the restored
        // backpack face west.
        Player player = new Player(0, Direction.EAST);
        BlockPos from = new BlockPos(0, 64, 0);
        BlockPos to = new BlockPos(4, 64, 0);

        // The inner iron backpack holds 5 diamonds. The outer one has a hopper upgrade, and its
        // slots 0 to 3 hold 64 stone, nothing, 2 diamonds and the inner backpack.
        ItemStack nested = backpack(new ItemStack(SophisticatedBackpacks.IRON_BACKPACK), ItemStack.EMPTY, new ItemStack(Items.DIAMOND, 5));
        ItemStack outer = backpack(new ItemStack(SophisticatedBackpacks.BACKPACK), new ItemStack(Items.HOPPER),
                new ItemStack(Items.STONE, 64), ItemStack.EMPTY, new ItemStack(Items.DIAMOND, 2), nested);
        placeBackpack(level, from, outer);
        // Both UUIDs are read before cleanup removes these storages, so they can be compared with
        // the restored backpack later.
        UUID outerUuid = BackpackWrapper.fromStack(outer).getContentsUuid().orElseThrow();
        UUID nestedUuid = BackpackWrapper.fromStack(nested).getContentsUuid().orElseThrow();
        System.out.println("Placed " + name(level, from) + " at " + from + ", storage " + outerUuid + ", nested storage " + nestedUuid);

        // As in findDeniedItem, true is blacklist mode, so only a bundle somewhere inside would
        // abort the export. A non-backpack block gives an empty result, and then orElseThrow
        // fails.
        SophisticatedBackpacksCompat.ExportedBackpack exported = SophisticatedBackpacksCompat
                .tryExport(level, from, player, true, List.of("minecraft:bundle")).orElseThrow();
        CompoundTag data = ItemNbtUtil.writeContainerData(exported.containerData(), level.registryAccess());
        CompoundTag payload = data.getCompound("compat").getCompound("payload");
        System.out.println("Exported " + data.getString("containerType"));
        // Expected output: upgrade slot 0 with the hopper, then item slots 0, 2 and 3. Empty slot
        // 1 is left out, and slot 3 is flagged as carrying its contents.
        printSlots("upgrade", payload.getList("upgradeSlots", Tag.TAG_COMPOUND));
        printSlots("item", payload.getList("itemSlots", Tag.TAG_COMPOUND));

        // The export has changed nothing until this runs; afterwards the block at from is air and
        // both storages are gone.
        exported.cleanup().run();
        System.out.println("After cleanup: block at " + from + " is " + name(level, from)
                + "; storage " + gone(outerUuid) + "; nested storage " + gone(nestedUuid));

        ItemStack packageStack = new ItemStack(Items.PAPER, 2);
        player.setItemInHand(InteractionHand.MAIN_HAND, packageStack);
        System.out.println("Is a backpack package: " + SophisticatedBackpacksCompat.isSophisticatedBackpackPackage(data));
        // Expected: CONSUME, a backpack at to facing west (opposite the player) under a new
        // storage UUID, and one package left in hand.
        InteractionResultHolder<ItemStack> result = SophisticatedBackpacksCompat.placePackage(level, player, InteractionHand.MAIN_HAND, packageStack, data, to);
        System.out.println("placePackage: " + result.getResult() + "; block at " + to + " is " + name(level, to)
                + " facing " + level.getBlockState(to).getValue(BackpackBlock.FACING));
        if (level.getBlockEntity(to) instanceof BackpackBlockEntity placed) {
            UUID newUuid = placed.getBackpackWrapper().getContentsUuid().orElseThrow();
            System.out.println("New storage " + newUuid + (newUuid.equals(outerUuid) ? " is the old one" : ", not the old one"));
            printBackpack("", placed.getBackpackWrapper());
        }
        System.out.println("Packages left in hand: " + player.getItemInHand(InteractionHand.MAIN_HAND).getCount());
        player.getMessages().forEach(message -> System.out.println("Message: " + message.getString()));
    }

    private static String name(Level level, BlockPos pos) {
        return BuiltInRegistries.BLOCK.getKey(level.getBlockState(pos).getBlock()).toString();
    }

    private static String gone(UUID uuid) {
        return BackpackStorage.get().getStoredUuids().contains(uuid) ? "still there" : "gone";
    }

    private static void printSlots(String kind, ListTag slots) {
        for (int i = 0; i < slots.size(); i++) {
            CompoundTag stackTag = slots.getCompound(i).getCompound("stack");
            System.out.println("  " + kind + " slot " + slots.getCompound(i).getInt("slot") + ": " + stackTag.getInt("count")
                    + " " + stackTag.getString("id") + (ItemNbtUtil.hasSophisticatedBackpackItemPayload(stackTag) ? " (with its contents)" : ""));
        }
    }

    /**
     * printBackpack and printHandler recurse into each other, adding four spaces of indent per
     * nested backpack and skipping empty slots. The recursion stops at stacks without a contents
     * UUID.
     */
    private static void printBackpack(String indent, IBackpackWrapper wrapper) {
        UUID uuid = wrapper.getContentsUuid().orElseThrow();
        System.out.println(indent + "Backpack " + BuiltInRegistries.ITEM.getKey(wrapper.getBackpack().getItem()) + " storage " + uuid);
        printHandler(indent, "upgrade", wrapper.getUpgradeHandler());
        printHandler(indent, "item", wrapper.getInventoryHandler());
    }

    private static void printHandler(String indent, String kind, IItemHandler handler) {
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            if (!stack.isEmpty()) {
                System.out.println(indent + "  " + kind + " slot " + slot + ": " + stack.getCount() + " " + BuiltInRegistries.ITEM.getKey(stack.getItem()));
                if (BackpackWrapper.fromStack(stack).getContentsUuid().isPresent()) {
                    printBackpack(indent + "    ", BackpackWrapper.fromStack(stack));
                }
            }
        }
    }
}
