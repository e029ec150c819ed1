/*
 * Tests two filters. ItemFilterUtil searches a stack and the containers inside it (shulker
 * contents, bundle contents, item handler capabilities, backpack upgrade and item slots) for a
 * denied item and reports its depth. RestoreFilterUtil applies the Config lists to a package tag
 * or a single id. Each test starts a fresh host, and CRATE is registered once when the class
 * loads.
 */
package com.talvofen.sneakernet.util;

import static com.talvofen.sneakernet.example.PackageExample.backpack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talvofen.sneakernet.Config;
import com.talvofen.sneakernet.data.ExportContext;
import com.talvofen.sneakernet.data.ItemNbtUtil;
import com.talvofen.sneakernet.example.PackageExample;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.p3pp3rf1y.sophisticatedbackpacks.SophisticatedBackpacks;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class FilterTest {
    /**
     * A plain item with no contents of its own; one test attaches an item handler to it as a
     * capability.
     */
    private static final Item CRATE = Registry.register(BuiltInRegistries.ITEM,
            ResourceLocation.fromNamespaceAndPath("sneakernet_test", "crate"), new Item());
    private static final List<String> DIAMOND = List.of("minecraft:diamond");

    @BeforeEach
    void startHost() {
        PackageExample.startHost(PackageExample.ALL_MODS);
    }

    /**
     * Each call nests its items one level deeper.
     */
    private static ItemStack shulkerBox(ItemStack... items) {
        ItemStack box = new ItemStack(Items.SHULKER_BOX);
        box.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(items)));
        return box;
    }

    /**
     * Denials name a known id by its translation key and an unknown one by the raw id string.
     */
    private static String denied(Optional<RestoreFilterUtil.DeniedRestore> denied) {
        return denied.orElseThrow().displayName().getString();
    }

    @Test
    void aDeniedItemIsFoundInsideNestingWithItsDepth() {
        ItemStack bundle = new ItemStack(Items.BUNDLE);
        bundle.set(DataComponents.BUNDLE_CONTENTS, new BundleContents(List.of(new ItemStack(Items.STONE), new ItemStack(Items.DIAMOND, 3))));

        // The box's stone and bundle sit at depth 1 and the bundle's 3 diamonds at depth 2; the
        // whole diamond stack is returned.
        ItemFilterUtil.DeniedItem denied = ItemFilterUtil.findDeniedItem(shulkerBox(new ItemStack(Items.STONE), bundle), true, DIAMOND).orElseThrow();
        assertEquals("minecraft:diamond", denied.itemId());
        assertEquals(2, denied.depth());
        assertEquals(3, denied.stack().getCount());
    }

    @Test
    void blacklistAndWhitelistModes() {
        ItemStack stone = new ItemStack(Items.STONE);
        // A blacklist passes stone. A diamond-only whitelist denies stone and passes diamond. An
        // empty whitelist denies stone, but not an empty stack.
        assertTrue(ItemFilterUtil.findDeniedItem(stone, true, DIAMOND).isEmpty());
        assertTrue(ItemFilterUtil.findDeniedItem(stone, false, DIAMOND).isPresent());
        assertTrue(ItemFilterUtil.findDeniedItem(new ItemStack(Items.DIAMOND), false, DIAMOND).isEmpty());
        assertTrue(ItemFilterUtil.findDeniedItem(stone, false, List.of()).isPresent());
        assertTrue(ItemFilterUtil.findDeniedItem(ItemStack.EMPTY, false, List.of()).isEmpty());
    }

    @Test
    void itemHandlersAndBackpacksAreOpened() {
        ItemStackHandler handler = new ItemStackHandler(3);
        handler.setStackInSlot(2, new ItemStack(Items.DIAMOND));
        Capabilities.ItemHandler.ITEM.registerItem(CRATE, stack -> handler);
        // The handler's diamond in slot 2 counts as depth 1.
        assertEquals(1, ItemFilterUtil.findDeniedItem(new ItemStack(CRATE), true, DIAMOND).orElseThrow().depth());

        ItemStack inner = backpack(new ItemStack(SophisticatedBackpacks.IRON_BACKPACK), ItemStack.EMPTY, new ItemStack(Items.DIAMOND));
        ItemStack outer = backpack(new ItemStack(SophisticatedBackpacks.BACKPACK), new ItemStack(Items.HOPPER), inner);
        // Outer to inner to diamond is depth 2, and the hopper shows that upgrade slots are
        // searched too.
        assertEquals(2, ItemFilterUtil.findDeniedItem(outer, true, DIAMOND).orElseThrow().depth());
        assertEquals("minecraft:hopper", ItemFilterUtil.findDeniedItem(outer, true, List.of("minecraft:hopper")).orElseThrow().itemId());
    }

    @Test
    void contentsBelowDepthEightAreNotOpened() {
        ItemStack stack = new ItemStack(Items.DIAMOND);
        for (int depth = 0; depth < 8; depth++) {
            stack = shulkerBox(stack);
        }
        // Eight wraps put the diamond at depth 8, where it is still found; a ninth wrap puts it at
        // depth 9, which is not searched.
        assertEquals(8, ItemFilterUtil.findDeniedItem(stack, true, DIAMOND).orElseThrow().depth());
        assertTrue(ItemFilterUtil.findDeniedItem(shulkerBox(stack), true, DIAMOND).isEmpty());
    }

    @Test
    void aPackageIsDeniedByTheRestoreFiltersSetThroughTheSpecContainerFirst() {
        // Slots 0 and 2 hold stone and diamond, with no compat payload, and the default lists deny
        // nothing.
        CompoundTag data = ItemNbtUtil.writeContainerData(new ItemNbtUtil.ContainerNbtData("minecraft:chest", Component.literal("Chest"),
                List.of(new ItemStack(Items.STONE), ItemStack.EMPTY, new ItemStack(Items.DIAMOND)), List.of(), List.of(), null), RegistryAccess.EMPTY);
        assertTrue(RestoreFilterUtil.findDeniedPackageContent(data, RegistryAccess.EMPTY).isEmpty());

        Config.RESTORE_ITEM_FILTER_LIST.set(DIAMOND);
        assertEquals("[item.minecraft.diamond]", denied(RestoreFilterUtil.findDeniedPackageContent(data, RegistryAccess.EMPTY)));
        Config.RESTORE_CONTAINER_FILTER_LIST.set(List.of("minecraft:chest"));
        // With both lists set, the container is reported, so it is checked before the items.
        assertEquals("block.minecraft.chest", denied(RestoreFilterUtil.findDeniedPackageContent(data, RegistryAccess.EMPTY)));
    }

    @Test
    void aBackpackPayloadAmongThePackageItemsIsChecked() {
        ItemStack carried = backpack(new ItemStack(SophisticatedBackpacks.IRON_BACKPACK), ItemStack.EMPTY, new ItemStack(Items.DIAMOND));
        CompoundTag items = new CompoundTag();
        // The items compound is built by hand around a serialized backpack, so the diamond inside
        // its payload is what gets denied.
        items.put("0", ItemNbtUtil.serializeNestedItemStack(carried, RegistryAccess.EMPTY, new ExportContext()));
        CompoundTag data = new CompoundTag();
        data.put("items", items);

        Config.RESTORE_ITEM_FILTER_LIST.set(DIAMOND);
        assertEquals("[item.minecraft.diamond]", denied(RestoreFilterUtil.findDeniedPackageContent(data, RegistryAccess.EMPTY)));
    }

    @Test
    void unknownIdsAreNamedByTheirRawString() {
        // Whitelist mode with empty lists denies each id tried, which shows how each is named.
        // Malformed and unregistered ids are named by their raw string, and so is minecraft:air as
        // a container; registered ids are named by their translation key.
        Config.RESTORE_ITEM_BLACKLIST_ENABLED.set(false);
        Config.RESTORE_CONTAINER_BLACKLIST_ENABLED.set(false);
        assertEquals("Not An Id", denied(RestoreFilterUtil.findDeniedItemId("Not An Id")));
        assertEquals("sneakernet_test:missing", denied(RestoreFilterUtil.findDeniedItemId("sneakernet_test:missing")));
        assertEquals("item.minecraft.diamond", denied(RestoreFilterUtil.findDeniedItemId("minecraft:diamond")));
        assertEquals("minecraft:air", denied(RestoreFilterUtil.findDeniedContainer("minecraft:air")));
        assertEquals("minecraft:missing", denied(RestoreFilterUtil.findDeniedContainer("minecraft:missing")));
        assertEquals("block.minecraft.chest", denied(RestoreFilterUtil.findDeniedContainer("minecraft:chest")));
    }
}
