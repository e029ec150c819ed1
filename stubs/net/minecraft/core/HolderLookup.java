// Stand-in for Minecraft 1.21.1's HolderLookup, which no registry here serves. The stand-in
// registries are global (BuiltInRegistries), so a Provider carries nothing.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
