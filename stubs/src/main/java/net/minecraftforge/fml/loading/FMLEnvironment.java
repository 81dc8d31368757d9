// Stand-in for Forge's FMLEnvironment (the host program, not rebuilt): the launch sets the dist, as Forge's loader does.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    /**
     * Mutable and null until set, unlike Forge's final field taken from the loader.
     */
    public static Dist dist;

    private FMLEnvironment() {
    }
}
