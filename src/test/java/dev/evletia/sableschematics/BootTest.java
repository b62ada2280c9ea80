/*
 * Boots the mod and checks the results in one test: the item is registered under its id, each
 * payload direction knows the mod's payload, three named classes are the event subscribers in
 * order, and the first server command is the montage cleanup. The test then checks that every
 * target class named by a mixin config received a mixin. It also checks that the mixins actually
 * applied are exactly the ones the configs list, and how many there are.
 */
package dev.evletia.sableschematics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evletia.sableschematics.item.ModItems;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.StandInLauncher;
import net.neoforged.fml.loading.StandInMixinService;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.junit.jupiter.api.Test;

class BootTest {
    @Test
    void bootRegistersTheModAndAppliesEveryMixin() throws Exception {
        assertSame(ModItems.SABLE_SCHEMATIC.get(), BuiltInRegistries.ITEM.get(ResourceLocation.parse("sable_schematics:sable_schematic")));
        assertTrue(PayloadRegistrar.TO_SERVER.containsKey(ResourceLocation.parse("sable_schematics:capture_request")));
        assertTrue(PayloadRegistrar.TO_CLIENT.containsKey(ResourceLocation.parse("sable_schematics:build_chunk")));
        assertEquals(List.of("dev.evletia.sableschematics.compat.AutomaticSchematicUploadConfig",
            "dev.evletia.sableschematics.restore.MontageCleanupCommand",
            "dev.evletia.sableschematics.restore.MontageCrashRecovery"), ModLoader.SUBSCRIBERS);
        assertEquals("sable_montage_cleanup",
            ServerLifecycleHooks.getCurrentServer().getCommands().getDispatcher().getRoot().getChildren().getFirst().getName());

        Set<String> applied = new TreeSet<>();
        // Each applied entry is cut down to a bare mixin name: the greedy ".*:" removes everything
        // up to the last colon, and " from.*" removes the trailing source, so "cfg:FooMixin from
        // x" becomes "FooMixin", the form the configs use.
        StandInMixinService.APPLIED.values().forEach(mixins -> mixins.forEach(name -> applied.add(name.replaceAll(".*:| from.*", ""))));
        Set<String> configured = new TreeSet<>();
        // The target is passed as the failure message, so a failing assertion names the class that
        // received no mixin.
        StandInLauncher.CONFIGS.forEach(config -> config.getTargets().forEach(target -> assertTrue(StandInMixinService.APPLIED.containsKey(target), target)));
        StandInLauncher.CONFIGS.forEach(config -> configured.addAll(mixinNames(config.getName())));
        // Both sides are TreeSets, so order and duplicates do not matter; only the set of names
        // must agree.
        assertEquals(configured, applied);
        // The fixed count catches a mixin being added or removed on both sides at once, which the
        // set comparison alone would accept.
        assertEquals(26, applied.size());
    }

    private static Set<String> mixinNames(String config) throws RuntimeException {
        try (var in = BootTest.class.getClassLoader().getResourceAsStream(config)) {
            var json = com.google.gson.JsonParser.parseString(new String(in.readAllBytes())).getAsJsonObject();
            Set<String> names = new TreeSet<>();
            // Common and client mixins are merged into one set, because the applied set does not
            // tell the two kinds apart.
            json.getAsJsonArray("mixins").forEach(name -> names.add(name.getAsString()));
            json.getAsJsonArray("client").forEach(name -> names.add(name.getAsString()));
            return names;
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
