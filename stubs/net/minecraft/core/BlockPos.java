// Stand-in for Minecraft's BlockPos (host API, not served by any registry).
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {
}
