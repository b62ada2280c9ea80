/*
 * Selects how far restoration goes once the build has finished.
 */
package dev.evletia.sableschematics.model;

public enum RestoreMode {
    LEAVE_STATIONARY,
    RESTORE_CONNECTIONS,
    RESTORE_AND_REASSEMBLE
}
