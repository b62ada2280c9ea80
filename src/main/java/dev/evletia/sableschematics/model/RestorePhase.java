/*
 * Stages a restore moves through, ending in COMPLETE or a stationary fallback.
 */
package dev.evletia.sableschematics.model;

public enum RestorePhase {
    WAITING_FOR_BUILD,
    RESTORING_CONNECTIONS,
    RESTORING_ENTITIES,
    REASSEMBLING,
    COMPLETE,
    COMPLETE_STATIONARY_FALLBACK
}
