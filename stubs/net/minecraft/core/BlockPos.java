// Stand-in for Minecraft's net.minecraft.core.BlockPos: a block position, packed into a long the
// way Minecraft packs it (26 bits x, 26 bits z, 12 bits y).
package net.minecraft.core;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
    public static final StreamCodec<FriendlyByteBuf, BlockPos> STREAM_CODEC = new StreamCodec<>() {
        @Override public BlockPos decode(FriendlyByteBuf buffer) { return BlockPos.of(buffer.readLong()); }
        @Override public void encode(FriendlyByteBuf buffer, BlockPos pos) { buffer.writeLong(pos.asLong()); }
    };

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public BlockPos(Vec3i vector) {
        this(vector.getX(), vector.getY(), vector.getZ());
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public static BlockPos of(long packed) {
        return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | (long) y & 0xFFFL;
    }

    public long asLong() { return asLong(getX(), getY(), getZ()); }
    public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(getX() + dx, getY() + dy, getZ() + dz); }
    public BlockPos offset(Vec3i other) { return offset(other.getX(), other.getY(), other.getZ()); }
    public BlockPos subtract(Vec3i other) { return offset(-other.getX(), -other.getY(), -other.getZ()); }
    public BlockPos below() { return offset(0, -1, 0); }
    public BlockPos relative(Direction direction) { return offset(direction.getStepX(), direction.getStepY(), direction.getStepZ()); }
    public BlockPos immutable() { return this; }
}
