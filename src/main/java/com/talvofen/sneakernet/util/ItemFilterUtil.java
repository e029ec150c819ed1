/*
 * Walks an item stack and everything stored inside it, returning the first stack whose registry id
 * fails an allow or deny list. The public entry points start an empty path set and hand off to the
 * private worker. The worker tests the stack itself, then looks in the backpack compat hook, the
 * container data component, bundle contents and the item handler capability, in that order,
 * stopping at the first hit. Nesting is cut off at MAX_DEPTH, and a set of keys for the current
 * descent stops a stack from being entered twice.
 */
package com.talvofen.sneakernet.util;

import com.talvofen.sneakernet.compat.SophisticatedBackpacksCompat;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ItemContainerContents;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

public final class ItemFilterUtil {
    /**
     * Deepest level whose contents are still opened; a stack at this depth is itself tested, but
     * nothing inside it is.
     */
    private static final int MAX_DEPTH = 8;

    private ItemFilterUtil() {
    }

    /**
     * Holds a copy of the offending stack, its registry id and how many containers deep it was
     * found, where 0 means the stack passed in.
     */
    public record DeniedItem(ItemStack stack, String itemId, int depth) {
    }

    public static Optional<DeniedItem> findDeniedItem(final ItemStack stack,
            final boolean blacklistMode,
            final List<String> itemFilter) {
        return findDeniedItem(stack, blacklistMode, itemFilter, 0, new HashSet<>());
    }

    /**
     * Starts counting at the given depth, so MAX_DEPTH is reached sooner; a new empty path set is
     * used, so keys from any outer search do not carry over.
     */
    public static Optional<DeniedItem> findDeniedItem(final ItemStack stack,
            final boolean blacklistMode,
            final List<String> itemFilter,
            final int depth) {
        return findDeniedItem(stack, blacklistMode, itemFilter, depth, new HashSet<>());
    }

    private static Optional<DeniedItem> findDeniedItem(final ItemStack stack,
            final boolean blacklistMode,
            final List<String> itemFilter,
            final int depth,
            final Set<String> path) {
        if (stack.isEmpty()) {
            return Optional.empty();
        }

        final String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        // In blacklist mode only listed ids are denied; otherwise every unlisted id is, nested
        // items included, so a listed container holding any unlisted item is denied through that
        // item.
        final boolean denied = blacklistMode ? itemFilter.contains(itemId) : !itemFilter.contains(itemId);
        if (denied) {
            return Optional.of(new DeniedItem(stack.copy(), itemId, depth));
        }

        if (depth >= MAX_DEPTH) {
            return Optional.empty();
        }

        // Guards against revisiting the same stack on the current recursion path
        final String pathKey = depth + ":" + itemId + ":" + stack.getCount() + ":" + stack.getComponents().hashCode();
        // A failed add means the same key is already on the current descent, and that branch is
        // reported as having nothing denied; the key mixes depth, id, count and the component
        // hash.
        if (!path.add(pathKey)) {
            return Optional.empty();
        }

        final Optional<DeniedItem> deniedInBackpack = SophisticatedBackpacksCompat.findDeniedBackpackItemContent(
                stack, blacklistMode, itemFilter, depth);
        if (deniedInBackpack.isPresent()) {
            // The key is removed before every return, so sibling stacks with equal keys are each
            // still checked.
            path.remove(pathKey);
            return deniedInBackpack;
        }

        final Optional<DeniedItem> deniedInContainerComponent = checkContainerComponent(
                stack, blacklistMode, itemFilter, depth, path);
        if (deniedInContainerComponent.isPresent()) {
            path.remove(pathKey);
            return deniedInContainerComponent;
        }

        final Optional<DeniedItem> deniedInBundle = checkBundleContents(
                stack, blacklistMode, itemFilter, depth, path);
        if (deniedInBundle.isPresent()) {
            path.remove(pathKey);
            return deniedInBundle;
        }

        final Optional<DeniedItem> deniedInItemHandler = checkItemHandlerCapability(
                stack, blacklistMode, itemFilter, depth, path);
        path.remove(pathKey);
        return deniedInItemHandler;
    }

    private static Optional<DeniedItem> checkContainerComponent(final ItemStack stack,
            final boolean blacklistMode,
            final List<String> itemFilter,
            final int depth,
            final Set<String> path) {
        final ItemContainerContents contents = stack.get(DataComponents.CONTAINER);
        if (contents == null) {
            return Optional.empty();
        }

        for (ItemStack nested : contents.nonEmptyItemsCopy()) {
            // With a blacklist of ["minecraft:tnt"] and a stack whose container component holds
            // tnt, the outer stack passes at depth 0, and this call returns DeniedItem(tnt,
            // "minecraft:tnt", 1).
            final Optional<DeniedItem> denied = findDeniedItem(nested, blacklistMode, itemFilter, depth + 1, path);
            if (denied.isPresent()) {
                return denied;
            }
        }

        return Optional.empty();
    }

    private static Optional<DeniedItem> checkBundleContents(final ItemStack stack,
            final boolean blacklistMode,
            final List<String> itemFilter,
            final int depth,
            final Set<String> path) {
        final BundleContents contents = stack.get(DataComponents.BUNDLE_CONTENTS);
        if (contents == null || contents.isEmpty()) {
            return Optional.empty();
        }

        for (ItemStack nested : contents.itemsCopy()) {
            final Optional<DeniedItem> denied = findDeniedItem(nested, blacklistMode, itemFilter, depth + 1, path);
            if (denied.isPresent()) {
                return denied;
            }
        }

        return Optional.empty();
    }

    private static Optional<DeniedItem> checkItemHandlerCapability(final ItemStack stack,
            final boolean blacklistMode,
            final List<String> itemFilter,
            final int depth,
            final Set<String> path) {
        // A null handler means no inventory to scan; empty slot stacks are filtered out by the
        // isEmpty check in the worker.
        final IItemHandler handler = stack.getCapability(Capabilities.ItemHandler.ITEM);
        if (handler == null) {
            return Optional.empty();
        }

        for (int slot = 0; slot < handler.getSlots(); slot++) {
            final ItemStack nested = handler.getStackInSlot(slot);
            final Optional<DeniedItem> denied = findDeniedItem(nested, blacklistMode, itemFilter, depth + 1, path);
            if (denied.isPresent()) {
                return denied;
            }
        }

        return Optional.empty();
    }
}
