// Stand-in for Minecraft's net.minecraft.SharedConstants: the game version of Minecraft 1.21.1.
package net.minecraft;

/**
 * Unlike the game's WorldVersion, this record carries only the data version.
 */
public final class SharedConstants {
    private SharedConstants() {}

    public static WorldVersion getCurrentVersion() {
        return new WorldVersion(new DataVersion(3955));
    }

    public record WorldVersion(DataVersion dataVersion) {
        public DataVersion getDataVersion() { return dataVersion; }
    }

    public record DataVersion(int version) {
        public int getVersion() { return version; }
    }
}
