// Stand-in for Minecraft 1.21.1's ChatFormatting, which no registry here serves.
package net.minecraft;

public enum ChatFormatting {
    RED,
    GREEN
}
