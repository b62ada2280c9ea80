/*
 * Serves Create's schematic loading on the server from a persistent Sable build cache when the
 * item names an owner and a file and a cached build with blocks exists; otherwise Create loads the
 * schematic as usual. The head injection on loadSchematic calls findBuild, which tries up to three
 * cache file names in order, and keys the parsed StructureTemplate by the tag in
 * ParsedStructureTemplateCache. A second hook passes the placement settings Create builds for a
 * stack to SableSchematicSettingsPolicy together with the schematic file name.
 */
package dev.evletia.sableschematics.mixin;

import com.simibubi.create.AllDataComponents;
import com.simibubi.create.content.schematics.SchematicItem;

import dev.evletia.sableschematics.compat.SableSchematicSettingsPolicy;
import dev.evletia.sableschematics.storage.ParsedStructureTemplateCache;
import dev.evletia.sableschematics.storage.SchematicFiles;

import java.io.IOException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SchematicItem.class)
public abstract class SchematicItemMixin {
    /**
     * Setting a return value on cir cancels Create's loader, while each early return lets Create's
     * loader run unchanged.
     */
    @Inject(method = "loadSchematic", at = @At("HEAD"), cancellable = true)
    private static void sable$loadPersistentBuild(Level level, ItemStack stack, CallbackInfoReturnable<StructureTemplate> cir) {
        // Only a server level is handled, because the lookup needs the server's files and its
        // structure manager.
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        String owner = stack.get(AllDataComponents.SCHEMATIC_OWNER);
        String file = stack.get(AllDataComponents.SCHEMATIC_FILE);
        // A missing or blank owner or file means the stack is not a stored schematic, so Create
        // handles it.
        if (owner == null || owner.isBlank() || file == null || file.isBlank()) {
            return;
        }

        try {
            CompoundTag tag = findBuild(serverLevel, owner, file);
            // A null tag or an empty blocks list falls through to Create instead of returning an
            // empty template.
            if (!hasBlocks(tag)) {
                return;
            }

            System.out.println("[Sable Schematics] Cannon loading persistent build for " + owner + "/" + file + " blocks=" + tag.getList("blocks", Tag.TAG_COMPOUND).size());
            // readStructure is passed as the supplier to getOrCompute, with the build tag as the
            // key.
            cir.setReturnValue(ParsedStructureTemplateCache.getOrCompute(tag, () ->
                serverLevel.getServer().getStructureManager().readStructure(tag)));
        } catch (IOException | IllegalArgumentException e) {
            System.err.println("[Sable Schematics] Persistent build lookup failed for " + owner + "/" + file + ": " + e);
        }
    }

    /**
     * This runs at RETURN and does not replace the return value, so any effect must come from
     * apply acting on the settings object Create built.
     */
    @Inject(method = "getSettings(Lnet/minecraft/world/item/ItemStack;Z)Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructurePlaceSettings;", at = @At("RETURN"))
    private static void sable$knownShapeForFakeSablePrinter(ItemStack stack, boolean processDontFlaggedAsSkipped, CallbackInfoReturnable<StructurePlaceSettings> cir) {
        SableSchematicSettingsPolicy.apply(stack.get(AllDataComponents.SCHEMATIC_FILE), cir.getReturnValue());
    }

    /**
     * For file "tower_2.nbt" the probes are "tower_2.nbt" as given, then sanitize("tower_2") +
     * ".sable_build.nbt", then sanitize("tower") + ".sable_build.nbt". It returns null when no
     * probe yields blocks.
     */
    private static CompoundTag findBuild(ServerLevel level, String owner, String file) throws IOException {
        CompoundTag tag = SchematicFiles.readBuildCache(level.getServer(), owner, file);
        if (hasBlocks(tag)) {
            return tag;
        }

        String name = file;
        // The ".nbt" extension is four characters long, so that many are cut from the end of the
        // name.
        if (name.endsWith(".nbt")) {
            name = name.substring(0, name.length() - 4);
        }

        String safe = SchematicFiles.sanitizeName(name);
        tag = SchematicFiles.readBuildCache(level.getServer(), owner, safe + ".sable_build.nbt");
        if (hasBlocks(tag)) {
            return tag;
        }

        // Only the last underscore-and-digits group is removed, so "a_1_2" becomes "a_1".
        String withoutCopySuffix = name.replaceFirst("_[0-9]+$", "");
        // When there is no suffix the third probe would repeat the second one, so it is skipped.
        if (!withoutCopySuffix.equals(name)) {
            String safeWithoutCopySuffix = SchematicFiles.sanitizeName(withoutCopySuffix);
            tag = SchematicFiles.readBuildCache(level.getServer(), owner, safeWithoutCopySuffix + ".sable_build.nbt");
            if (hasBlocks(tag)) {
                return tag;
            }
        }

        return null;
    }

    /**
     * A build counts only when "blocks" is a list tag with at least one element read as a
     * compound.
     */
    private static boolean hasBlocks(CompoundTag tag) {
        return tag != null && tag.contains("blocks", Tag.TAG_LIST) && tag.getList("blocks", Tag.TAG_COMPOUND).size() > 0;
    }
}
