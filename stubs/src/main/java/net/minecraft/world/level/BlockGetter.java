package net.minecraft.world.level;

/** Stand-in for Minecraft 1.20.1's BlockGetter: only passed along. */
public interface BlockGetter {
}
