/*
 * Runs the schematicannon with Sable schematics and with a plain Create schematic. For a Sable
 * print, the cannon only animates its flights as tagged block displays. The blocks and the ship
 * then appear through the restore step, not through the cannon. Further tests cover what slot 0
 * accepts, letting a montage's level be collected, saving the visual-only flag, client-side
 * holding and drawing of visual flights, and the item's restore modes. The cannon and printing
 * helpers build the scenes the tests share.
 */
package dev.evletia.sableschematics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.simibubi.create.AllBlocks;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.AllItems;
import com.simibubi.create.content.kinetics.belt.BeltBlock;
import com.simibubi.create.content.kinetics.belt.BeltPart;
import com.simibubi.create.content.schematics.SchematicExport;
import com.simibubi.create.content.schematics.cannon.LaunchedItem;
import com.simibubi.create.content.schematics.cannon.SchematicannonBlockEntity;
import com.simibubi.create.content.schematics.cannon.SchematicannonRenderer;
import com.simibubi.create.foundation.utility.CreatePaths;

import dev.evletia.sableschematics.item.SableSchematicData;
import dev.evletia.sableschematics.model.RestoreMode;
import dev.evletia.sableschematics.network.CaptureRequestPayload;
import dev.evletia.sableschematics.restore.MontageCrashRecovery;
import dev.evletia.sableschematics.restore.PostBuildRestorer;
import dev.evletia.sableschematics.restore.VisualMontageFlight;
import dev.evletia.sableschematics.restore.VisualOnlyLaunchedItem;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;

class CannonTest {
    private static final BlockPos CANNON = new BlockPos(10, 64, 10);

    static SchematicannonBlockEntity cannon(Level level, ItemStack blueprint) {
        // Flag 3 on setBlock notifies neighbours and sends the change to clients. The block entity
        // is created and attached separately, so the tests hold the exact instance whose inventory
        // and flights they drive.
        level.setBlock(CANNON, AllBlocks.SCHEMATICANNON.defaultBlockState(), 3);
        SchematicannonBlockEntity cannon = new SchematicannonBlockEntity(CANNON, AllBlocks.SCHEMATICANNON.defaultBlockState());
        level.setBlockEntity(cannon);
        cannon.inventory.setStackInSlot(0, blueprint);
        return cannon;
    }

    /** The example with a three-segment belt on the stone, captured and held deployed at its origin. */
    private static StandInWorld printing(String name) {
        StandInWorld source = CaptureFlowTest.example();
        for (int x = 0; x < 3; x++) {
            // x 0 is the START segment, x 2 the END and x 1 the MIDDLE, which makes a single
            // three-long belt running east.
            BeltPart part = x == 0 ? BeltPart.START : x == 2 ? BeltPart.END : BeltPart.MIDDLE;
            source.level.setBlock(new BlockPos(x, 65, 1), AllBlocks.BELT.defaultBlockState().setValue(BeltBlock.PART, part).setValue(BeltBlock.HORIZONTAL_FACING, Direction.EAST), 3);
        }
        // The last two flags are true, so both structures and ships are captured. The server puts
        // the resulting item in the player's main hand, which holding then reads.
        PacketDistributor.sendToServer(new CaptureRequestPayload(name, new BlockPos(0, 64, 0), new BlockPos(4, 66, 4), true, true));
        return HandBuildTest.holding(source.player.getMainHandItem());
    }

    private static List<Display.BlockDisplay> displays(Level level) {
        // Block displays are the only entities the montage is expected to add, so this list is how
        // the tests see the montage on screen.
        return level.getAllEntities().stream().filter(e -> e instanceof Display.BlockDisplay).map(e -> (Display.BlockDisplay) e).toList();
    }

    @Test
    void slotZeroAcceptsTheSableSchematic() {
        ItemStack sable = HandBuildTest.capture("Slot");
        StandInWorld world = new StandInWorld();
        var inventory = cannon(world.level, ItemStack.EMPTY).inventory;
        // Slot 0 takes both the Sable schematic and a plain Create schematic, while slot 1 and
        // non-schematic items are refused.
        assertTrue(inventory.isItemValid(0, sable));
        assertFalse(inventory.isItemValid(1, sable));
        assertTrue(inventory.isItemValid(0, new ItemStack(AllItems.SCHEMATIC)));
        assertFalse(inventory.isItemValid(0, new ItemStack(Items.PAPER)));
    }

