// Mesh devices stand-in, NODE radio: the devices' side of the encrypted 0xFEF1 advertising packets that the app's node mode sends and reads.
package com.alvafen.stubdevices;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The air between the phone's advertiser and scanner and the mesh devices in NODE mode. A packet is
 * the 0xFEF1 service data {@code [seq(3, LE), source(2, LE), block(13), mac(8), ttl]}: the block is
 * AES-OFB under the network key with the IV {@code seq(3) 0 source(2) 0...}, the mac the last 8
 * bytes of HMAC-SHA256 (same key) over {@code 0(8) seq source block}, in reverse order. The block
 * is {@code [destination(2, LE), control, ...]}: 0x73 carries a data-model message (from the phone
 * the CSRMessage body, from a device {@code [verb, noun, msgId, data(7)]}), 0x71 a stream chunk
 * {@code [offset(2, LE), data(8)]}, 0x70 a stream's start or end, 0x72 a stream acknowledgement and
 * 0x04 the unclaim control.
 */
public final class NodeAir {

    private static final int DATA_MESSAGE = 0x73;
    private static final int STREAM_CHUNK = 0x71;
    private static final int STREAM_FLUSH = 0x70;
    private static final int UNCLAIM = 0x04;
    private static final int CHUNK = 8;
    private static final int BLOCK = 13;
    private static final int TTL = 0x20;
    /** A legacy advert that is neither connectable nor scannable, as a mesh node sends. */
    private static final int NON_CONNECTABLE = 0x10;
    private static final int HEARD_KEPT = 512;

    private final MeshDevices devices;
    private final BluetoothAdapter adapter;
    private final Consumer<ScanResult> ear;
    /** Packets heard, by source and sequence number: a repeat of one is not acted on again. */
    private final Set<Long> heard = new LinkedHashSet<>();
    /** Streams coming in, by source: the bytes so far. */
    private final Map<Integer, byte[]> streams = new HashMap<>();
    /** The devices' own sequence numbers. */
    private int sequence = new SecureRandom().nextInt(0x10000);

    /** ear: the phone's radio, which hears what the devices advertise. */
    public NodeAir(MeshDevices devices, BluetoothAdapter adapter, Consumer<ScanResult> ear) {
        this.devices = devices;
        this.adapter = adapter;
        this.ear = ear;
    }

    /** One 0xFEF1 service data block that the phone advertised. */
    public synchronized void air(byte[] packet) {
        if (packet == null || packet.length < 5 + BLOCK + 8 || !devices.isInRange()) {
            return;
        }
        byte[] block = null;
        for (MeshDevices.Device device : devices.devices()) {
            if (device.associated() && device.networkKey() != null && Arrays.equals(mac(device.networkKey(), packet),
                    Arrays.copyOfRange(packet, 5 + BLOCK, 5 + BLOCK + 8))) {
                block = crypt(device.networkKey(), packet, Arrays.copyOfRange(packet, 5, 5 + BLOCK));
                break;
            }
        }
        int source = (packet[3] & 0xFF) | (packet[4] & 0xFF) << 8;
        long seq = (packet[0] & 0xFF) | (packet[1] & 0xFF) << 8 | (packet[2] & 0xFF) << 16;
        if (block == null || !heard.add((long) source << 24 | seq)) {
            return;
        }
        if (heard.size() > HEARD_KEPT) {
            Iterator<Long> oldest = heard.iterator();
            oldest.next();
            oldest.remove();
        }
        int destination = (block[0] & 0xFF) | (block[1] & 0xFF) << 8;
        switch (block[2] & 0xFF) {
            case DATA_MESSAGE:
                answer(source, devices.receive(destination, Arrays.copyOfRange(block, 3, BLOCK)));
                break;
            case STREAM_CHUNK: {
                int offset = (block[3] & 0xFF) | (block[4] & 0xFF) << 8;
                byte[] sofar = streams.getOrDefault(source, new byte[0]);
                byte[] grown = Arrays.copyOf(sofar, Math.max(sofar.length, offset + CHUNK));
                System.arraycopy(block, 5, grown, offset, CHUNK);
                streams.put(source, grown);
                break;
            }
            case STREAM_FLUSH: {
                byte[] stream = streams.remove(source);
                if (stream != null && stream.length > 0) {
                    answer(source, devices.receive(destination, stream));
                }
                break;
            }
            case UNCLAIM:
                devices.reset(destination);
                break;
            default:
                break;
        }
    }

