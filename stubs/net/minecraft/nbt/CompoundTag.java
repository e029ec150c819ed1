// Stand-in for Minecraft 1.21.1's CompoundTag, which no registry here serves.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag implements Tag {
    /**
     * Keys keep their insertion order here, while the game's compound tag sits on a hash map.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void put(String key, Tag value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public String getString(String key) {
        return values.get(key) instanceof String value ? value : "";
    }

    public int getInt(String key) {
        return values.get(key) instanceof Integer value ? value : 0;
    }

    public CompoundTag getCompound(String key) {
        return values.get(key) instanceof CompoundTag value ? value : new CompoundTag();
    }

    public ListTag getList(String key, int elementType) {
        return values.get(key) instanceof ListTag value && value.holds(elementType) ? value : new ListTag();
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    /**
     * Type 99 finds no number in this stub, unlike the game, where it matches any numeric tag.
     */
    public boolean contains(String key, int type) {
        return typeOf(values.get(key)) == type;
    }

    public Set<String> getAllKeys() {
        return values.keySet();
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        values.forEach((key, value) -> copy.values.put(key, value instanceof Tag tag ? tag.copy() : value));
        return copy;
    }

    static int typeOf(Object value) {
        if (value instanceof Integer) {
            return TAG_INT;
        }
        if (value instanceof String) {
            return TAG_STRING;
        }
        if (value instanceof ListTag) {
            return TAG_LIST;
        }
        return value instanceof CompoundTag ? TAG_COMPOUND : 0;
    }
}
