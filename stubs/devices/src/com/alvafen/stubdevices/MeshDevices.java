// Mesh devices stand-in: the lights and other mesh devices that can't be had here, read from a settings file, each keeping its state in a file, answering the phone's data-model messages.
package com.alvafen.stubdevices;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public final class MeshDevices {

    static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static MeshDevices instance;

    private final List<Device> devices = new ArrayList<>();
    private final File stateFile;
    private boolean inRange = true;
    final OtaPeripheral.Wire ota;

    private MeshDevices(Settings settings, File stateFile) {
        this.stateFile = stateFile;
        this.ota = settings.ota;
        Map<String, DeviceState> saved = readState(stateFile);
        for (Settings.Spec spec : settings.devices) {
            DeviceState state = saved.get(spec.mac);
            devices.add(new Device(this, spec, settings.limits, state != null ? state : fresh(spec)));
        }
        for (Device d : devices) {
            Bridge.goOnline(d);
        }
    }

    /** Settings from system property alvafen.devices.settings (or env STAND_IN_DEVICES; default
     *  stubs/devices/devices.json under user.dir), state from alvafen.devices.state (default:
     *  devices-state.json beside the server stand-in's state, i.e. dirname(STAND_IN_STATE)), range
     *  from alvafen.devices.inRange (default true). One instance per JVM. */
    public static synchronized MeshDevices get() {
        if (instance == null) {
            String settings = System.getProperty("alvafen.devices.settings", System.getenv("STAND_IN_DEVICES"));
            File settingsFile = settings != null ? new File(settings)
                : new File(System.getProperty("user.dir"), "stubs/devices/devices.json");
            String state = System.getProperty("alvafen.devices.state");
            File stateFile;
            if (state != null) {
                stateFile = new File(state);
            } else {
                String server = System.getenv("STAND_IN_STATE");
                File serverState = server != null ? new File(server)
                    : new File(System.getProperty("user.home"), ".alvafen-stand-in/state.json");
                stateFile = new File(serverState.getAbsoluteFile().getParentFile(), "devices-state.json");
            }
            instance = load(settingsFile, stateFile);
            instance.setInRange(!"false".equalsIgnoreCase(System.getProperty("alvafen.devices.inRange", "true")));
        }
        return instance;
    }

    public static MeshDevices load(File settings, File state) {
        try {
            Settings s = GSON.fromJson(Files.readString(settings.toPath(), StandardCharsets.UTF_8), Settings.class);
            return new MeshDevices(s, state);
        } catch (IOException e) {
            throw new UncheckedIOException("devices settings " + settings, e);
        }
    }

    public synchronized boolean isInRange() {
        return inRange;
    }

    /** The setting that takes every device out of range (or back). */
    public synchronized void setInRange(boolean inRange) {
        this.inRange = inRange;
    }

    /** Every device in the settings, in order. */
    public List<Device> devices() {
        return Collections.unmodifiableList(devices);
    }

    /** Association (claim). Only an unassociated device whose UUID matches takes it. Saved at once. */
    public synchronized boolean associate(UUID uuid, int meshId, byte[] networkKey) {
        for (Device d : devices) {
            if (!d.state.associated && d.uuid().equals(uuid)) {
                d.state.associated = true;
                d.state.meshId = meshId;
                d.state.networkKey = networkKey == null ? null : HexFormat.of().formatHex(networkKey);
                save();
                return true;
            }
        }
        return false;
    }

    /** Reset (unclaim): the device forgets its id, key, groups, scenes, schedules, associations and
     *  countdown. Saved at once. */
    public synchronized boolean reset(int meshId) {
        for (Device d : devices) {
            if (d.state.associated && d.state.meshId == meshId) {
                DeviceState s = d.state;
                s.associated = false;
                s.meshId = 0;
                s.networkKey = null;
                s.groups.clear();
                s.scenes.clear();
                s.schedules.clear();
                s.schedulesV1.clear();
                s.associations.clear();
                s.associationsV1.clear();
                s.countdown = null;
                s.config = new TreeMap<>(d.spec.config);
                save();
                return true;
            }
        }
        return false;
    }

    /** One data-model message from the phone (the CSRMessage body: [verb, noun, target(2, BE),
     *  msgId, value...]). destination: a device's mesh id, or 0 when the target bytes address a
     *  group or scene, or 0 with target 0 for the whole mesh. Returns the answers of every device it
     *  reaches, in order; nothing when out of range or no associated device is addressed. */
    public synchronized List<Answer> receive(int destination, byte[] body) {
        return inRange ? relay(destination, body) : new ArrayList<>();
    }

    /** A message that reaches the mesh from inside it (a Wi-Fi bridge playing a cloud change), the
     *  phone's range aside. */
    synchronized List<Answer> relay(int destination, byte[] body) {
        List<Answer> out = new ArrayList<>();
        if (body == null || body.length < 5) {
            return out;
        }
        Request r = new Request(body);
        boolean changed = false;
        for (Device d : devices) {
            if (!d.state.associated || d.state.away || !reaches(d.state, destination, r.target)) {
                continue;
            }
            String before = GSON.toJson(d.state);
            Lights.tick(d);
            boolean known = Lights.answer(d, r, out) || Tables.answer(d, r, out) || Clock.answer(d, r, out)
                || Controllers.answer(d, r, out) || Bridge.answer(d, r, out) || Config.answer(d, r, out);
            if (!known) {
                System.err.println("devices stand-in: " + d.spec.name + " ignores " + HexFormat.of().formatHex(body));
            }
            changed |= !before.equals(GSON.toJson(d.state));
        }
        if (changed) {
            save();
        }
        return out;
    }

    /** A device id reaches that device; with destination 0, a group id in the target bytes reaches
     *  every device whose group table holds it, a scene id every device with rows for that scene,
     *  and target 0 the whole mesh. */
    private static boolean reaches(DeviceState s, int destination, int target) {
        if (destination != 0) {
            return s.meshId == destination || s.groups.contains(destination);
        }
        return target == 0 || s.groups.contains(target) || (target < Rows.PART && s.scenes.containsKey(target));
    }

    private static DeviceState fresh(Settings.Spec spec) {
        DeviceState s = new DeviceState();
        s.firmware.addAll(spec.firmware);
        s.config.putAll(spec.config);
        if ("white".equals(spec.kind)) {
            s.colorMode = 1;
            s.cct = spec.cctRange[0];
        } else if ("color".equals(spec.kind)) {
            s.colorMode = 3;
            s.red = s.green = s.blue = 0;
            s.white = 255;
            s.cct = spec.cctRange[0];
        }
        return s;
    }

    private static Map<String, DeviceState> readState(File file) {
        if (!file.exists()) {
            return new LinkedHashMap<>();
        }
        try {
            Map<String, DeviceState> m = GSON.fromJson(Files.readString(file.toPath(), StandardCharsets.UTF_8),
                new TypeToken<LinkedHashMap<String, DeviceState>>() { }.getType());
            return m != null ? m : new LinkedHashMap<>();
        } catch (IOException e) {
            throw new UncheckedIOException("devices state " + file, e);
        }
    }

    /** Writes every device's state, keyed by MAC (a temporary file, then moved over the old one). */
    synchronized void save() {
        Map<String, DeviceState> m = new LinkedHashMap<>();
        for (Device d : devices) {
            m.put(d.spec.mac, d.state);
        }
        try {
            Path path = stateFile.getAbsoluteFile().toPath();
            Files.createDirectories(path.getParent());
            Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(m), StandardCharsets.UTF_8);
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException("devices state " + stateFile, e);
        }
    }

    public static final class Answer {
        /** The answering device's mesh id. */
        public final int source;
        /** [verb, noun, msgId, data...] as the app's parsers read it; for a stream, the whole stream's bytes. */
        public final byte[] payload;
        /** true: deliver as a data stream (chunks, then the end). */
        public final boolean stream;

        Answer(int source, byte[] payload, boolean stream) {
            this.source = source;
            this.payload = payload;
            this.stream = stream;
        }

        @Override
        public String toString() {
            return source + (stream ? " stream " : " ") + HexFormat.of().formatHex(payload);
        }
    }

    /** One device: what it is (settings) and what it keeps (state). */
    public static final class Device {
        private final MeshDevices owner;
        final Settings.Spec spec;
        final Settings.Limits limits;
        final DeviceState state;

        Device(MeshDevices owner, Settings.Spec spec, Settings.Limits limits, DeviceState state) {
            this.owner = owner;
            this.spec = spec;
            this.limits = limits;
            this.state = state;
        }

        MeshDevices owner() {
            return owner;
        }

        public String name() {
            return spec.name;
        }

        /** The Bluetooth address, "AA:BB:CC:DD:EE:FF". */
        public String mac() {
            return spec.mac;
        }

        /** Vendor in the least significant long's bytes 0-1 (big-endian), product in the most
         *  significant long's byte 6, the MAC as the last 12 hex characters. */
        public UUID uuid() {
            long mac = Long.parseLong(spec.mac.replace(":", ""), 16);
            long msb = (long) (spec.product & 0xFF) << 8;
            long lsb = ((long) (spec.vendor & 0xFFFF) << 48) | mac;
            return new UUID(msb, lsb);
        }

        public int vendor() {
            return spec.vendor;
        }

        public int product() {
            return spec.product;
        }

        public boolean associated() {
            synchronized (owner) {
                return state.associated;
            }
        }

        public int meshId() {
            synchronized (owner) {
                return state.meshId;
            }
        }

        public byte[] networkKey() {
            synchronized (owner) {
                return state.networkKey == null ? null : HexFormat.of().parseHex(state.networkKey);
            }
        }

        /** Mains (true) or battery (false) powered. */
        public boolean mains() {
            return spec.mains;
        }

        Answer says(byte[] payload) {
            return new Answer(state.meshId, payload, false);
        }

        Answer streams(byte[] payload) {
            return new Answer(state.meshId, payload, true);
        }

        @Override
        public String toString() {
            return spec.name + " " + spec.mac + (state.associated ? " id " + state.meshId : " unassociated");
        }
    }
}
