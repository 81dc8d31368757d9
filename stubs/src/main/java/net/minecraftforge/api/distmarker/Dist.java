// Stand-in for Forge's Dist (the host program, not rebuilt): only the values the mod uses.
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