    @Test
    void sablePrintIsAVisualMontageThenTheShipsAreRestored() {
        StandInWorld world = printing("Montage");
        SchematicannonBlockEntity cannon = cannon(world.level, world.player.getMainHandItem().copy());
        Set<LaunchedItem> flights = new HashSet<>();
        List<BlockPos> displayed = new ArrayList<>();
        // The loop runs for at most 100 ticks. It stops early once the blueprint has left slot 0,
        // no flights remain and every display is gone, which is the print fully finished.
        for (int tick = 0; tick < 100 && !(cannon.inventory.getStackInSlot(0).isEmpty() && cannon.flyingBlocks.isEmpty() && displays(world.level).isEmpty()); tick++) {
            cannon.tick();
            // Flights are gathered into a set across ticks, because each one leaves flyingBlocks
            // when it lands and the same flight is seen on many ticks.
            flights.addAll(cannon.flyingBlocks);
            for (Display.BlockDisplay display : displays(world.level)) {
                assertTrue(display.getTags().contains(MontageCrashRecovery.TAG));
                assertFalse(display.getBlockState().isAir());
                BlockPos at = display.blockPosition();
                if (!displayed.contains(at)) displayed.add(at);
                // While a display is shown, the world position under it must still be air, which
                // proves the cannon itself placed nothing.
                assertTrue(world.level.getBlockState(at).isAir(), "the cannon placed a block at " + at);
            }
        }
        // Exactly ten flights are expected, and every one is flagged visual-only. They include at
        // least one belt flight and at least one entity flight, so the montage covers all three
        // flight kinds.
        assertEquals(10, flights.size());
        assertTrue(flights.stream().allMatch(flight -> ((VisualOnlyLaunchedItem) flight).sableSchematics$isVisualOnly()));
        assertTrue(flights.stream().anyMatch(flight -> flight instanceof LaunchedItem.ForBelt));
        assertTrue(flights.stream().anyMatch(flight -> flight instanceof LaunchedItem.ForEntity));
        // Recording (4, 64, 4), a corner stone of the example, confirms that displays really stood
        // at the build's block positions.
        assertTrue(displayed.contains(new BlockPos(4, 64, 4)));

        assertTrue(displays(world.level).isEmpty());
        // Once the displays are gone, the real blocks are present, for example the corner stone
        // and the belt's END segment at (2, 65, 1).
        assertTrue(world.level.getBlockState(new BlockPos(4, 64, 4)).is(Blocks.STONE));
        assertTrue(world.level.getBlockState(new BlockPos(2, 65, 1)).is(AllBlocks.BELT));
        assertEquals(1, HandBuildTest.ships(world).size());
        // The restored ship's logical pose is (1.5, 62.5, 3.5), the centre of the hull's lowest
        // block (1, 62, 3) in the example world.
        assertEquals(new org.joml.Vector3d(1.5, 62.5, 3.5), HandBuildTest.ships(world).getFirst().logicalPose().position());
        // Thirty more ticks must still leave one ship, so a finished print does not restore a
        // second time.
        for (int tick = 0; tick < 30; tick++) cannon.tick();
        assertEquals(1, HandBuildTest.ships(world).size());
    }