    /** Presence: each associated device in range sends a packet that carries no message. */
    public synchronized void presence() {
        if (!devices.isInRange()) {
            return;
        }
        for (MeshDevices.Device device : devices.devices()) {
            if (device.associated()) {
                send(device, new byte[BLOCK]);
            }
        }
    }

    private void answer(int phone, List<MeshDevices.Answer> answers) {
        for (MeshDevices.Answer answer : answers) {
            MeshDevices.Device device = byId(answer.source);
            if (device == null) {
                continue;
            }
            if (!answer.stream) {
                byte[] block = new byte[BLOCK];
                header(block, phone, DATA_MESSAGE);
                System.arraycopy(answer.payload, 0, block, 3, Math.min(answer.payload.length, BLOCK - 3));
                send(device, block);
                continue;
            }
            int offset = 0;
            for (; offset < answer.payload.length; offset += CHUNK) {
                byte[] block = new byte[BLOCK];
                header(block, phone, STREAM_CHUNK);
                block[3] = (byte) offset;
                block[4] = (byte) (offset >> 8);
                System.arraycopy(answer.payload, offset, block, 5, Math.min(CHUNK, answer.payload.length - offset));
                send(device, block);
            }
            byte[] end = new byte[BLOCK];
            header(end, phone, STREAM_FLUSH);
            end[3] = (byte) offset;
            end[4] = (byte) (offset >> 8);
            send(device, end);
        }
    }

    private static void header(byte[] block, int destination, int control) {
        block[0] = (byte) destination;
        block[1] = (byte) (destination >> 8);
        block[2] = (byte) control;
    }

    private MeshDevices.Device byId(int meshId) {
        for (MeshDevices.Device device : devices.devices()) {
            if (device.associated() && device.meshId() == meshId) {
                return device;
            }
        }
        return null;
    }

    /** Encrypts one block as the device and advertises it: the phone's scan hears it. */
    private void send(MeshDevices.Device device, byte[] block) {
        int seq = sequence++ & 0xFFFFFF;
        byte[] packet = new byte[5 + BLOCK + 8 + 1];
        packet[0] = (byte) seq;
        packet[1] = (byte) (seq >> 8);
        packet[2] = (byte) (seq >> 16);
        packet[3] = (byte) device.meshId();
        packet[4] = (byte) (device.meshId() >> 8);
        System.arraycopy(crypt(device.networkKey(), packet, block), 0, packet, 5, BLOCK);
        System.arraycopy(mac(device.networkKey(), packet), 0, packet, 5 + BLOCK, 8);
        packet[packet.length - 1] = (byte) TTL;
        byte[] record = new byte[4 + packet.length];
        record[0] = (byte) (3 + packet.length);
        record[1] = 0x16;
        record[2] = (byte) 0xF1;
        record[3] = (byte) 0xFE;
        System.arraycopy(packet, 0, record, 4, packet.length);
        ScanRecord scanRecord;
        try {
            scanRecord = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, (Object) record);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ear.accept(new ScanResult(adapter.getRemoteDevice(device.mac()), NON_CONNECTABLE, 1, 0, 0xFF, 127, -60, 0,
                scanRecord, SystemClock.elapsedRealtimeNanos()));
    }

    /** AES-OFB of a block under the key, with the IV that the packet's sequence number and source give. */
    private static byte[] crypt(byte[] key, byte[] packet, byte[] block) {
        byte[] iv = new byte[16];
        iv[0] = packet[0];
        iv[1] = packet[1];
        iv[2] = packet[2];
        iv[4] = packet[3];
        iv[5] = packet[4];
        try {
            Cipher cipher = Cipher.getInstance("AES/OFB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The packet's 8-byte mac: HMAC-SHA256 over 8 zero bytes, sequence, source and block; its last 8 bytes reversed. */
    private static byte[] mac(byte[] key, byte[] packet) {
        byte[] signed = new byte[8 + 5 + BLOCK];
        System.arraycopy(packet, 0, signed, 8, 5 + BLOCK);
        byte[] hmac;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            hmac = mac.doFinal(signed);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        byte[] truncated = new byte[8];
        for (int i = 0; i < 8; i++) {
            truncated[i] = hmac[hmac.length - 1 - i];
        }
        return truncated;
    }
}
