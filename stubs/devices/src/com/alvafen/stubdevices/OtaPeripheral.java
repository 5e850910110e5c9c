// Mesh devices stand-in: a device's over-the-air update side as the phone reaches it over GATT: the CSR update's application and bootloader services, and the custom bootloader of its second microcontroller.
package com.alvafen.stubdevices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One device's update side. Its application offers the CSR update's application service (reads of
 * its CS block, the switch to its bootloader) and, with OTA mode on and a second microcontroller,
 * the custom bootloader service; its CSR bootloader offers the bootloader service (the image
 * transfer). A finished image is checked (its header names this device and its version, its CS key
 * area holds this device's keys) before the device runs it. Restarts take a moment
 * ({@link Wire#bootMs}), during which the device can't be reached. The wire details come from the
 * settings file ({@link Wire}). All calls come on the main looper.
 */
public final class OtaPeripheral {

    /** The phone's end of the link: the device's notifications and its dropping the link. */
    public interface Phone {
        void notify(BluetoothGattCharacteristic characteristic, byte[] value);

        void dropped();
    }

    /** The update's wire details as the devices have them (settings file, "ota"). */
    static final class Wire {
        String applicationService, bootloaderService, currentApp, dataTransfer, transferControl,
            readCsBlock, bootloaderVersion;
        String customService, customCommand, customData, customNotification;
        /** The CS keys in the device's CS store: id, offset and length in 16-bit words (word 0: build id). */
        List<int[]> csKeys = new ArrayList<>();
        int buildId = 5;
        int crystalTrim = 31;
        int bootloader = 80;
        /** Where an image's header sits: "FWIM", vendor(2), product, microcontroller, major, minor, patch. */
        int imageHeader = 64;
        /** Bytes per address unit of the custom bootloader's FLASH_DATA. */
        int customPackage = 64;
        /** The microcontroller that the custom bootloader updates. */
        int customMicrocontroller = 1;
        int bootMs = 2000;
    }

    private static final UUID DEVICE_INFORMATION = standard(0x180A), SOFTWARE_REVISION = standard(0x2A28),
        GENERIC_ATTRIBUTE = standard(0x1801), SERVICE_CHANGED = standard(0x2A05), CLIENT_CONFIG = standard(0x2902);
    private static final byte[] MAGIC = "FWIM".getBytes(StandardCharsets.US_ASCII);
    // CSR bootloader transfer control; custom bootloader commands
    private static final int IN_PROGRESS = 2, COMPLETED = 4;
    private static final int INFO = 1, UPGRADE = 2, FLASH = 3, FLUSH = 4, DONE = 5;

    private static final Map<String, OtaPeripheral> PERIPHERALS = new HashMap<>();
    /** Image writes that reached any device in this run (alvafen.devices.otaDrop counts them). */
    private static int imageWrites;

    private final MeshDevices devices;
    private final MeshDevices.Device device;
    private final Wire wire;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Phone phone;
    private boolean bootloader;
    private boolean toBootloader;
    private boolean booting;
    private boolean customBoot;
    private byte[] image = new byte[0];
    private int at;

    private OtaPeripheral(MeshDevices devices, MeshDevices.Device device) {
        this.devices = devices;
        this.device = device;
        this.wire = devices.ota;
    }

    /** The device with this Bluetooth address, or null. */
    public static synchronized OtaPeripheral at(MeshDevices devices, String address) {
        for (MeshDevices.Device d : devices.devices()) {
            if (d.mac().equalsIgnoreCase(address)) {
                return PERIPHERALS.computeIfAbsent(d.mac(), mac -> new OtaPeripheral(devices, d));
            }
        }
        return null;
    }

    /** In range and not restarting. */
    public boolean reachable() {
        return devices.isInRange() && !booting;
    }

    /** The phone's link comes up: the services the device offers now. */
    public List<BluetoothGattService> connect(Phone phone) {
        this.phone = phone;
        List<BluetoothGattService> services = new ArrayList<>();
        services.add(service(GENERIC_ATTRIBUTE, characteristic(SERVICE_CHANGED, BluetoothGattCharacteristic.PROPERTY_INDICATE)));
        if (bootloader) {
            services.add(service(uuid(wire.bootloaderService),
                characteristic(uuid(wire.bootloaderVersion), BluetoothGattCharacteristic.PROPERTY_READ),
                characteristic(uuid(wire.currentApp), BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE),
                characteristic(uuid(wire.dataTransfer), BluetoothGattCharacteristic.PROPERTY_READ
                    | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY),
                characteristic(uuid(wire.transferControl), BluetoothGattCharacteristic.PROPERTY_READ
                    | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY)));
            return services;
        }
        services.add(service(DEVICE_INFORMATION, characteristic(SOFTWARE_REVISION, BluetoothGattCharacteristic.PROPERTY_READ)));
        services.add(service(uuid(wire.applicationService),
            characteristic(uuid(wire.currentApp), BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE),
            characteristic(uuid(wire.dataTransfer), BluetoothGattCharacteristic.PROPERTY_NOTIFY),
            characteristic(uuid(wire.readCsBlock), BluetoothGattCharacteristic.PROPERTY_WRITE)));
        if (device.state.otaMode && device.state.firmware.size() > wire.customMicrocontroller) {
            services.add(service(uuid(wire.customService),
                characteristic(uuid(wire.customCommand), BluetoothGattCharacteristic.PROPERTY_WRITE),
                characteristic(uuid(wire.customData), BluetoothGattCharacteristic.PROPERTY_WRITE),
                characteristic(uuid(wire.customNotification), BluetoothGattCharacteristic.PROPERTY_NOTIFY)));
        }
        return services;
    }

    /** A read: the value, or null when the device has none to give. */
    public byte[] read(BluetoothGattCharacteristic c) {
        UUID id = c.getUuid();
        if (id.equals(SOFTWARE_REVISION)) {
            return firmware(0).getBytes(StandardCharsets.US_ASCII);
        } else if (id.equals(uuid(wire.currentApp))) {
            return new byte[]{(byte) (bootloader ? 0 : 1)};
        } else if (id.equals(uuid(wire.bootloaderVersion))) {
            return new byte[]{(byte) wire.bootloader};
        } else if (id.equals(uuid(wire.transferControl))) {
            return new byte[]{(byte) (image.length > 0 ? IN_PROGRESS : 1)};
        }
        return null;
    }

    /** A write: TRUE taken, FALSE refused, null when the device drops the link instead of answering. */
    public Boolean write(BluetoothGattCharacteristic c, byte[] v) {
        UUID id = c.getUuid();
        if (id.equals(uuid(wire.readCsBlock)) && v.length == 3) {
            // offset (words, little-endian) and length (bytes) of a part of the CS store
            int from = ((v[0] & 0xFF) | (v[1] & 0xFF) << 8) * 2;
            byte[] store = csStore();
            notify(c.getService(), wire.dataTransfer, Arrays.copyOfRange(store, Math.min(from, store.length),
                Math.min(from + (v[2] & 0xFF), store.length)));
        } else if (id.equals(uuid(wire.currentApp))) {
            // application 0 is the bootloader: the device restarts into it once the write is answered
            toBootloader = !bootloader && v.length > 0 && v[0] == 0;
            if (toBootloader) {
                main.post(() -> drop(true));
            }
        } else if (id.equals(uuid(wire.transferControl)) && v.length > 0) {
            if (v[0] == IN_PROGRESS) {
                image = new byte[0];
                at = 0;
            } else if (v[0] == COMPLETED) {
                // runs the new image if it is this device's; otherwise back into the bootloader
                String version = version(0);
                if (version != null) {
                    runs(0, version);
                    bootloader = false;
                }
                main.post(() -> drop(true));
            }
        } else if (id.equals(uuid(wire.dataTransfer))) {
            if (dropsNow()) {
                return null;
            }
            put(at, v);
            at += v.length;
        } else if (id.equals(uuid(wire.customCommand)) && v.length >= 2) {
            return custom(c.getService(), v);
        } else if (id.equals(uuid(wire.customData))) {
            if (dropsNow()) {
                return null;
            }
            put(at, v);
            at += v.length;
            notify(c.getService(), wire.customNotification, new byte[]{FLASH, 0});
        } else {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /** The link ended (the phone's side, or the device's): where the device goes from here. */
    public void disconnect(Phone from) {
        if (from != phone) {
            return;
        }
        phone = null;
        if (toBootloader) {
            toBootloader = false;
            bootloader = true;
            restart();
        } else if (!bootloader && !booting) {
            // the CSR bootloader waits for an image; the application (and the custom bootloader) rejoin the mesh
            customBoot = false;
            synchronized (devices) {
                device.state.away = false;
            }
        }
    }

    private Boolean custom(BluetoothGattService service, byte[] v) {
        int command = v[0];
        byte[] answer;
        switch (command) {
            case INFO: {
                int[] version = Config.version(firmware(wire.customMicrocontroller));
                answer = new byte[]{INFO, 0, (byte) (customBoot ? 0 : 1), (byte) version[0], (byte) version[1], (byte) version[2]};
                break;
            }
            case UPGRADE:
                customBoot = true;
                image = new byte[0];
                answer = new byte[]{UPGRADE, 0};
                break;
            case FLASH:
                // the next chunks go to this address; no answer
                at = (int) (u32(v, 2) * wire.customPackage);
                return Boolean.TRUE;
            case FLUSH: {
                // the package just written: its sum as the app computes it (0: not checked)
                int sum = u16(v, 2);
                int start = Math.max(0, at - wire.customPackage);
                answer = new byte[]{FLUSH, (byte) (sum == 0 || sum == checksum(start, at) ? 0 : 1)};
                break;
            }
            case DONE: {
                int sum = u16(v, 2);
                String version = customBoot && (sum == 0 || sum == checksum(0, image.length))
                    ? version(wire.customMicrocontroller) : null;
                if (version != null) {
                    runs(wire.customMicrocontroller, version);
                    customBoot = false;
                }
                answer = new byte[]{DONE, (byte) (version != null ? 0 : 1)};
                break;
            }
            default:
                return Boolean.FALSE;
        }
        notify(service, wire.customNotification, answer);
        return Boolean.TRUE;
    }

    /** The image's version when its header names this device and microcontroller (and, for 0, its CS keys are this device's). */
    private String version(int microcontroller) {
        int h = wire.imageHeader;
        if (image.length < h + 11 || !Arrays.equals(Arrays.copyOfRange(image, h, h + 4), MAGIC)
            || ((image[h + 4] & 0xFF) << 8 | (image[h + 5] & 0xFF)) != device.vendor()
            || (image[h + 6] & 0xFF) != device.product() || image[h + 7] != microcontroller) {
            return null;
        }
        byte[] store = csStore();
        if (microcontroller == 0 && !Arrays.equals(Arrays.copyOf(image, store.length), store)) {
            return null;
        }
        return (image[h + 8] & 0xFF) + "." + (image[h + 9] & 0xFF) + "." + (image[h + 10] & 0xFF);
    }

    /** The device runs the new image: this microcontroller's version, out of OTA mode. */
    private void runs(int microcontroller, String version) {
        synchronized (devices) {
            List<String> firmware = device.state.firmware;
            while (firmware.size() <= microcontroller) {
                firmware.add("0.0.0");
            }
            firmware.set(microcontroller, version);
            device.state.otaMode = false;
            devices.save();
        }
    }

    /** The device restarts: out of reach for a moment; its application rejoins the mesh. */
    private void restart() {
        booting = true;
        main.postDelayed(() -> {
            booting = false;
            if (!bootloader) {
                synchronized (devices) {
                    device.state.away = false;
                }
            }
        }, wire.bootMs);
    }

    /** The link drops: the device restarts (restarts), or it is only lost. */
    private void drop(boolean restarts) {
        if (restarts && !toBootloader) {
            restart();
        }
        Phone lost = phone;
        if (lost != null) {
            disconnect(lost);
            lost.dropped();
        }
    }

    /** With -Dalvafen.devices.otaDrop=N, the link drops once, at the Nth image write of the run. */
    private boolean dropsNow() {
        imageWrites++;
        if (imageWrites == Integer.getInteger("alvafen.devices.otaDrop", 0)) {
            main.post(() -> drop(false));
            return true;
        }
        return false;
    }

    /** The CS store as the CS block reads see it: the build id, then each key's value at its offset. */
    private byte[] csStore() {
        int words = 1;
        for (int[] key : wire.csKeys) {
            words = Math.max(words, key[1] + key[2]);
        }
        byte[] store = new byte[words * 2];
        store[0] = (byte) wire.buildId;
        store[1] = (byte) (wire.buildId >> 8);
        for (int[] key : wire.csKeys) {
            byte[] value = key(key[0]);
            System.arraycopy(value, 0, store, key[1] * 2, Math.min(value.length, key[2] * 2));
        }
        return store;
    }

    /** A key's value: the address (least significant byte first), the crystal trim, the two roots made from the address. */
    private byte[] key(int id) {
        int[] mac = Config.mac(device);
        switch (id) {
            case 1:
                return new byte[]{(byte) mac[5], (byte) mac[4], (byte) mac[3], (byte) mac[2], (byte) mac[1], (byte) mac[0], 0, 0};
            case 2:
                return new byte[]{(byte) wire.crystalTrim, (byte) (wire.crystalTrim >> 8)};
            default:
                try {
                    return MessageDigest.getInstance("MD5").digest((id + " " + device.mac()).getBytes(StandardCharsets.US_ASCII));
                } catch (NoSuchAlgorithmException e) {
                    throw new IllegalStateException(e);
                }
        }
    }

    private String firmware(int microcontroller) {
        synchronized (devices) {
            List<String> firmware = device.state.firmware;
            return microcontroller < firmware.size() ? firmware.get(microcontroller) : "0.0.0";
        }
    }

    private void put(int from, byte[] v) {
        if (image.length < from + v.length) {
            image = Arrays.copyOf(image, from + v.length);
        }
        System.arraycopy(v, 0, image, from, v.length);
    }

    private int checksum(int from, int to) {
        int sum = 0;
        for (int i = from; i < to && i < image.length; i++) {
            sum += image[i] & 0xFF;
        }
        return (0xFFFF - sum) & 0xFFFF;
    }

    private void notify(BluetoothGattService service, String characteristic, byte[] value) {
        BluetoothGattCharacteristic c = service.getCharacteristic(uuid(characteristic));
        Phone to = phone;
        if (c != null && to != null) {
            to.notify(c, value);
        }
    }

    private static BluetoothGattService service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) {
            service.addCharacteristic(c);
        }
        return service;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
            BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return c;
    }

    private static UUID uuid(String text) {
        return UUID.fromString(text);
    }

    private static UUID standard(int shortId) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortId));
    }

    private static int u16(byte[] v, int i) {
        return i + 1 < v.length ? (v[i] & 0xFF) << 8 | (v[i + 1] & 0xFF) : 0;
    }

    private static long u32(byte[] v, int i) {
        return ((long) u16(v, i) << 16) | u16(v, i + 2);
    }
}
