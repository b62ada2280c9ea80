package dev.evletia.sableschematics;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.StandInLauncher;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * Boots the mod in the stand-in host before any test class is loaded, with the game and world
 * folders in a temporary folder, so that every test runs woven, as the launcher joins the mod.
 */
public class StandInHostSession implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(LauncherSession session) {
        try {
            Path game = Files.createTempDirectory("sable-schematics-game");
            System.setProperty("minecraft.gameDir", game.toString());
            System.setProperty("minecraft.worldDir", game.resolve("saves/world").toString());
            StandInLauncher.boot();
        } catch (Exception e) {
            throw new IllegalStateException("The stand-in host failed to boot the mod", e);
        }
    }
}
