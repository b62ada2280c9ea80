/*
 * Checks montage maintenance against a fresh StandInWorld per test. It covers the legacy display
 * cleanup command: its counting dry run, its confirm step, and its permission and radius bounds.
 * It covers the discarding of tagged block displays that arrive through legacy chunk loading. It
 * also covers the single raise of Create's schematic upload packet size when the server starts.
 * The spawn helper places entities at y 64 on the x axis, optionally tagged with
 * MontageCrashRecovery.TAG, so each one's distance from the command source at (0, 64, 0) is simply
 * its x.
 */
package dev.evletia.sableschematics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.simibubi.create.infrastructure.config.AllConfigs;

import dev.evletia.sableschematics.restore.MontageCrashRecovery;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

import org.junit.jupiter.api.Test;

class MontageMaintenanceTest {
    private static Entity spawn(StandInWorld world, EntityType<?> type, double x, boolean marked) {
        Entity entity = type.create(world.level);
        entity.setPos(x, 64, 0);
        if (marked) entity.addTag(MontageCrashRecovery.TAG);
        world.level.addFreshEntity(entity);
        return entity;
    }

    @Test
    void cleanupCommandCountsThenRemovesUnmarkedDisplaysWithinTheSphere() throws Exception {
        StandInWorld world = new StandInWorld();
        Entity near = spawn(world, EntityType.BLOCK_DISPLAY, 3, false);
        Entity marked = spawn(world, EntityType.BLOCK_DISPLAY, 2, true);
        Entity stand = spawn(world, EntityType.ARMOR_STAND, 1, false);
        // At 4.2 blocks this display lies just beyond radius 4, so it must be neither counted nor
        // removed.
        Entity far = spawn(world, EntityType.BLOCK_DISPLAY, 4.2, false);
        // The corner sits at (3, 67, 3). That is within 4 on every axis but sqrt(27), about 5.2,
        // from the source, so it would pass a box test and must fail the sphere the command uses.
        Display.BlockDisplay corner = (Display.BlockDisplay) EntityType.BLOCK_DISPLAY.create(world.level);
        corner.setPos(3, 67, 3);
        world.level.addFreshEntity(corner);
        var dispatcher = world.server.getCommands().getDispatcher();
        // Permission level 2 is the level shown to pass; the next test shows level 0 failing.
        CommandSourceStack operator = new CommandSourceStack(new Vec3(0, 64, 0), world.level, 2);

        // Without confirm the command only counts. Near is the one unmarked block display within
        // 4: marked carries the tag, stand is no display, and far and corner are outside the
        // sphere. All five entities therefore remain.
        assertEquals(1, dispatcher.execute("sable_montage_cleanup legacy 4", operator));
        assertTrue(operator.feedback().getLast().getString().startsWith("Found 1 unmarked block displays within 4 blocks."));
        assertEquals(5, world.level.getAllEntities().size());

        // The same count of 1 comes back with confirm, and now only near is removed.
        assertEquals(1, dispatcher.execute("sable_montage_cleanup legacy 4 confirm", operator));
        assertEquals("Removed 1 unmarked block displays within 4 blocks.", operator.feedback().getLast().getString());
        assertTrue(near.isRemoved());
        assertFalse(marked.isRemoved() || stand.isRemoved() || far.isRemoved() || corner.isRemoved());
    }

    @Test
    void cleanupCommandNeedsOperatorRightsAndARadiusFrom1To32() {
        StandInWorld world = new StandInWorld();
        spawn(world, EntityType.BLOCK_DISPLAY, 1, false);
        var dispatcher = world.server.getCommands().getDispatcher();
        CommandSourceStack player = new CommandSourceStack(new Vec3(0, 64, 0), world.level, 0);
        // For the level 0 source even the confirm path fails to parse, because the dispatcher
        // leaves out nodes whose requirement rejects the source.
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("sable_montage_cleanup legacy 4 confirm", player));
        CommandSourceStack operator = new CommandSourceStack(new Vec3(0, 64, 0), world.level, 2);
        // 33 is one over the upper bound and 0 one under the lower, so both fail while parsing the
        // argument, before any command body runs.
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("sable_montage_cleanup legacy 33", operator));
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("sable_montage_cleanup legacy 0 confirm", operator));
        // Nothing ran: the single display survives and neither source received feedback.
        assertEquals(1, world.level.getAllEntities().size());
        assertTrue(player.feedback().isEmpty() && operator.feedback().isEmpty());
    }

    @Test
    void markedDisplaysLoadedFromDiskAreDiscarded() {
        StandInWorld world = new StandInWorld();
        Entity playMarked = spawn(world, EntityType.BLOCK_DISPLAY, 1, true);
        // These two never go through addFreshEntity; they reach the level only through
        // addLegacyChunkEntities, the path the test treats as loading from disk.
        Entity diskMarked = EntityType.BLOCK_DISPLAY.create(world.level);
        diskMarked.addTag(MontageCrashRecovery.TAG);
        Entity diskPlain = EntityType.BLOCK_DISPLAY.create(world.level);
        world.level.addLegacyChunkEntities(Stream.of(diskMarked, diskPlain));
        assertTrue(diskMarked.isRemoved());
        assertFalse(world.level.getAllEntities().contains(diskMarked));
        // The tag alone does not cause removal: playMarked, added during play, survives, and so
        // does the untagged entity loaded from disk.
        assertTrue(world.level.getAllEntities().containsAll(java.util.List.of(playMarked, diskPlain)));
    }

    @Test
    void serverStartRaisesTheUploadPacketSizeOnce() {
        var size = AllConfigs.server().schematics.maxSchematicPacketSize;
        // Starting at 1024 and recording the saves() count lets the test see both the new value
        // and exactly one config save.
        size.set(1024);
        int saves = AllConfigs.server().schematics.saves();
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.out is captured to count log lines, and the finally block restores it even if
        // posting an event throws.
        System.setOut(new PrintStream(log, true));
        try {
            NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(new StandInWorld().server));
            // A second start with a new server must neither save again nor log again, as the save
            // count and the single matching line confirm.
            NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(new StandInWorld().server));
        } finally {
            System.setOut(out);
        }
        assertEquals(32767, size.get());
        assertEquals(saves + 1, AllConfigs.server().schematics.saves());
        assertEquals(1, log.toString().lines().filter(line -> line.contains("upload packet size set to 32767")).count());
    }
}
