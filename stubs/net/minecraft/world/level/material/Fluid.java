// Stand-in for Minecraft 1.21.1's Fluid, which no registry here serves.
package net.minecraft.world.level.material;

public class Fluid {
}
