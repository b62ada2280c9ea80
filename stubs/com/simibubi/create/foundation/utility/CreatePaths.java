// Stand-in for Create's CreatePaths: the schematic folders under the game folder, which comes
// from the system property minecraft.gameDir (default run) in place of NeoForge's FMLPaths.GAMEDIR.
package com.simibubi.create.foundation.utility;

import java.nio.file.Path;

public final class CreatePaths {
    public static final Path GAME_DIR = Path.of(System.getProperty("minecraft.gameDir", "run")).toAbsolutePath().normalize();
    public static final Path SCHEMATICS_DIR = GAME_DIR.resolve("schematics");
    public static final Path UPLOADED_SCHEMATICS_DIR = SCHEMATICS_DIR.resolve("uploaded");

    private CreatePaths() {}
}