    @Test
    void montageFollowsItsListAsItChangesAndLetsAnUnloadedLevelGo() throws Exception {
        Level level = new ServerLevel(ServerLifecycleHooks.getCurrentServer());
        List<LaunchedItem> flights = cannon(level, ItemStack.EMPTY).flyingBlocks;
        // The level is bound to the flight list object itself, so a flight added after binding is
        // still animated.
        VisualMontageFlight.bindLevel(flights, level);
        var stone = new LaunchedItem.ForBlockState(CANNON, new BlockPos(1, 64, 1), ItemStack.EMPTY, Blocks.STONE.defaultBlockState(), null);
        ((VisualOnlyLaunchedItem) stone).sableSchematics$setVisualOnly(true);
        stone.ticksRemaining = 1;
        flights.add(stone);
        VisualMontageFlight.tickWithoutPlacement(flights);
        assertEquals(1, displays(level).size());

        // Once the local references are dropped, the level must become collectable. This passes
        // only if neither the binding nor the display keeps a strong reference to it.
        WeakReference<Level> unloaded = new WeakReference<>(level);
        level = null;
        flights = null;
        // System.gc is only a request, so collection is retried up to 50 times with 10 ms pauses,
        // about half a second in all.
        for (int attempt = 0; attempt < 50 && unloaded.get() != null; attempt++) {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(unloaded.get());
    }

    @Test
    void plainCreateSchematicPrintsAsTheCannonAlwaysDoes() {
        StandInWorld world = new StandInWorld();
        world.level.setBlock(new BlockPos(0, 64, 0), Blocks.STONE.defaultBlockState(), 3);
        world.level.setBlock(new BlockPos(1, 65, 0), Blocks.STONE.defaultBlockState(), 3);
        // The plain schematic is saved straight into the uploaded folder for the blueprint's
        // owner, where the cannon looks for deployed files.
        SchematicExport.saveSchematic(CreatePaths.UPLOADED_SCHEMATICS_DIR.resolve("Alex"), "house", true, world.level, new BlockPos(0, 64, 0), new BlockPos(1, 65, 0));
        ItemStack blueprint = new ItemStack(AllItems.SCHEMATIC);
        blueprint.set(AllDataComponents.SCHEMATIC_OWNER, "Alex");
        blueprint.set(AllDataComponents.SCHEMATIC_FILE, "house.nbt");
        blueprint.set(AllDataComponents.SCHEMATIC_DEPLOYED, true);
        // With the anchor at (20, 70, 20), source block (0, 64, 0) lands at (20, 70, 20) and (1,
        // 65, 0) lands at (21, 71, 20), as asserted below.
        blueprint.set(AllDataComponents.SCHEMATIC_ANCHOR, new BlockPos(20, 70, 20));
        SchematicannonBlockEntity cannon = cannon(world.level, blueprint);
        for (int tick = 0; tick < 60; tick++) {
            cannon.tick();
            // No flight of a plain schematic may be visual-only, on any tick.
            cannon.flyingBlocks.forEach(flight -> assertFalse(((VisualOnlyLaunchedItem) flight).sableSchematics$isVisualOnly()));
        }
        assertTrue(world.level.getBlockState(new BlockPos(20, 70, 20)).is(Blocks.STONE));
        assertTrue(world.level.getBlockState(new BlockPos(21, 71, 20)).is(Blocks.STONE));
        assertTrue(displays(world.level).isEmpty());
    }

    @Test
    void visualOnlyFlagSurvivesSavingAndLoadingTheFlights() {
        var flagged = new LaunchedItem.ForBlockState(CANNON, new BlockPos(1, 64, 1), ItemStack.EMPTY, Blocks.STONE.defaultBlockState(), null);
        ((VisualOnlyLaunchedItem) flagged).sableSchematics$setVisualOnly(true);
        var plain = new LaunchedItem.ForBlockState(CANNON, new BlockPos(2, 64, 1), ItemStack.EMPTY, Blocks.STONE.defaultBlockState(), null);
        // The flag must go through serializeNBT and fromNBT, so flights saved mid-print reload as
        // visual-only. An unflagged flight must reload as false, not inherit the flag.
        CompoundTag saved = flagged.serializeNBT(null);
        LaunchedItem loaded = LaunchedItem.fromNBT(saved, null, null);
        assertInstanceOf(LaunchedItem.ForBlockState.class, loaded);
        assertTrue(((VisualOnlyLaunchedItem) loaded).sableSchematics$isVisualOnly());
        assertFalse(((VisualOnlyLaunchedItem) LaunchedItem.fromNBT(plain.serializeNBT(null), null, null)).sableSchematics$isVisualOnly());
    }

    @Test
    void clientHoldsVisualFlightsAtLandingAndDrawsThemFromTheCannon() {
        // On the client, the stone and the chest are visual-only and the third stone is plain.
        // After 40 ticks, the visual flights are held at one tick remaining while the plain one
        // runs down to 0.
        ClientLevel level = new ClientLevel();
        SchematicannonBlockEntity cannon = cannon(level, ItemStack.EMPTY);
        var stone = new LaunchedItem.ForBlockState(CANNON, new BlockPos(12, 65, 9), ItemStack.EMPTY, Blocks.STONE.defaultBlockState(), null);
        var chest = new LaunchedItem.ForBlockState(CANNON, new BlockPos(13, 65, 9), ItemStack.EMPTY, Blocks.CHEST.defaultBlockState(), new CompoundTag());
        var plain = new LaunchedItem.ForBlockState(CANNON, new BlockPos(14, 65, 9), ItemStack.EMPTY, Blocks.STONE.defaultBlockState(), null);
        ((VisualOnlyLaunchedItem) stone).sableSchematics$setVisualOnly(true);
        ((VisualOnlyLaunchedItem) chest).sableSchematics$setVisualOnly(true);
        cannon.flyingBlocks.addAll(List.of(stone, chest, plain));
        for (int tick = 0; tick < 40; tick++) cannon.tick();
        assertEquals(1, stone.ticksRemaining);
        assertEquals(0, plain.ticksRemaining);
        // The cannon's own block is the only one in the client level, so no flight placed anything
        // there.
        assertTrue(level.blockPositions().equals(List.of(CANNON)));

        var drawn = Minecraft.getInstance().getBlockRenderer().drawn;
        drawn.clear();
        // The renderer draws one block, the visual stone. The chest, though also visual-only,
        // carries block-entity NBT and is not drawn, and the plain flight has landed.
        new SchematicannonRenderer(null).render(cannon, 0, new PoseStack(), null, 0, 0);
        assertEquals(1, drawn.size());
        assertEquals(Blocks.STONE.defaultBlockState(), drawn.getFirst().state());
        // The drawn offset is the stone's target minus the cannon: (12, 65, 9) - (10, 64, 10) =
        // (2, 1, -1).
        assertEquals(List.of(2.0, 1.0, -1.0), List.of(drawn.getFirst().x(), drawn.getFirst().y(), drawn.getFirst().z()));
    }

    @Test
    void restoreModesOnTheItem() {
        ItemStack stack = HandBuildTest.capture("Modes");
        StandInWorld world = new StandInWorld();
        // In a world that holds neither the build nor the ships, the first two modes create no
        // ship and place no block.
        SableSchematicData.setRestoreMode(stack, RestoreMode.LEAVE_STATIONARY);
        PostBuildRestorer.restore(world.level, stack);
        SableSchematicData.setRestoreMode(stack, RestoreMode.RESTORE_CONNECTIONS);
        PostBuildRestorer.restore(world.level, stack);
        assertTrue(HandBuildTest.ships(world).isEmpty());
        assertTrue(world.level.blockPositions().isEmpty());

        world.level.setBlock(new BlockPos(0, 64, 0), Blocks.STONE.defaultBlockState(), 3);
        CompoundTag data = SableSchematicData.read(stack);
        // The master path climbs out of the schematic folder with "..". Restore must refuse it
        // with IllegalArgumentException, log the refusal and leave the world as it was.
        data.putString("sable_master", "../outside.sable.nbt");
        data.putString("restore_mode", RestoreMode.RESTORE_AND_REASSEMBLE.name());
        SableSchematicData.write(stack, data);
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // stderr is redirected to capture the log line and is put back in finally, so later tests
        // still print even if restore throws.
        System.setErr(new PrintStream(log, true));
        try {
            PostBuildRestorer.restore(world.level, stack);
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("Post-build restore failed; stationary build was kept: java.lang.IllegalArgumentException: Invalid Sable schematic master path"));
        assertTrue(world.level.getBlockState(new BlockPos(0, 64, 0)).is(Blocks.STONE));
        assertTrue(HandBuildTest.ships(world).isEmpty());
    }
}
