// Stand-in for Create's SchematicannonBlockEntity, kept plain: it loads the blueprint in slot 0
// through SchematicItem, launches one block (a belt by its first segment, then the entities) per
// tick towards its target, ticks its flights, places each one that lands, and finishes printing
// when all is launched. Fuel, gunpowder and block items are not modelled.
package com.simibubi.create.content.schematics.cannon;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.kinetics.belt.BeltBlock;
import com.simibubi.create.content.kinetics.belt.BeltBlockEntity;
import com.simibubi.create.content.kinetics.belt.BeltPart;
import com.simibubi.create.content.schematics.SchematicItem;
import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public class SchematicannonBlockEntity extends SmartBlockEntity {
    public SchematicannonInventory inventory = new SchematicannonInventory(this);
    public boolean sendUpdate;
    public List<LaunchedItem> flyingBlocks = new LinkedList<>();
    private final Deque<Runnable> launches = new ArrayDeque<>();
    private boolean printing;

    public SchematicannonBlockEntity(BlockPos pos, BlockState state) {
        super("create:schematicannon", pos, state);
    }

    @Override
    public void tick() {
        if (level == null) return;
        tickFlyingBlocks();
        if (level.isClientSide) return;
        ItemStack blueprint = inventory.getStackInSlot(0);
        if (printing) {
            Runnable next = launches.poll();
            // One launch runs every tick. Create waits its schematicannonDelay setting between
            // shots.
            if (next != null) next.run();
            else finishedPrinting();
        } else if (Boolean.TRUE.equals(blueprint.get(AllDataComponents.SCHEMATIC_DEPLOYED)) && blueprint.has(AllDataComponents.SCHEMATIC_ANCHOR)) {
            initializePrinter(blueprint);
        }
    }

    protected void initializePrinter(ItemStack blueprint) {
        StructureTemplate template = SchematicItem.loadSchematic(level, blueprint);
        StructurePlaceSettings settings = SchematicItem.getSettings(blueprint);
        BlockPos anchor = blueprint.get(AllDataComponents.SCHEMATIC_ANCHOR);
        launches.clear();
        for (StructureTemplate.BlockInfo info : template.blocks()) {
            // Air is skipped, and targets that already hold a block are not checked. Create's
            // printer also skips blocks that already match and follows its replace mode.
            if (info.state().isAir()) continue;
            BlockPos target = StructureTemplate.calculateRelativePosition(settings, info.pos()).offset(anchor);
            BlockState state = info.state().mirror(settings.getMirror()).rotate(settings.getRotation());
            if (state.getBlock() instanceof BeltBlock) {
                if (state.getValue(BeltBlock.PART) != BeltPart.START) continue;
                int beltLength = beltLength(template, settings, anchor, target, state);
                BeltBlockEntity.CasingType[] casings = new BeltBlockEntity.CasingType[beltLength];
                // Every casing is NONE. Create takes each segment's casing from the belt data in
                // the schematic.
                Arrays.fill(casings, BeltBlockEntity.CasingType.NONE);
                launches.add(() -> launchBelt(target, state, beltLength, casings));
            } else {
                CompoundTag data = info.nbt();
                launches.add(() -> launchBlock(target, ItemStack.EMPTY, state, data));
            }
        }
        for (StructureTemplate.EntityInfo info : template.entities()) {
            Entity entity = EntityType.create(info.nbt(), level).orElse(null);
            if (entity == null) continue;
            BlockPos target = StructureTemplate.calculateRelativePosition(settings, info.blockPos()).offset(anchor);
            entity.setPos(target.getX() + 0.5, target.getY(), target.getZ() + 0.5);
            launches.add(() -> launchEntity(target, ItemStack.EMPTY, entity));
        }
        printing = true;
    }

    private static int beltLength(StructureTemplate template, StructurePlaceSettings settings, BlockPos anchor, BlockPos start, BlockState state) {
        int length = 1;
        BlockPos pos = start;
        while (true) {
            BlockPos next = pos.relative(state.getValue(BeltBlock.HORIZONTAL_FACING));
            boolean present = template.blocks().stream().anyMatch(b -> b.state().getBlock() instanceof BeltBlock
                && StructureTemplate.calculateRelativePosition(settings, b.pos()).offset(anchor).equals(next));
            if (!present) return length;
            length++;
            pos = next;
        }
    }

    protected void launchBlock(BlockPos target, ItemStack stack, BlockState state, CompoundTag data) {
        flyingBlocks.add(new LaunchedItem.ForBlockState(getBlockPos(), target, stack, state, data));
    }

    protected void launchBelt(BlockPos target, BlockState state, int length, BeltBlockEntity.CasingType[] casings) {
        flyingBlocks.add(new LaunchedItem.ForBelt(getBlockPos(), target, ItemStack.EMPTY, state, length, casings));
    }

    protected void launchEntity(BlockPos target, ItemStack stack, Entity entity) {
        flyingBlocks.add(new LaunchedItem.ForEntity(getBlockPos(), target, stack, entity));
    }

    protected void tickFlyingBlocks() {
        List<LaunchedItem> landed = new ArrayList<>();
        for (LaunchedItem flight : flyingBlocks) if (flight.update(level)) landed.add(flight);
        flyingBlocks.removeAll(landed);
    }

    public void finishedPrinting() {
        // Only slot 0 is cleared. Create also puts an empty schematic in the output slot, plays a
        // sound and resets the printer.
        inventory.setStackInSlot(0, ItemStack.EMPTY);
        printing = false;
        sendUpdate = true;
    }
}
