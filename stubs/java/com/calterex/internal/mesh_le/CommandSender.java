// Stand-in for the mesh library's command sender: asks a device to leave the network (reset).
package com.calterex.internal.mesh_le;

import android.util.Log;

public final class CommandSender
{
    private CommandSender()
    {
    }

    public static void sendCommand(int deviceId)
    {
        MeshLeService service = MeshLeService.getCurrent();
        if (service == null || !service.resetDevice(deviceId))
        {
            Log.w("CommandSender", "Reset not sent to device " + deviceId);
        }
    }
}
