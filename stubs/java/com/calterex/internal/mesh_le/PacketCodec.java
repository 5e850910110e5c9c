// Stand-in for the mesh library's byte codec: reads and writes integers of 1 to 8 bytes and turns byte order.
package com.calterex.internal.mesh_le;

/**
 * shift true means little-endian (least significant byte at the offset), false big-endian.
 * Encoding turns a byte array into over-the-air order by reversing it; decoding reverses it back.
 */
public final class PacketCodec
{
    private PacketCodec()
    {
    }

    public static long readLong(byte[] data, int offset, int width, boolean shift)
    {
        long value = 0;
        for (int i = 0; i < width; i++)
        {
            int index = shift ? offset + width - 1 - i : offset + i;
            value = (value << 8) | (data[index] & 0xFF);
        }
        return value;
    }

    public static int readInt(byte[] data, int offset, int width, boolean shift)
    {
        return (int) readLong(data, offset, width, shift);
    }

    public static short readShort(byte[] data, int offset, int width, boolean shift)
    {
        return (short) readLong(data, offset, width, shift);
    }

    public static void writeLong(long value, byte[] data, int offset, int width, boolean shift)
    {
        for (int i = 0; i < width; i++)
        {
            int index = shift ? offset + i : offset + width - 1 - i;
            data[index] = (byte) (value >>> (8 * i));
        }
    }

    public static void writeInt(int value, byte[] data, int offset, int width, boolean shift)
    {
        writeLong(value & 0xFFFFFFFFL, data, offset, width, shift);
    }

    /**
     * Copies length bytes, reversed when encode is set.
     */
    public static void writeEncoded(byte[] src, int srcOffset, byte[] dest, int destOffset, int length, boolean encode)
    {
        for (int i = 0; i < length; i++)
        {
            dest[destOffset + i] = encode ? src[srcOffset + length - 1 - i] : src[srcOffset + i];
        }
    }

    public static void encode(byte[] data)
    {
        for (int i = 0, j = data.length - 1; i < j; i++, j--)
        {
            byte temp = data[i];
            data[i] = data[j];
            data[j] = temp;
        }
    }

    public static void decodeBytes(byte[] data)
    {
        encode(data);
    }
}
