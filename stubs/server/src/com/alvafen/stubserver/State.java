// REST server stand-in: the state it keeps (accounts, sessions, locations and their changes), saved as one JSON file.
package com.alvafen.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class State {
    long lastId;
    long lastStamp;
    List<Account> accounts = new ArrayList<>();
    List<Session> sessions = new ArrayList<>();
    List<Location> locations = new ArrayList<>();
    List<JsonObject> trackEvents = new ArrayList<>();

    static class Account {
        long id;
        String email;
        String salt;
        String passwordHash;
        String firstName;
        String lastName;
        boolean marketingEmails;
        String emailVerification;
        boolean emailVerified;
        int confirmationMailsSent;
        String countryCode;
        String phoneNumber;
        boolean phoneVerified;
        String phoneToken;
        long pid;
        JsonObject ratingInfo;
        List<String> pushTokens = new ArrayList<>();
        List<JsonObject> pushesSent = new ArrayList<>();
        String role;
    }

    static class Session {
        String authToken;
        String refreshToken;
        String uuid;
        long accountId;
        long expiresAt;
    }

    static class Location {
        long pid;
        long avid;
        long ownerId;
        long productsCachedAt;
        int nextDeviceAvid = 0x8080; // the app's id spaces: devices 0x8080 to 0xFF7F, groups 0x0100 to 0x5FFF
        int nextGroupAvid = 0x0100;
        List<Range> ranges = new ArrayList<>();
        List<Change> changes = new ArrayList<>();
    }

    static class Range {
        String uuid;
        int[] device;
        int[] group;
    }

    static class Change {
        long updatedAt;
        String action;
        String type;
        JsonObject data;
        String channel;
        String source;
    }

    synchronized long nextId() {
        return ++lastId;
    }

    /** Change stamps (milliseconds) only ever grow, so "changes after updated_at" is exact. */
    long nextStamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    Account accountByEmail(String email) {
        for (Account a : accounts) {
            if (a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    Account account(long id) {
        for (Account a : accounts) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    Location location(long pid) {
        for (Location l : locations) {
            if (l.pid == pid) {
                return l;
            }
        }
        return null;
    }

    /** The key of the object a change is about: its type and its id (avid, schedule_id or id). */
    static String objectKey(Change c) {
        if ("location".equals(c.type)) {
            return "location";
        }
        for (String k : new String[]{"avid", "schedule_id", "id"}) {
            JsonElement id = c.data == null ? null : c.data.get(k);
            if (id != null && !id.isJsonNull()) {
                return c.type + ":" + id.getAsString();
            }
        }
        return c.type + ":?";
    }

    /** Folds a location's changes into the current state of each object, in order of creation. */
    static Map<String, Change> fold(List<Change> changes) {
        Map<String, Change> objects = new LinkedHashMap<>();
        for (Change c : changes) {
            String key = objectKey(c);
            if ("delete".equals(c.action)) {
                objects.remove(key);
                continue;
            }
            Change current = objects.get(key);
            Change merged = new Change();
            merged.action = "create";
            merged.type = c.type;
            merged.channel = c.channel;
            merged.source = c.source;
            merged.updatedAt = c.updatedAt;
            merged.data = current == null || "create".equals(c.action) ? new JsonObject() : current.data.deepCopy();
            if (c.data != null) {
                for (Map.Entry<String, JsonElement> e : c.data.entrySet()) {
                    merged.data.add(e.getKey(), e.getValue().deepCopy());
                }
            }
            objects.put(key, merged);
        }
        return objects;
    }
}
