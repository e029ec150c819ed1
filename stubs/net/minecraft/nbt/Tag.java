// Stand-in for Minecraft 1.21.1's NBT Tag, which no registry here serves. Only the compound and
// list tags are objects here; strings and ints are kept as plain values inside a CompoundTag.
package net.minecraft.nbt;

public interface Tag {
    int TAG_INT = 3;
    int TAG_STRING = 8;
    int TAG_LIST = 9;
    int TAG_COMPOUND = 10;

    Tag copy();
}
