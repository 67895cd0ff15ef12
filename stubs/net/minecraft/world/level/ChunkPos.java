/*
 * Stand-in for Minecraft's ChunkPos (the game is not served by any registry here): the position of a
 * 16-block-wide chunk column.
 */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public final class ChunkPos {

    public final int f_45578_;
    public final int f_45579_;

    public ChunkPos(int x, int z) {
        this.f_45578_ = x;
        this.f_45579_ = z;
    }

    public ChunkPos(BlockPos pos) {
        this(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /** Both coordinates in one long: x in the low 32 bits, z in the high 32 bits. */
    public long m_45588_() {
        return (f_45578_ & 0xFFFFFFFFL) | ((f_45579_ & 0xFFFFFFFFL) << 32);
    }

    /** Chessboard distance in columns. */
    public int m_45594_(ChunkPos other) {
        return Math.max(Math.abs(f_45578_ - other.f_45578_), Math.abs(f_45579_ - other.f_45579_));
    }

    public int m_45604_() {
        return f_45578_ << 4;
    }

    public int m_45605_() {
        return f_45579_ << 4;
    }

    public int m_45608_() {
        return m_45604_() + 15;
    }

    public int m_45609_() {
        return m_45605_() + 15;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ChunkPos pos && pos.f_45578_ == f_45578_ && pos.f_45579_ == f_45579_;
    }

    @Override
    public int hashCode() {
        return 31 * f_45578_ + f_45579_;
    }

    @Override
    public String toString() {
        return "[" + f_45578_ + ", " + f_45579_ + "]";
    }
}
