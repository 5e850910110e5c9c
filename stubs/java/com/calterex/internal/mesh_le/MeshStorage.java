// Stand-in for the mesh library's key store: keeps named byte values (the network key) for the process.
package com.calterex.internal.mesh_le;

import java.util.concurrent.ConcurrentHashMap;

public final class MeshStorage
{
    private static final ConcurrentHashMap<String, byte[]> values = new ConcurrentHashMap<String, byte[]>();

    private MeshStorage()
    {
    }

    /**
     * A copy of what is stored under the name, or null.
     */
    public static byte[] getBytes(String name)
    {
        byte[] value = values.get(name);
        return value == null ? null : value.clone();
    }

    public static void putBytes(String name, byte[] value)
    {
        if (value == null)
            values.remove(name);
        else
            values.put(name, value.clone());
    }
}
