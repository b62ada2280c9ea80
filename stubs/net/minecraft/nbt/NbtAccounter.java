// Stand-in for Minecraft's net.minecraft.nbt.NbtAccounter: a byte budget for reading NBT.
package net.minecraft.nbt;

/**
 * Only bytes are counted here, while the game's accounter also limits how deeply tags may nest.
 */
public class NbtAccounter {
    private final long quota;
    private long usage;

    private NbtAccounter(long quota) {
        this.quota = quota;
    }

    public static NbtAccounter create(long quota) {
        return new NbtAccounter(quota);
    }

    public static NbtAccounter unlimitedHeap() {
        return new NbtAccounter(Long.MAX_VALUE);
    }

    public void accountBytes(long bytes) {
        usage += bytes;
        if (usage > quota) throw new NbtAccounterException("Tried to read NBT tag that was too big; tried to allocate: " + usage + " bytes where max allowed: " + quota);
    }

    public static class NbtAccounterException extends RuntimeException {
        public NbtAccounterException(String message) {
            super(message);
        }
    }
}
