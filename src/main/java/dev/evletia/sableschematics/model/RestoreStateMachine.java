/*
 * Tracks one restore's progress through a fixed chain of phases, starting at WAITING_FOR_BUILD.
 * Each transition method first checks that the current phase is the one it expects, then advances
 * and returns the new phase. Callers must therefore call buildFinished, connectionsRestored and
 * entitiesRestored in that order, then one reassembly outcome. The mode decides where the chain
 * stops early.
 */
package dev.evletia.sableschematics.model;

public final class RestoreStateMachine {
    private final RestoreMode mode;
    private RestorePhase phase = RestorePhase.WAITING_FOR_BUILD;

    public RestoreStateMachine(RestoreMode mode) {
        this.mode = mode;
    }

    public RestorePhase phase() {
        return phase;
    }

    public RestorePhase buildFinished() {
        requirePhase(RestorePhase.WAITING_FOR_BUILD, "Build already completed");
        // LEAVE_STATIONARY skips every later step and finishes at once.
        phase = mode == RestoreMode.LEAVE_STATIONARY
            ? RestorePhase.COMPLETE
            : RestorePhase.RESTORING_CONNECTIONS;
        return phase;
    }

    public RestorePhase connectionsRestored() {
        requirePhase(RestorePhase.RESTORING_CONNECTIONS, "Not restoring connections");
        phase = RestorePhase.RESTORING_ENTITIES;
        return phase;
    }

    public RestorePhase entitiesRestored() {
        requirePhase(RestorePhase.RESTORING_ENTITIES, "Not restoring entities");
        // Only RESTORE_AND_REASSEMBLE goes on to reassembly; RESTORE_CONNECTIONS ends here as
        // COMPLETE.
        phase = mode == RestoreMode.RESTORE_AND_REASSEMBLE
            ? RestorePhase.REASSEMBLING
            : RestorePhase.COMPLETE;
        return phase;
    }

    public RestorePhase reassemblySucceeded() {
        requirePhase(RestorePhase.REASSEMBLING, "Not reassembling");
        return phase = RestorePhase.COMPLETE;
    }

    public RestorePhase reassemblyFailed() {
        requirePhase(RestorePhase.REASSEMBLING, "Not reassembling");
        return phase = RestorePhase.COMPLETE_STATIONARY_FALLBACK;
    }

    /**
     * An out-of-order call, such as calling connectionsRestored twice, throws
     * IllegalStateException and leaves the phase unchanged.
     */
    private void requirePhase(RestorePhase expected, String message) {
        if (phase != expected) {
            throw new IllegalStateException(message);
        }
    }
}
