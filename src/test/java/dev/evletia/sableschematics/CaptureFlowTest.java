/*
 * Follows a Sable capture from the client screens to the server's files and item, and then to the
 * client's copy of the build. The first tests cover opening the capture screen from the quill
 * handler and from Create's prompt, and the checks the screen makes before it sends a request. The
 * server part checks the master file, the build file with its normalized positions, and the item
 * the player gets. The last tests cover rejected requests, chunked build download with name
 * checks, and the export hook that sends a request. example builds the scene that CannonTest also
 * uses.
 */
package dev.evletia.sableschematics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.CreateClient;
import com.simibubi.create.content.schematics.SchematicExport;
import com.simibubi.create.content.schematics.client.SchematicPromptScreen;
import com.simibubi.create.foundation.gui.widget.IconButton;
import com.simibubi.create.foundation.utility.CreatePaths;

import dev.evletia.sableschematics.client.screen.SableCaptureScreen;
import dev.evletia.sableschematics.item.ModItems;
import dev.evletia.sableschematics.item.SableSchematicData;
import dev.evletia.sableschematics.network.BuildChunkPayload;
import dev.evletia.sableschematics.network.BuildFileReceiver;
import dev.evletia.sableschematics.network.CaptureRequestPayload;
import dev.evletia.sableschematics.storage.SchematicFiles;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

class CaptureFlowTest {
    private static final BlockPos FIRST = new BlockPos(0, 64, 0);
    private static final BlockPos SECOND = new BlockPos(4, 66, 4);

