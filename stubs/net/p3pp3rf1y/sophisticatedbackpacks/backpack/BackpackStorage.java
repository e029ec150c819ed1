// Stand-in for Sophisticated Backpacks' BackpackStorage, which no registry here serves: one store
// for the running game, holding each backpack's contents tag by storage UUID.
package net.p3pp3rf1y.sophisticatedbackpacks.backpack;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

public class BackpackStorage {
    private static final BackpackStorage INSTANCE = new BackpackStorage();
    private final Map<UUID, CompoundTag> contents = new HashMap<>();

    public static BackpackStorage get() {
        return INSTANCE;
    }

    public CompoundTag getOrCreateBackpackContents(UUID uuid) {
        return contents.computeIfAbsent(uuid, key -> new CompoundTag());
    }

    public void setBackpackContents(UUID uuid, CompoundTag tag) {
        contents.put(uuid, tag);
    }

    public void removeBackpackContents(UUID uuid) {
        contents.remove(uuid);
    }

    /** The UUIDs that have contents, for the example and tests to look at. */
    public Set<UUID> getStoredUuids() {
        return Set.copyOf(contents.keySet());
    }
}
