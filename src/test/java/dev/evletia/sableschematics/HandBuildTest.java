/*
 * Tests building a captured Sable schematic by hand. Each test captures the example region to an
 * item, holds it deployed in a new world and handles Create's SchematicPlacePacket. The tests
 * check the placed static blocks, the pose of the reassembled ship, each refusal message, which
 * held item becomes the client hologram, how the server loads the build cache, and how restore
 * data is recovered. capture, holding and ships are shared with CompatFlowTest.
 */
package dev.evletia.sableschematics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.AllItems;
import com.simibubi.create.CreateClient;
import com.simibubi.create.content.schematics.SchematicItem;
import com.simibubi.create.content.schematics.packet.SchematicPlacePacket;
import com.simibubi.create.foundation.utility.CreatePaths;

import dev.evletia.sableschematics.item.SableSchematicData;
import dev.evletia.sableschematics.network.CaptureRequestPayload;
import dev.evletia.sableschematics.restore.RestoreMetadata;
import dev.evletia.sableschematics.storage.SableNbtBudget;
import dev.evletia.sableschematics.storage.SchematicFiles;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class HandBuildTest {
    /** Captures the example as the given name and returns the item the player got. */
    static ItemStack capture(String name) {
        // Builds the example world, then captures the box (0,64,0)-(4,66,4); the finished item
        // ends up in the player's main hand.
        StandInWorld source = CaptureFlowTest.example();
        PacketDistributor.sendToServer(new CaptureRequestPayload(name, new BlockPos(0, 64, 0), new BlockPos(4, 66, 4), true, true));
        return source.player.getMainHandItem();
    }

    /** A Creative operator in a fresh level, holding the deployed schematic anchored at the capture's origin. */
    static StandInWorld holding(ItemStack stack) {
        // Creative mode, permission level 2, the deployed flag and an anchor are all needed, since
        // the refusal test shows that dropping any one of them is rejected.
        StandInWorld world = new StandInWorld();
        world.player.setGameMode(GameType.CREATIVE);
        world.player.setPermissionLevel(2);
        stack.set(AllDataComponents.SCHEMATIC_DEPLOYED, true);
        stack.set(AllDataComponents.SCHEMATIC_ANCHOR, new BlockPos(0, 62, 0));
        world.player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return world;
    }

    static List<SubLevel> ships(StandInWorld world) {
        // Every sub-level in the level's container, in container order; the tests read the first
        // one as the placed ship.
        return SubLevelContainer.getContainer(world.level).getAllSubLevels();
    }

    private static String lastMessage(StandInWorld world) {
        // Throws if the player has received no message yet.
        return world.player.receivedMessages().getLast().getString();
    }

    @Test
    void heldSableSchematicBecomesTheActiveHologram() {
        ItemStack sable = capture("Hologram");
        new StandInWorld();
        var player = Minecraft.getInstance().player;
        var handler = CreateClient.SCHEMATIC_HANDLER;
        player.getInventory().selected = 3;
        player.setItemInHand(InteractionHand.MAIN_HAND, sable);
        // Each client tick picks up the held item: the Sable item becomes active, a plain Create
        // schematic then takes its place, and paper deactivates the handler.
        handler.tick();
        assertTrue(handler.isActive());
        assertSame(sable, handler.getActiveSchematicItem());

        ItemStack create = new ItemStack(AllItems.SCHEMATIC);
        create.set(AllDataComponents.SCHEMATIC_FILE, "house.nbt");
        player.setItemInHand(InteractionHand.MAIN_HAND, create);
        handler.tick();
        assertSame(create, handler.getActiveSchematicItem());
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.PAPER));
        handler.tick();
        assertFalse(handler.isActive());
    }

    @Test
    void serverLoadingReadsTheBuildCacheOnceAndFallsBackToCreate() throws Exception {
        ItemStack stack = capture("Loaded");
        StandInWorld world = new StandInWorld();
        // The file cache holds three tags and may drop the newest; start it empty, as a fresh server does.
        var hot = SchematicFiles.class.getDeclaredField("HOT");
        hot.setAccessible(true);
        ((java.util.Map<?, ?>) hot.get(null)).clear();
        // The first load reads 78 blocks from the build cache. Later loads return the same
        // instance, even after the file component is changed to a plain .nbt name.
        var template = SchematicItem.loadSchematic(world.level, stack);
        assertEquals(78, template.blocks().size());
        assertSame(template, SchematicItem.loadSchematic(world.level, stack));
        stack.set(AllDataComponents.SCHEMATIC_FILE, "loaded_2.nbt");
        assertSame(template, SchematicItem.loadSchematic(world.level, stack));
        // getKnownShape is false for the plain file name and true for a .sable_build.nbt name,
        // with or without the second argument.
        assertFalse(SchematicItem.getSettings(stack).getKnownShape());
        stack.set(AllDataComponents.SCHEMATIC_FILE, "loaded.sable_build.nbt");
        assertTrue(SchematicItem.getSettings(stack).getKnownShape());
        assertTrue(SchematicItem.getSettings(stack, false).getKnownShape());

        // The client level gets its own template instance, with the same 78 blocks.
        var client = SchematicItem.loadSchematic(Minecraft.getInstance().level, stack);
        assertNotSame(template, client);
        assertEquals(78, client.blocks().size());
        stack.set(AllDataComponents.SCHEMATIC_OWNER, " ");
        // A blank owner or a missing build file gives an empty template rather than an exception.
        assertEquals(0, SchematicItem.loadSchematic(world.level, stack).blocks().size());
        stack.set(AllDataComponents.SCHEMATIC_OWNER, "Alex");
        stack.set(AllDataComponents.SCHEMATIC_FILE, "missing.sable_build.nbt");
        assertEquals(0, SchematicItem.loadSchematic(world.level, stack).blocks().size());

        // For a .sable_build.nbt item the budget is 1<<30 (1073741824) instead of the passed
        // 0x20000000 (536870912); a plain .nbt item gets the passed value unchanged.
        assertEquals(1L << 30, SableNbtBudget.forItem(stack, 0x20000000L));
        stack.set(AllDataComponents.SCHEMATIC_FILE, "house.nbt");
        assertEquals(0x20000000L, SableNbtBudget.forItem(stack, 0x20000000L));
    }

    @Test
    void instantBuildPlacesTheStaticBlocksAndReassemblesTheShipWhereItWas() {
        ItemStack stack = capture("Instant");
        StandInWorld world = holding(stack);
        new SchematicPlacePacket(stack.copy()).handle(world.player);

        // On success the player gets one summary message and the held item is no longer deployed.
        assertEquals("Schematic build request finished. Check the placed build; restore details are in the log.", lastMessage(world));
        assertEquals(false, world.player.getMainHandItem().get(AllDataComponents.SCHEMATIC_DEPLOYED));
        for (BlockPos pos : List.of(new BlockPos(0, 64, 0), new BlockPos(4, 64, 0), new BlockPos(0, 64, 4), new BlockPos(4, 64, 4))) {
            assertTrue(world.level.getBlockState(pos).is(Blocks.STONE), pos.toString());
        }
        assertEquals("diamond", world.level.getBlockEntity(new BlockPos(2, 64, 2)).saveWithId(null).getString("Items"));
        // The ship's world spot (1,64,3) stays air because the ship comes back as a sub-level
        // rather than as blocks.
        assertTrue(world.level.getBlockState(new BlockPos(1, 64, 3)).isAir());
        assertEquals(1, world.level.getEntitiesOfClass(net.minecraft.world.entity.decoration.ArmorStand.class, new net.minecraft.world.phys.AABB(0, 60, 0, 5, 70, 5)).size());

        ServerSubLevel ship = (ServerSubLevel) ships(world).getFirst();
        assertEquals(1, ships(world).size());
        assertEquals("Skiff", ship.getName());
        assertEquals("Alex", ship.getUserDataTag().getString("owner"));
        // The anchor (0,62,0) is 2 below the capture origin, so the ship block's center
        // (1.5,64.5,3.5) lands 2 lower, at (1.5,62.5,3.5).
        assertEquals(new org.joml.Vector3d(1.5, 62.5, 3.5), ship.logicalPose().position());
        assertEquals(3, ship.getPlot().getBoundingBox().maxY() - ship.getPlot().getBoundingBox().minY() + 1);
    }

    @Test
    void clockwisePlacementTurnsTheBuildAndTheShipAboutTheAnchor() {
        ItemStack stack = capture("Turned");
        StandInWorld world = holding(stack);
        stack.set(AllDataComponents.SCHEMATIC_ROTATION, Rotation.CLOCKWISE_90);
        new SchematicPlacePacket(stack.copy()).handle(world.player);

        BlockPos anchor = new BlockPos(0, 62, 0);
        for (BlockPos built : List.of(new BlockPos(4, 2, 0), new BlockPos(0, 2, 4), new BlockPos(4, 2, 4))) {
            // CLOCKWISE_90 maps a build offset (x,y,z) to the anchor plus (-z,y,x); for example
            // (4,2,0) lands at (0,64,4).
            assertTrue(world.level.getBlockState(anchor.offset(-built.getZ(), built.getY(), built.getX())).is(Blocks.STONE), built.toString());
        }
        assertTrue(world.level.getBlockState(new BlockPos(4, 64, 0)).isAir());
        var orientation = ships(world).getFirst().logicalPose().orientation();
        // A quaternion with y = -√0.5 and w = √0.5 is a 90° turn about the y axis.
        assertEquals(-Math.sqrt(0.5), orientation.y(), 1e-9);
        assertEquals(Math.sqrt(0.5), orientation.w(), 1e-9);
        // The ship block's offset (1,_,3) turns to (-3,_,1), and its block center is
        // (-2.5,62.5,1.5).
        assertEquals(new org.joml.Vector3d(-2.5, 62.5, 1.5), ships(world).getFirst().logicalPose().position());
    }

    @Test
    void instantBuildRefusalsPlaceNothing() {
        ItemStack stack = capture("Refused");
        StandInWorld world = holding(stack);
        // A held item whose file differs from the one being positioned is refused before any other
        // check.
        ItemStack other = stack.copy();
        other.set(AllDataComponents.SCHEMATIC_FILE, "other.sable_build.nbt");
        new SchematicPlacePacket(other).handle(world.player);
        assertEquals("Hold the same schematic you are positioning.", lastMessage(world));

        world.player.setGameMode(GameType.SURVIVAL);
        new SchematicPlacePacket(stack.copy()).handle(world.player);
        // Survival mode, an undeployed item and a null anchor all give the same message.
        assertEquals("Hold a deployed Sable schematic in Creative mode. Place its hologram first.", lastMessage(world));
        world.player.setGameMode(GameType.CREATIVE);
        stack.set(AllDataComponents.SCHEMATIC_DEPLOYED, false);
        new SchematicPlacePacket(stack.copy()).handle(world.player);
        assertEquals("Hold a deployed Sable schematic in Creative mode. Place its hologram first.", lastMessage(world));
        stack.set(AllDataComponents.SCHEMATIC_DEPLOYED, true);
        stack.set(AllDataComponents.SCHEMATIC_ANCHOR, null);
        new SchematicPlacePacket(stack.copy()).handle(world.player);
        assertEquals("Hold a deployed Sable schematic in Creative mode. Place its hologram first.", lastMessage(world));

        stack.set(AllDataComponents.SCHEMATIC_ANCHOR, new BlockPos(0, 62, 0));
        world.player.setPermissionLevel(0);
        new SchematicPlacePacket(stack.copy()).handle(world.player);
        // With no operator permission the request is refused even in Creative mode.
        assertEquals("Instant Sable assembly requires Creative mode and operator permissions.", lastMessage(world));

        world.player.setPermissionLevel(2);
        stack.set(AllDataComponents.SCHEMATIC_FILE, "unknown.sable_build.nbt");
        stack.set(AllDataComponents.SCHEMATIC_OWNER, "Nobody");
        SableSchematicData.write(stack, new CompoundTag());
        new SchematicPlacePacket(stack.copy()).handle(world.player);
        // An unknown file and owner with empty item data means there is nothing to restore from.
        assertEquals("Schematic restore data is missing. Upload it through the schematic table first.", lastMessage(world));

        // Every refusal leaves the level without ships or blocks, and the held stack stays
        // deployed because only copies are sent.
        assertTrue(ships(world).isEmpty());
        assertTrue(world.level.blockPositions().isEmpty());
        assertEquals(true, stack.get(AllDataComponents.SCHEMATIC_DEPLOYED));
    }

    @Test
    void hydrateRecoversTheMasterFromTheCacheThenFromTheEmbeddedCopy() throws Exception {
        ItemStack stack = capture("Recovered");
        StandInWorld world = new StandInWorld();
        String master = SableSchematicData.read(stack).getString("sable_master");
        SableSchematicData.write(stack, new CompoundTag());
        // With the item data cleared, hydrate finds the master path again through the build cache,
        // together with a ship count of 1.
        RestoreMetadata.hydrate(world.level, stack);
        assertEquals(master, SableSchematicData.read(stack).getString("sable_master"));
        assertEquals(1, SableSchematicData.read(stack).getInt("ship_count"));

        Path root = SchematicFiles.root(world.server);
        Files.delete(root.resolve("build_cache/Alex/recovered.sable_build.nbt"));
        SableSchematicData.write(stack, new CompoundTag());
        RestoreMetadata.hydrate(world.level, stack);
        // With the build cache file deleted, hydrate writes a portable master under "portable/",
        // equal in content to the original, and sets the restore mode.
        assertEquals("portable/Alex/recovered.sable_build.nbt.master.nbt", SableSchematicData.read(stack).getString("sable_master"));
        assertEquals("RESTORE_AND_REASSEMBLE", SableSchematicData.read(stack).getString("restore_mode"));
        CompoundTag portable = CaptureFlowTest.read(root.resolve("portable/Alex/recovered.sable_build.nbt.master.nbt"));
        assertEquals(CaptureFlowTest.read(root.resolve(master)), portable);

        Files.delete(CreatePaths.UPLOADED_SCHEMATICS_DIR.resolve("Alex/recovered.sable_build.nbt"));
        SableSchematicData.write(stack, new CompoundTag());
        RestoreMetadata.hydrate(world.level, stack);
        // With the uploaded schematic deleted as well, nothing is recovered and the item data
        // stays empty.
        assertTrue(SableSchematicData.read(stack).isEmpty());
    }

    @Test
    void olderMasterReassemblesEachShipFromItsPrintedBlocks() throws Exception {
        StandInWorld source = CaptureFlowTest.example();
        SubLevel skiff = SubLevelContainer.getContainer(source.level).getAllSubLevels().getFirst();
        BlockPos deck = skiff.getPlot().getCenterBlock().offset(0, 2, 0);
        // An armor stand riding 2 blocks above the plot center must follow the ship through
        // capture and rebuild.
        var rider = EntityType.ARMOR_STAND.create(source.level);
        rider.setPos(deck.getX() + 0.5, deck.getY(), deck.getZ() + 0.5);
        source.level.addFreshEntity(rider);
        PacketDistributor.sendToServer(new CaptureRequestPayload("Legacy", new BlockPos(0, 64, 0), new BlockPos(4, 66, 4), true, true));
        ItemStack stack = source.player.getMainHandItem();
        Path masterPath = SchematicFiles.root(source.server).resolve(SableSchematicData.read(stack).getString("sable_master"));
        CompoundTag master = CaptureFlowTest.read(masterPath);
        CompoundTag ship = master.getList("ships", Tag.TAG_COMPOUND).getCompound(0);
        // Removing every "direct_" key and the direct spawn version from the ship entry forces the
        // restore to rebuild from printed blocks.
        for (String key : List.copyOf(ship.getAllKeys())) if (key.startsWith("direct_") || key.equals("sable_direct_spawn_version")) ship.remove(key);
        NbtIo.writeCompressed(master, masterPath);

        StandInWorld world = holding(stack);
        new SchematicPlacePacket(stack.copy()).handle(world.player);
        ServerSubLevel rebuilt = (ServerSubLevel) ships(world).getFirst();
        assertEquals(1, ships(world).size());
        assertEquals("Skiff", rebuilt.getName());
        assertEquals("Alex", rebuilt.getUserDataTag().getString("owner"));
        assertTrue(world.level.getBlockState(new BlockPos(1, 63, 3)).isAir());
        assertTrue(world.level.getBlockState(rebuilt.getPlot().getCenterBlock()).is(Blocks.STONE));
        assertTrue(world.level.getBlockState(new BlockPos(0, 64, 0)).is(Blocks.STONE));
        BlockPos center = rebuilt.getPlot().getCenterBlock();
        // The rider counts as carried over only if it ends up within 4 blocks of the rebuilt plot
        // center on each axis.
        var moved = world.level.getEntitiesOfClass(net.minecraft.world.entity.decoration.ArmorStand.class, new net.minecraft.world.phys.AABB(center.getX() - 4, center.getY() - 4, center.getZ() - 4, center.getX() + 4, center.getY() + 4, center.getZ() + 4));
        assertEquals(1, moved.size());
    }
}