    /** Four stone blocks, a chest with items, an armor stand, a dropped item and a named three-block ship reaching 2 blocks below the selection. */
    static StandInWorld example() {
        StandInWorld world = new StandInWorld();
        // The four stones sit at the corners of the 5 by 5 floor at y 64, which gives the build a
        // fixed footprint to check positions against.
        for (BlockPos pos : List.of(new BlockPos(0, 64, 0), new BlockPos(4, 64, 0), new BlockPos(0, 64, 4), new BlockPos(4, 64, 4))) world.level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        world.level.setBlock(new BlockPos(2, 64, 2), Blocks.CHEST.defaultBlockState(), 3);
        BlockEntity chest = new BlockEntity("minecraft:chest", new BlockPos(2, 64, 2), Blocks.CHEST.defaultBlockState());
        CompoundTag items = new CompoundTag();
        items.putString("Items", "diamond");
        // The chest's "Items" is a plain string so the server test can find it again unchanged in
        // the build's block NBT.
        chest.loadWithComponents(items, null);
        world.level.setBlockEntity(chest);
        var stand = EntityType.ARMOR_STAND.create(world.level);
        stand.setPos(1.5, 64, 1.5);
        world.level.addFreshEntity(stand);
        var item = EntityType.ITEM.create(world.level);
        // A dropped item sits inside the selection, but the server test expects only the armor
        // stand among the captured entities.
        item.setPos(3.5, 64, 3.5);
        world.level.addFreshEntity(item);
        // The hull is a column at x 1, z 3 from y 62 to 64. It reaches below the selection's
        // minimum y of 64, which shifts the build upwards.
        List<BlockPos> hull = List.of(new BlockPos(1, 62, 3), new BlockPos(1, 63, 3), new BlockPos(1, 64, 3));
        hull.forEach(pos -> world.level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3));
        CompoundTag userData = new CompoundTag();
        userData.putString("owner", "Alex");
        // The user data tag is set on the ship so that the master can be checked to carry it as
        // sable_user_data.
        world.ship("Skiff", hull).setUserDataTag(userData);
        return world;
    }

    static CompoundTag read(Path path) throws Exception {
        // unlimitedHeap puts no size cap on reading, and the files are read as compressed NBT, the
        // form the capture writes.
        return NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
    }

    private static <T> List<T> widgets(Class<T> type) {
        List<T> found = new ArrayList<>();
        // Widgets are collected in the order the current screen rendered them, so getFirst is the
        // first widget of that type on the screen.
        for (Renderable widget : Minecraft.getInstance().screen.renderables()) if (type.isInstance(widget)) found.add(type.cast(widget));
        return found;
    }

    private static Button button(String label) {
        return widgets(Button.class).stream().filter(b -> b.getMessage().getString().equals(label)).findFirst().orElseThrow();
    }

    private static void awaitClientTask() throws InterruptedException {
        Minecraft minecraft = Minecraft.getInstance();
        // Polls up to 200 times at 10 ms, about two seconds, until the client has run at least one
        // queued task. This covers the screen opening on a later task rather than inside
        // saveSchematic.
        for (int i = 0; i < 200 && minecraft.runTasks() == 0; i++) Thread.sleep(10);
    }

    @Test
    void quillSaveOpensTheCaptureScreenOnALaterClientTaskOnlyWithBothCorners() throws Exception {
        new StandInWorld();
        var quill = CreateClient.SCHEMATIC_AND_QUILL_HANDLER;
        quill.firstPos = FIRST;
        quill.secondPos = null;
        // With only the first corner set, saving queues no task and opens no screen, but the
        // handler still clears firstPos.
        quill.saveSchematic("tower", false);
        Thread.sleep(50);
        assertEquals(0, Minecraft.getInstance().runTasks());
        assertNull(Minecraft.getInstance().screen);
        assertNull(quill.firstPos);

        quill.firstPos = FIRST;
        quill.secondPos = SECOND;
        // A blank name falls back to "schematic", and the screen opens only on a later client
        // task, not during saveSchematic.
        quill.saveSchematic(" ", false);
        assertNull(Minecraft.getInstance().screen);
        awaitClientTask();
        assertInstanceOf(SableCaptureScreen.class, Minecraft.getInstance().screen);
        assertEquals("schematic", widgets(EditBox.class).getFirst().getValue());
        GuiGraphics graphics = new GuiGraphics();
        Minecraft.getInstance().screen.render(graphics, 0, 0, 0);
        // The size text comes from the corners: x 4 - 0 + 1 = 5, y 66 - 64 + 1 = 3, z 4 - 0 + 1 =
        // 5.
        assertTrue(graphics.drawnText.contains("5 x 3 x 5"));
        // Create's own export must not run, so no plain schematic.nbt is written.
        assertFalse(Files.exists(CreatePaths.SCHEMATICS_DIR.resolve("schematic.nbt")));
    }

    @Test
    void promptScreenSaveButtonAndConfirmOpenTheCaptureScreen() {
        new StandInWorld();
        var quill = CreateClient.SCHEMATIC_AND_QUILL_HANDLER;
        quill.firstPos = FIRST;
        quill.secondPos = SECOND;
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.setScreen(new SchematicPromptScreen());
        Button save = button("Save Sable Schematic");
        // The button is 140 wide and centred: its left edge is half the screen width minus 70, and
        // it sits 42 below the middle.
        assertEquals(List.of(minecraft.screen.width / 2 - 70, minecraft.screen.height / 2 + 42, 140, 20),
            List.of(save.getX(), save.getY(), save.getWidth(), save.getHeight()));
        widgets(EditBox.class).getFirst().setValue("Tower");
        save.onPress();
        assertInstanceOf(SableCaptureScreen.class, minecraft.screen);
        assertEquals("Tower", widgets(EditBox.class).getFirst().getValue());

        minecraft.setScreen(new SchematicPromptScreen());
        // The first icon button of the prompt also opens the capture screen. With no name typed,
        // the name is "My Schematic", and the quill corners are left as they were.
        widgets(IconButton.class).getFirst().onPress();
        assertInstanceOf(SableCaptureScreen.class, minecraft.screen);
        assertEquals("My Schematic", widgets(EditBox.class).getFirst().getValue());
        assertSame(FIRST, quill.firstPos);
    }

    @Test
    void captureScreenSendsTheRequestOnlyWithALayerAndBothCorners() {
        StandInWorld world = new StandInWorld();
        Minecraft minecraft = Minecraft.getInstance();
        var quill = CreateClient.SCHEMATIC_AND_QUILL_HANDLER;
        List<CaptureRequestPayload> sent = new ArrayList<>();
        var registration = PayloadRegistrar.TO_SERVER.get(CaptureRequestPayload.TYPE.id());
        // The server registration for the capture payload is swapped for one that records each
        // payload. The original is put back in finally so other tests send to the real server.
        PayloadRegistrar.TO_SERVER.put(CaptureRequestPayload.TYPE.id(), new PayloadRegistrar.Registration<>(CaptureRequestPayload.STREAM_CODEC, (CaptureRequestPayload payload, net.neoforged.neoforge.network.handling.IPayloadContext context) -> sent.add(payload)));
        try {
            // With a missing second corner, pressing save sends nothing and the capture screen
            // stays open.
            minecraft.setScreen(new SableCaptureScreen("Tower", FIRST, null));
            button("Save Sable Schematic").onPress();
            assertTrue(sent.isEmpty());
            assertInstanceOf(SableCaptureScreen.class, minecraft.screen);

            quill.firstPos = FIRST;
            quill.secondPos = SECOND;
            minecraft.setScreen(new SableCaptureScreen("Tower", FIRST, SECOND));
            Button structures = button("[X] Save structures");
            Button ships = button("[X] Save ships");
            // Both layer toggles are turned off, so save is refused even with both corners set.
            structures.onPress();
            ships.onPress();
            assertEquals("[ ] Save ships", ships.getMessage().getString());
            button("Save Sable Schematic").onPress();
            assertTrue(sent.isEmpty());

            ships.onPress();
            // A 60-character name is cut to 48 when sent.
            widgets(EditBox.class).getFirst().setValue("x".repeat(60));
            button("Save Sable Schematic").onPress();
            // In the payload the fourth argument is the structures flag and the fifth is the ships
            // flag. Structures were toggled off and ships toggled off and back on, giving false
            // and true.
            assertEquals(List.of(new CaptureRequestPayload("x".repeat(48), FIRST, SECOND, false, true)), sent);
            assertNull(minecraft.screen);
            // A request that is sent closes the screen and clears both quill corners.
            assertNull(quill.firstPos);
            assertNull(quill.secondPos);

            minecraft.setScreen(new SableCaptureScreen("Tower", FIRST, SECOND));
            // Cancel closes the screen, and the count staying at 1 shows it sent nothing.
            button("Cancel").onPress();
            assertNull(minecraft.screen);
            assertEquals(1, sent.size());
        } finally {
            PayloadRegistrar.TO_SERVER.put(CaptureRequestPayload.TYPE.id(), registration);
        }
    }

    @Test
    void serverCaptureWritesTheMasterTheBuildAndTheItem() throws Exception {
        StandInWorld world = example();
        // The request captures the example with both layers; the name "My Ship" becomes the file
        // stem "my_ship".
        PacketDistributor.sendToServer(new CaptureRequestPayload("My Ship", FIRST, SECOND, true, true));

        Path root = SchematicFiles.root(world.server);
        CompoundTag master = read(root.resolve(StandInWorld.ALEX + "/my_ship.sable.nbt"));
        assertEquals(1, master.getInt("format_version"));
        assertEquals("my_ship", master.getString("name"));
        assertArrayEquals(new int[] {0, 64, 0}, master.getIntArray("selection_min"));
        assertArrayEquals(new int[] {4, 66, 4}, master.getIntArray("selection_max"));
        // build_normalize is {0, 2, 0} because the hull's lowest block at y 62 is 2 below the
        // selection's minimum y of 64, so the whole build is shifted up by 2.
        assertArrayEquals(new int[] {0, 2, 0}, master.getIntArray("build_normalize"));
        assertTrue(master.contains("sable_direct_static_build_v1", Tag.TAG_COMPOUND));
        ListTag ships = master.getList("ships", Tag.TAG_COMPOUND);
        assertEquals(1, ships.size());
        CompoundTag ship = ships.getCompound(0);
        assertEquals("Skiff", ship.getString("name"));
        assertTrue(ship.hasUUID("source_uuid"));
        // The ship's build_offset is its hull base in build coordinates: x 1 - 0 = 1, y 62 - 64 +
        // 2 = 0, z 3 - 0 = 3.
        assertArrayEquals(new int[] {1, 0, 3}, ship.getIntArray("build_offset"));
        assertEquals(3, ship.getCompound("template").getList("blocks", Tag.TAG_COMPOUND).size());
        assertEquals("Alex", ship.getCompound("sable_user_data").getString("owner"));
        assertEquals(0.5, ship.getDouble("direct_pose_dx"));
        assertEquals(1.0, ship.getDouble("direct_qw"));
        // The ship has no rotation, so the quaternion's w is 1. The pose's x offset is 0.5, half a
        // block from the snapped corner.
        assertEquals(3, ship.getIntArray("direct_plot_min_offset").length);

        CompoundTag build = read(root.resolve("build_cache/Alex/my_ship.sable_build.nbt"));
        // The build cache copy and the uploaded copy must be equal NBT, so the cannon prints
        // exactly what was cached.
        assertEquals(build, read(CreatePaths.UPLOADED_SCHEMATICS_DIR.resolve("Alex/my_ship.sable_build.nbt")));
        assertTrue(build.getInt("DataVersion") > 0);
        assertEquals(1, build.getInt("ship_count"));
        // The build embeds the master, tied to it by the same capture_id.
        assertEquals(master.getString("capture_id"), build.getCompound("sable_embedded_master").getString("capture_id"));
        Set<String> entities = new java.util.HashSet<>();
        build.getList("entities", Tag.TAG_COMPOUND).forEach(e -> entities.add(((CompoundTag) e).getCompound("nbt").getString("id")));
        // Only the armor stand is captured as an entity; the dropped item in the selection is not.
        assertEquals(Set.of("minecraft:armor_stand"), entities);
        int stone = -1;
        ListTag palette = build.getList("palette", Tag.TAG_COMPOUND);
        // The palette index of stone is looked up first, because each block entry stores its state
        // as an index into the palette.
        for (int i = 0; i < palette.size(); i++) if (palette.getCompound(i).getString("Name").equals("minecraft:stone")) stone = i;
        List<String> stones = new ArrayList<>();
        String chestItems = null;
        for (Tag entry : build.getList("blocks", Tag.TAG_COMPOUND)) {
            CompoundTag block = (CompoundTag) entry;
            ListTag pos = block.getList("pos", Tag.TAG_INT);
            if (block.getInt("state") == stone) stones.add(pos.getInt(0) + "," + pos.getInt(1) + "," + pos.getInt(2));
            if (block.contains("nbt")) chestItems = block.getCompound("nbt").getString("Items");
        }
        // Positions are normalized: the floor corners at y 64 become y 64 - 64 + 2 = 2, and the
        // hull's y 62 to 64 becomes 0 to 2, matching the ship's build_offset.
        assertEquals(Set.of("0,2,0", "4,2,0", "0,2,4", "4,2,4", "1,0,3", "1,1,3", "1,2,3"), Set.copyOf(stones));
        assertEquals("diamond", chestItems);

        var stack = world.player.getMainHandItem();
        assertTrue(stack.is(ModItems.SABLE_SCHEMATIC.get()));
        assertEquals("my_ship.sable_build.nbt", stack.get(AllDataComponents.SCHEMATIC_FILE));
        assertEquals("Alex", stack.get(AllDataComponents.SCHEMATIC_OWNER));
        assertEquals(false, stack.get(AllDataComponents.SCHEMATIC_DEPLOYED));
        // The item is not deployed and its anchor is the origin, so the player still has to place
        // it.
        assertEquals(BlockPos.ZERO, stack.get(AllDataComponents.SCHEMATIC_ANCHOR));
        // The bounds are 5 on every axis: x and z run 0 to 4, and y runs from 62 to 66 once the
        // hull extends the selection.
        assertEquals(new net.minecraft.core.Vec3i(5, 5, 5), stack.get(AllDataComponents.SCHEMATIC_BOUNDS));
        CompoundTag data = SableSchematicData.read(stack);
        // The master is referenced by a path relative to the schematic root, which the restore
        // step reads back.
        assertEquals(StandInWorld.ALEX + "/my_ship.sable.nbt", data.getString("sable_master"));
        assertEquals("RESTORE_AND_REASSEMBLE", data.getString("restore_mode"));
        assertEquals(1, data.getInt("ship_count"));
        assertEquals("Saved Sable schematic my_ship", world.player.receivedMessages().getLast().getString());

        // The client's copy of the build is checked only by byte length against the uploaded file.
        assertEquals(Files.readAllBytes(CreatePaths.UPLOADED_SCHEMATICS_DIR.resolve("Alex/my_ship.sable_build.nbt")).length,
            Files.readAllBytes(CreatePaths.SCHEMATICS_DIR.resolve("my_ship.sable_build.nbt")).length);
    }

    @Test
    void failedCaptureWritesAndGivesNothing() {
        StandInWorld world = new StandInWorld();
        // A 401 by 201 by 401 selection is refused for its volume, and a request with both layers
        // off is refused next. Each refusal is reported to the player.
        PacketDistributor.sendToServer(new CaptureRequestPayload("Huge", new BlockPos(0, 0, 0), new BlockPos(400, 200, 400), true, true));
        assertEquals("Sable schematic capture failed: Selection volume is too large", world.player.receivedMessages().getLast().getString());
        PacketDistributor.sendToServer(new CaptureRequestPayload("None", FIRST, SECOND, false, false));
        assertEquals("Sable schematic capture failed: At least one capture layer must be enabled", world.player.receivedMessages().getLast().getString());
        // Failed captures give no item and write neither a master nor a build file.
        assertTrue(world.player.getMainHandItem().isEmpty());
        assertFalse(Files.exists(SchematicFiles.root(world.server).resolve(StandInWorld.ALEX + "/huge.sable.nbt")));
        assertFalse(Files.exists(CreatePaths.UPLOADED_SCHEMATICS_DIR.resolve("Alex/none.sable_build.nbt")));
    }

    @Test
    void downloadIsWrittenOnceEveryChunkArrivedAndBadNamesAreRejected() throws Exception {
        UUID transfer = UUID.randomUUID();
        // Chunk 1 of 2 arrives first, so nothing is written yet.
        BuildFileReceiver.accept(new BuildChunkPayload(transfer, "part.sable_build.nbt", 1, 2, new byte[] {3, 4}));
        assertFalse(Files.exists(CreatePaths.SCHEMATICS_DIR.resolve("part.sable_build.nbt")));
        // Chunk 0 completes the transfer, and the file is written in index order, {1, 2} then {3,
        // 4}, not in arrival order.
        BuildFileReceiver.accept(new BuildChunkPayload(transfer, "part.sable_build.nbt", 0, 2, new byte[] {1, 2}));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Files.readAllBytes(CreatePaths.SCHEMATICS_DIR.resolve("part.sable_build.nbt")));

        for (String name : List.of("../escape.nbt", "/abs.nbt", "plain.txt")) {
            // A name that climbs to a parent folder, an absolute name and a name without the .nbt
            // ending are all refused, so none of these files appears.
            BuildFileReceiver.accept(new BuildChunkPayload(UUID.randomUUID(), name, 0, 1, new byte[] {1}));
        }
        // An index equal to the total and a total of 5000 chunks are both refused, even though
        // each name is valid.
        BuildFileReceiver.accept(new BuildChunkPayload(UUID.randomUUID(), "index.nbt", 1, 1, new byte[] {1}));
        BuildFileReceiver.accept(new BuildChunkPayload(UUID.randomUUID(), "total.nbt", 0, 5000, new byte[] {1}));
        assertFalse(Files.exists(CreatePaths.SCHEMATICS_DIR.getParent().resolve("escape.nbt")));
        assertFalse(Files.exists(CreatePaths.SCHEMATICS_DIR.resolve("plain.txt")));
        assertFalse(Files.exists(CreatePaths.SCHEMATICS_DIR.resolve("index.nbt")));
        assertFalse(Files.exists(CreatePaths.SCHEMATICS_DIR.resolve("total.nbt")));
    }

    @Test
    void successfulClientExportSendsACaptureRequest() {
        StandInWorld world = example();
        Minecraft minecraft = Minecraft.getInstance();
        // Export from the server level gives nothing, so the hook reacts only to exports from the
        // client's level.
        SchematicExport.saveSchematic(CreatePaths.SCHEMATICS_DIR, "Exported", true, world.level, FIRST, SECOND);
        assertTrue(world.player.getMainHandItem().isEmpty());
        SchematicExport.saveSchematic(CreatePaths.SCHEMATICS_DIR, "Exported", true, minecraft.level, FIRST, SECOND);
        // The export from the client's level sends a capture request, and the player ends up
        // holding the resulting Sable build with one ship recorded.
        assertEquals("exported.sable_build.nbt", world.player.getMainHandItem().get(AllDataComponents.SCHEMATIC_FILE));
        assertEquals(1, SableSchematicData.read(world.player.getMainHandItem()).getInt("ship_count"));
    }
}
