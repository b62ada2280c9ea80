/*
 * Checks that capturing a region with a Sable ship copies the link NBT of block entities from
 * several add-on mods into the master file and the printed build. It also checks that placing the
 * schematic rewrites those links against a newly allocated ship. Other tests check that copycat
 * rotate and mirror with NONE return the same state, and that the half layer's transform keeps a
 * wing block and its "half" value. The last test checks that a fluid interface finds no fluid
 * handler inside a SchematicLevel. The helpers place block entities from an id and NBT, build
 * UUID-plus-position link tags and index a template's block-entity NBT by id.
 */
package dev.evletia.sableschematics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adonis.fluid.block.FluidInterface.FluidInterfaceBlockEntity;
import com.copycatsplus.copycats.content.copycat.half_layer.CopycatHalfLayerBlock;
import com.copycatsplus.copycats.foundation.copycat.multistate.MultiStateCopycatBlock;
import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.contraptions.StructureTransform;
import com.simibubi.create.content.schematics.packet.SchematicPlacePacket;

import dev.evletia.sableschematics.item.SableSchematicData;
import dev.evletia.sableschematics.network.CaptureRequestPayload;
import dev.evletia.sableschematics.storage.SchematicFiles;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.createmod.catnip.levelWrappers.SchematicLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class CompatFlowTest {
    /**
     * Sets the registry default state for id with flag 3, then writes "id" into data before
     * loading, since BlockEntity.loadStatic picks the block-entity type from that key; the
     * caller's tag is changed in place.
     */
    private static void put(Level level, BlockPos pos, String id, CompoundTag data) {
        BlockState state = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(id)).defaultBlockState();
        level.setBlock(pos, state, 3);
        data.putString("id", id);
        level.setBlockEntity(BlockEntity.loadStatic(pos, state, data, null));
    }

    /**
     * Builds a link tag, with the ship UUID under uuidKey and a block position under posKey; the
     * tests use this shape for hinge, bearing and connection-head links.
     */
    private static CompoundTag linked(UUID ship, String uuidKey, String posKey, BlockPos pos) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID(uuidKey, ship);
        tag.put(posKey, NbtUtils.writeBlockPos(pos));
        return tag;
    }

    /** The block-entity NBT of a template's blocks, by block id. */
    private static Map<String, CompoundTag> byId(CompoundTag template) {
        Map<String, CompoundTag> found = new HashMap<>();
        for (Tag block : template.getList("blocks", Tag.TAG_COMPOUND)) {
            CompoundTag nbt = ((CompoundTag) block).getCompound("nbt");
            // Blocks with no block-entity NBT are skipped. A second entry with an id already
            // present is stored under id plus "#2", so two springs become "simulated:spring" and
            // "simulated:spring#2"; a third one would overwrite the "#2" entry.
            if (!nbt.isEmpty()) found.put(nbt.getString("id") + (found.containsKey(nbt.getString("id")) ? "#2" : ""), nbt);
        }
        return found;
    }

    /**
     * Reads back the block entity at pos together with its id; with no block entity there, this
     * throws a NullPointerException.
     */
    private static CompoundTag placed(Level level, BlockPos pos) {
        return level.getBlockEntity(pos).saveWithId(null);
    }

    @Test
    void captureAndRestoreCarryTheLinkNbtOfTheKnownBlockEntities() throws Exception {
        // The hull is eight stone blocks along x, from (1,64,3) to (8,64,3), inside the capture
        // box (0,64,0)-(9,66,6) sent below.
        StandInWorld source = new StandInWorld();
        List<BlockPos> hull = new ArrayList<>();
        for (int i = 0; i < 8; i++) hull.add(new BlockPos(1 + i, 64, 3));
        hull.forEach(pos -> source.level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3));
        var ship = source.ship("Rig", hull);
        UUID id = ship.getUniqueId();
        // Every linked block entity sits on the ship plot at c plus 0 to 7 along x, each pointing
        // at a neighbour, so the restore must shift all of them together.
        BlockPos c = ship.getPlot().getCenterBlock();
        // Fluid port whose single target and linked pump both point at c+1.
        CompoundTag port = new CompoundTag();
        ListTag targets = new ListTag();
        CompoundTag target = new CompoundTag();
        target.putLong("Pos", c.offset(1, 0, 0).asLong());
        targets.add(target);
        port.put("Targets", targets);
        port.putLong("LinkedPump", c.offset(1, 0, 0).asLong());
        put(source.level, c, "sable_fuel_logistics:fluid_port", port);
        // The connection head carries two links to the same ship: one to c and one, merged in, to
        // c+2.
        CompoundTag head = linked(id, "LinkedSubLevel", "LinkedPos", c);
        head.merge(linked(id, "HingeSubLevel", "HingeLinkPos", c.offset(2, 0, 0)));
        put(source.level, c.offset(1, 0, 0), "aeronautics_utility_objects:hydraulic_connection_head", head);
        put(source.level, c.offset(2, 0, 0), "absolute_kinematics:hinge", linked(id, "SubLevelID", "JointPlate", c.offset(3, 0, 0)));
        put(source.level, c.offset(3, 0, 0), "stabilized:stabilizer_bearing", linked(id, "SubLevelID", "SwivelPlate", c.offset(4, 0, 0)));
        CompoundTag rope = new CompoundTag();
        rope.putString("Strand", "strand-1");
        rope.putBoolean("HasRopeAttached", true);
        put(source.level, c.offset(4, 0, 0), "simulated:rope_winch", rope);
        put(source.level, c.offset(5, 0, 0), "simulated:swivel_bearing", linked(id, "SubLevelID", "SwivelPlate", c.offset(6, 0, 0)));
        // Plain ladder at c+6, where the swivel plate link points; the restore log must report
        // replaying it.
        source.level.setBlock(c.offset(6, 0, 0), Blocks.LADDER.defaultBlockState(), 3);
        // Spring inside the ship whose goal is the plot center c on the same ship.
        CompoundTag shipSpring = new CompoundTag();
        shipSpring.putUUID("GoalSubLevel", id);
        shipSpring.putLong("Goal", c.asLong());
        put(source.level, c.offset(7, 0, 0), "simulated:spring", shipSpring);
        // Spring in the world at (5,65,5), outside the ship, with goal (6,65,5).
        CompoundTag spring = new CompoundTag();
        spring.putLong("Goal", new BlockPos(6, 65, 5).asLong());
        put(source.level, new BlockPos(5, 65, 5), "simulated:spring", spring);

        PacketDistributor.sendToServer(new CaptureRequestPayload("Rig", new BlockPos(0, 64, 0), new BlockPos(9, 66, 6), true, true));
        ItemStack stack = source.player.getMainHandItem();
        // The item data holds the master path under "sable_master", relative to the schematics
        // root.
        CompoundTag master = CaptureFlowTest.read(SchematicFiles.root(source.server).resolve(SableSchematicData.read(stack).getString("sable_master")));
        Map<String, CompoundTag> merged = byId(master.getCompound("build"));
        // The world spring's goal (6,65,5) less the capture origin (0,64,0) gives (6,1,5).
        assertEquals(new BlockPos(6, 1, 5), BlockPos.of(merged.get("simulated:spring").getLong("Goal")));
        // The ship spring's goal c comes out as (1,0,3), which is hull block (1,64,3) less the
        // origin, and its ship UUID key is dropped.
        assertEquals(new BlockPos(1, 0, 3), BlockPos.of(merged.get("simulated:spring#2").getLong("Goal")));
        assertFalse(merged.get("simulated:spring#2").contains("GoalSubLevel"));
        // In the printed build the world spring holds (5,1,5), its own position (5,65,5) less the
        // origin, and the connection head keeps only "id".
        Map<String, CompoundTag> printed = byId(CaptureFlowTest.read(SchematicFiles.root(source.server).resolve("build_cache/Alex/rig.sable_build.nbt")));
        assertEquals(new BlockPos(5, 1, 5), BlockPos.of(printed.get("simulated:spring").getLong("Goal")));
        assertEquals(List.of("id"), List.copyOf(printed.get("aeronautics_utility_objects:hydraulic_connection_head").getAllKeys()));
        // In the ship template the swivel bearing loses its link keys. The link is kept in a
        // separate list, with the bearing and plate stored as offsets (5,0,0) and (6,0,0) from c
        // and the plate's ship UUID.
        CompoundTag shipTemplate = master.getList("ships", Tag.TAG_COMPOUND).getCompound(0).getCompound("template");
        CompoundTag swivel = byId(shipTemplate).get("simulated:swivel_bearing");
        assertFalse(swivel.contains("SubLevelID") || swivel.contains("SwivelPlate"));
        CompoundTag bearingLink = master.getCompound("sable_schematics_simulated_swivel_bearings").getList("links", Tag.TAG_COMPOUND).getCompound(0);
        assertArrayEquals(new int[] {5, 0, 0}, bearingLink.getIntArray("bearing_local"));
        assertArrayEquals(new int[] {6, 0, 0}, bearingLink.getIntArray("plate_local"));
        assertEquals(id, bearingLink.getUUID("plate_uuid"));

        StandInWorld world = HandBuildTest.holding(stack);
        // Allocating one sub-level before placing makes the restored ship the second one, index 1,
        // on another plot; its center is asserted to be c moved 256 along x.
        SubLevelContainer.getContainer(world.level).allocateNewSubLevel(new Pose3d());
        stack.set(AllDataComponents.SCHEMATIC_ANCHOR, new BlockPos(0, 64, 0));
        // Stdout is redirected so the restore's log lines can be checked; the finally block puts
        // it back even if handle throws.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            new SchematicPlacePacket(stack.copy()).handle(world.player);
        } finally {
            System.setOut(out);
        }
        var fresh = HandBuildTest.ships(world).get(1);
        BlockPos n = fresh.getPlot().getCenterBlock();
        assertEquals(c.offset(256, 0, 0), n);
        CompoundTag placedPort = placed(world.level, n);
        // Both port references are shifted from c+1 to n+1 on the new plot.
        assertEquals(n.offset(1, 0, 0), BlockPos.of(placedPort.getList("Targets", Tag.TAG_COMPOUND).getCompound(0).getLong("Pos")));
        assertEquals(n.offset(1, 0, 0), BlockPos.of(placedPort.getLong("LinkedPump")));
        CompoundTag placedHead = placed(world.level, n.offset(1, 0, 0));
        // Both head UUIDs are rewritten to the new ship's UUID, and the positions move to n and
        // n+2.
        assertEquals(fresh.getUniqueId(), placedHead.getUUID("LinkedSubLevel"));
        assertEquals(fresh.getUniqueId(), placedHead.getUUID("HingeSubLevel"));
        assertEquals(NbtUtils.writeBlockPos(n), placedHead.get("LinkedPos"));
        assertEquals(NbtUtils.writeBlockPos(n.offset(2, 0, 0)), placedHead.get("HingeLinkPos"));
        // The hinge and stabilizer bearing come back with only "id", while the winch keeps its
        // strand.
        assertEquals(List.of("id"), List.copyOf(placed(world.level, n.offset(2, 0, 0)).getAllKeys()));
        assertEquals(List.of("id"), List.copyOf(placed(world.level, n.offset(3, 0, 0)).getAllKeys()));
        assertEquals("strand-1", placed(world.level, n.offset(4, 0, 0)).getString("Strand"));
        assertTrue(world.level.getBlockState(n.offset(6, 0, 0)).is(Blocks.LADDER));
        String printedLog = log.toString();
        assertTrue(printedLog.contains("Replayed post-restore ladder attachments=1"));
        assertTrue(printedLog.contains("DBW/DBS restore probe: dbw=false, dbs=false"));
        assertTrue(printedLog.contains("Cable target mapped: fresh=" + fresh.getUniqueId()));
        assertTrue(printedLog.contains("Direct Sable spawn complete ships=1/1"));
    }

    @Test
    void copycatMirrorAndRotationOfNoneAreIdentities() {
        MultiStateCopycatBlock block = Block.register("copycats:copycat_half_layer", new CopycatHalfLayerBlock(CopycatHalfLayerBlock.ID));
        BlockState state = block.defaultBlockState();
        assertSame(state, block.rotate(state, Rotation.NONE));
        assertSame(state, block.mirror(state, Mirror.NONE));
        assertEquals(Rotation.CLOCKWISE_90, block.rotate(state, Rotation.CLOCKWISE_90).getValue(MultiStateCopycatBlock.ROTATION));
        assertEquals(Mirror.FRONT_BACK, block.mirror(state, Mirror.FRONT_BACK).getValue(MultiStateCopycatBlock.MIRROR));
    }

    @Test
    void halfLayerWingKeepsItsWingThroughATransform() {
        CopycatHalfLayerBlock halfLayer = Block.register("copycats:copycat_half_layer", new CopycatHalfLayerBlock(CopycatHalfLayerBlock.ID));
        Block wing = Block.register("create_ruthless_industrialism:copycat_half_layer_wing", new Block(ResourceLocation.parse("create_ruthless_industrialism:copycat_half_layer_wing")));
        Property<String> half = Property.named("half");
        StructureTransform transform = new StructureTransform(Rotation.CLOCKWISE_90, Mirror.NONE);
        BlockState turned = halfLayer.transform(wing.defaultBlockState().setValue(half, "top"), transform);
        assertSame(wing, turned.getBlock());
        assertEquals("top", turned.getValue(half));
        assertSame(halfLayer, halfLayer.transform(halfLayer.defaultBlockState().setValue(half, "top"), transform).getBlock());
    }

    /**
     * Minimal block entity with one tank, placed at y 63 directly below the interface so it is the
     * only candidate handler.
     */
    static final class Tank extends BlockEntity implements IFluidHandler {
        Tank(BlockPos pos) {
            super("fluid:tank", pos, Blocks.STONE.defaultBlockState());
        }

        @Override
        public int getTanks() {
            return 1;
        }
    }

    @Test
    void fluidInterfaceHasNoLiveFluidHandlerInASchematicPreview() {
        for (Level level : List.<Level>of(new StandInWorld().level, new SchematicLevel())) {
            level.setBlockEntity(new Tank(new BlockPos(0, 63, 0)));
            FluidInterfaceBlockEntity fluidInterface = new FluidInterfaceBlockEntity(new BlockPos(0, 64, 0), Blocks.STONE.defaultBlockState());
            level.setBlockEntity(fluidInterface);
            if (level instanceof SchematicLevel) assertNull(fluidInterface.getTargetFluidHandler());
            else assertSame(level.getBlockEntity(new BlockPos(0, 63, 0)), fluidInterface.getTargetFluidHandler());
        }
    }
}
