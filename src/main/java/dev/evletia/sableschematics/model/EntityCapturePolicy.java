/*
 * Decides whether an entity is captured, based on its id and on whether it is living or a player.
 * Players and the listed short-lived entities are always refused. Any other entity passes if it is
 * on the explicit list or is not living.
 */
package dev.evletia.sableschematics.model;

import java.util.Set;

public final class EntityCapturePolicy {
    private static final Set<String> EXPLICIT_ALLOWED = Set.of(
        "minecraft:armor_stand", "minecraft:painting", "minecraft:item_frame", "minecraft:glow_item_frame",
        "minecraft:leash_knot", "minecraft:boat", "minecraft:chest_boat", "minecraft:minecart",
        "minecraft:chest_minecart", "minecraft:hopper_minecart", "minecraft:furnace_minecart",
        "minecraft:tnt_minecart", "minecraft:command_block_minecart"
    );

    private static final Set<String> TRANSIENT = Set.of(
        "minecraft:item", "minecraft:experience_orb", "minecraft:arrow", "minecraft:spectral_arrow",
        "minecraft:trident", "minecraft:snowball", "minecraft:egg", "minecraft:fireball",
        "minecraft:small_fireball", "minecraft:dragon_fireball", "minecraft:firework_rocket",
        "minecraft:fishing_bobber", "minecraft:area_effect_cloud", "minecraft:lightning_bolt"
    );

    private EntityCapturePolicy() {
    }

    public static boolean allow(String entityId, boolean living, boolean player) {
        // Transient objects are never captured.
        if (player || TRANSIENT.contains(entityId)) {
            return false;
        }

        // Living entities pass only through the explicit list. An armor_stand passes even if
        // reported as living, an unlisted living mob is refused, and an unlisted non-living entity
        // is accepted.
        return EXPLICIT_ALLOWED.contains(entityId) || !living;
    }
}
