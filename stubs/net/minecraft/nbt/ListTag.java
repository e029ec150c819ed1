// Stand-in for Minecraft 1.21.1's ListTag, which no registry here serves.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class ListTag implements Tag {
    private final List<Tag> values = new ArrayList<>();

    /**
     * Never refuses a tag of another type, unlike the game's list.
     */
    public boolean add(Tag value) {
        return values.add(value);
    }

    public int size() {
        return values.size();
    }

    public CompoundTag getCompound(int index) {
        return values.get(index) instanceof CompoundTag value ? value : new CompoundTag();
    }

    boolean holds(int elementType) {
        return values.stream().allMatch(value -> CompoundTag.typeOf(value) == elementType);
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        values.forEach(value -> copy.add(value.copy()));
        return copy;
    }
}
