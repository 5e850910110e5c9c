/*
 * Holds one message's bytes together with its type, retry budget, retry delay, option, tag and
 * sequence number. It can travel inside a Bundle as a Parcelable. Multi-byte and encoded reads and
 * writes go to PacketCodec at the given offsets, while single bytes and raw copies are handled
 * here. Each constructor that takes a byte array copies it, so later changes to the caller's array
 * do not reach the packet.
 */
package com.calterex.internal.mesh_le;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.atomic.AtomicLong;

final class Packet implements Parcelable
{

    protected enum PacketType
    {
        UNKNOWN,
        MTL,
        MASP,
        MCP
    }

    private PacketType      type;
    private byte[]          data;
    /**
     * Retry budget. Each request StateMachine starts with this packet uses one, and its timeout
     * resends only while this is above zero.
     */
    private int             remaining;
    /**
     * StateMachine uses this as the delay, in milliseconds, before its timeout fires.
     */
    private long            timestamp;
    private int             option;
    private int             tag;
    private long            sequence;

    /**
     * Shared by all packets. The first two constructors take the next value, so the first such
     * packet gets sequence 1.
     */
    private static AtomicLong nextId = new AtomicLong(0);

    Packet(PacketType type, int count)
    {
        this.type = type;
        this.data = new byte[count];
        remaining = PacketTracker.getInstance().getDefaultRemaining();
        timestamp = PacketTracker.getInstance().getDefaultTimestamp();
        option = 0;
        sequence = nextId.incrementAndGet();
    }

    Packet(PacketType type, byte[] data, int option)
    {
        this.type = type;
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
        remaining = PacketTracker.getInstance().getDefaultRemaining();
        timestamp = PacketTracker.getInstance().getDefaultTimestamp();
        this.option = option;
        sequence = nextId.incrementAndGet();
    }

    /**
     * Keeps the given id as sequence instead of drawing a new one. The tag byte is stored
     * sign-extended, so a tag of 0xF0 reads back as -16.
     */
    Packet(PacketType type, byte[] data, int option, byte tag, long id)
    {
        this.type = type;
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);
        remaining = PacketTracker.getInstance().getDefaultRemaining();
        timestamp = PacketTracker.getInstance().getDefaultTimestamp();
        this.option = option;
        this.tag = tag;
        sequence = id;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other misreads every later field.
     */
    Packet(Parcel parcel)
    {
        // The type travels as its ordinal, so reordering PacketType changes which constant a
        // stored value maps back to.
        type      = PacketType.values()[parcel.readInt()];
        data      = parcel.createByteArray();
        remaining = parcel.readInt();
        timestamp = parcel.readLong();
        option    = parcel.readInt();
        sequence  = parcel.readLong();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    PacketType getType()
    {
        return type;
    }

    short readShort(int offset, int width, boolean shift)
    {
        return PacketCodec.readShort(data, offset, width, shift);
    }

    void writeByte(byte value, int offset)
    {
        data[offset] = value;
    }

    void writeInt(int value, int offset, int width, boolean shift)
    {
        PacketCodec.writeInt(value, data, offset, width, shift);
    }

    void copyBytesOut(int srcOffset, byte[] dest, int destOffset, int length)
    {
        System.arraycopy(data, srcOffset, dest, destOffset, length);
    }

    void writeLong(long value, int offset, int width, boolean shift)
    {
        PacketCodec.writeLong(value, data, offset, width, shift);
    }

    void writeBytes(byte[] value, int valueOffset, int offset, int length)
    {
        System.arraycopy(value, valueOffset, data, offset, length);
    }

    void writeEncodedBytes(byte[] value, int valueOffset, int offset, int length, boolean encode)
    {
        PacketCodec.writeEncoded(value, valueOffset, data, offset, length, encode);
    }

    byte getByte(int offset)
    {
        return data[offset];
    }

    int getRemaining()
    {
        return remaining;
    }

    int readInt(int offset, int width, boolean shift)
    {
        return PacketCodec.readInt(data, offset, width, shift);
    }

    long getTimestamp()
    {
        return timestamp;
    }

    long readLong(int offset, int width, boolean shift)
    {
        return PacketCodec.readLong(data, offset, width, shift);
    }

    int getOption()
    {
        return option;
    }

    /**
     * Returns a fresh array, so a caller can change it without touching the packet.
     */
    byte[] copyData()
    {
        byte[] temp = new byte[data.length];
        System.arraycopy(data, 0, temp, 0, data.length);
        return temp;
    }

    /**
     * Decoding works on the copy and leaves the packet's own bytes unchanged.
     */
    byte[] readBytes(int offset, int length, boolean decode)
    {
        byte[] buffer = new byte[length];
        System.arraycopy(data, offset, buffer, 0, length);
        if(decode) PacketCodec.decodeBytes(buffer);
        return buffer;
    }

    int getTag()
    {
        return tag;
    }

    long getSequence()
    {
        return sequence;
    }

    /**
     * Stops at zero: from 1 it returns 0, and from 0 it stays at 0.
     */
    int decrementRemaining()
    {
        if(remaining > 0) remaining--;
        return remaining;
    }

    int getDataLength()
    {
        return data.length;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(type.ordinal());
        out.writeByteArray(data);
        out.writeInt(remaining);
        out.writeLong(timestamp);
        out.writeInt(option);
        out.writeLong(sequence);
    }

    /**
     * Required by the Parcelable contract so packets can be rebuilt from a Parcel.
     */
    static final Parcelable.Creator<Packet> CREATOR =
            new Parcelable.Creator<Packet>() {

                public Packet createFromParcel(Parcel in) {
                    return new Packet(in);
                }

                public Packet[] newArray(int size) {
                    return new Packet[size];
                }

            };

}
