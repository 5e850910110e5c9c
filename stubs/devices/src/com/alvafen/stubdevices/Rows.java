// Mesh devices stand-in: a device's keyed tables (scenes, schedules, associations, time tables), whose entries are rows id, id+32, id+64 of four values each.
package com.alvafen.stubdevices;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

final class Rows {

    /** An entry's parts are rows id, id + PART, id + 2 * PART. */
    static final int PART = 32;

    private Rows() {
    }

    /** What every keyed table takes: INSERT [key, v1-v4], UPDATE [id, position, a, b, c],
     *  DELETE [id], TRUNCATE, COUNT, READ [key]. `parts` rows make an entry; a row never written
     *  reads as `empty`. */
    static void answer(MeshDevices.Device d, Request r, Map<Integer, int[]> table, int max, int parts, int empty,
                       List<MeshDevices.Answer> out) {
        switch (r.verb) {
            case Request.INSERT:
                r.ack(d, insert(table, r, max, parts), out);
                break;
            case Request.UPDATE:
                r.ack(d, update(table, r, empty), out);
                break;
            case Request.DELETE:
                r.ack(d, delete(table, r.u(0)), out);
                break;
            case Request.TRUNCATE:
                table.clear();
                r.ack(d, Request.OK, out);
                break;
            case Request.COUNT:
                out.add(d.says(r.reply(entries(table).size(), max)));
                break;
            case Request.READ:
                out.add(d.says(read(table, r, empty)));
                break;
            default:
                break;
        }
    }

    /** The ids of the entries the table holds. */
    static TreeSet<Integer> entries(Map<Integer, int[]> table) {
        TreeSet<Integer> ids = new TreeSet<>();
        for (int key : table.keySet()) {
            ids.add(key % PART);
        }
        return ids;
    }

    /** INSERT [key, v1-v4]: full (02) when a new entry finds the table at its maximum; an entry's
     *  last part (of `parts`) is acknowledged 01, an earlier one 05 (received, waiting for the rest). */
    private static int insert(Map<Integer, int[]> table, Request r, int max, int parts) {
        int key = r.u(0);
        if (!entries(table).contains(key % PART) && entries(table).size() >= max) {
            return Request.FULL;
        }
        table.put(key, r.ints(1, 4));
        return key / PART >= parts - 1 ? Request.OK : Request.RECEIVED;
    }

    /** UPDATE [id, position code, a, b, c]: the code's low six bits are where a, b and c go among
     *  the entry's values counted from 1 (row id values 1-4, row id+32 values 5-8, row id+64 9-12),
     *  e.g. C1 days, hour, minute of a schedule's start, C6 a scene's transition. */
    private static int update(Map<Integer, int[]> table, Request r, int empty) {
        int id = r.u(0) % PART;
        if (!entries(table).contains(id)) {
            return Request.NOT_FOUND;
        }
        int position = (r.u(1) & 0x3F) - 1;
        for (int i = 0; i < 3 && position + i >= 0; i++) {
            int p = position + i;
            int key = id + PART * (p / 4);
            int[] row = table.computeIfAbsent(key, k -> filled(empty));
            row[p % 4] = r.u(2 + i);
        }
        return Request.OK;
    }

    /** DELETE [id]: every part of the entry. */
    private static int delete(Map<Integer, int[]> table, int id) {
        boolean found = false;
        for (int part = 0; part < 3; part++) {
            found |= table.remove(id % PART + PART * part) != null;
        }
        return found ? Request.OK : Request.NOT_FOUND;
    }

    /** READ [key] answers `01 nn msgId key v1-v4`; a row never written reads as `empty` x4. */
    private static byte[] read(Map<Integer, int[]> table, Request r, int empty) {
        int key = r.u(0);
        int[] row = table.getOrDefault(key, filled(empty));
        return r.reply(Request.concat(new int[]{key}, row));
    }

    static int[] filled(int value) {
        int[] row = new int[4];
        Arrays.fill(row, value);
        return row;
    }

    /** Index of the row equal to `row` in a list of rows, or -1. */
    static int indexOf(List<int[]> rows, int[] row) {
        for (int i = 0; i < rows.size(); i++) {
            if (Arrays.equals(rows.get(i), row)) {
                return i;
            }
        }
        return -1;
    }
}
