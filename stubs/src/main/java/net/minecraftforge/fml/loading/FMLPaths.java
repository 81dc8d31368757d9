// Stand-in for Forge's FMLPaths (the host program, not rebuilt): the launch sets the game directory, as Forge's loader does.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    /**
     * Only GAMEDIR here; Forge's enum also holds the mods and config folders.
     */
    GAMEDIR;

    private Path path;

    public Path get() {
        return path;
    }

    public static void loadAbsolutePaths(Path gameDirectory) {
        GAMEDIR.path = gameDirectory.toAbsolutePath().normalize();
    }
}
