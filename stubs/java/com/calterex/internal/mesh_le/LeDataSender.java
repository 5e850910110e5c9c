// Stand-in for the mesh library's LE data sender: hands a data-model message to the LE service.
package com.calterex.internal.mesh_le;

public final class LeDataSender
{
    /**
     * Version of the mesh protocol this sender speaks.
     */
    public static int protocolVersion = 2;

    private LeDataSender()
    {
    }

    /**
     * Returns the request id, or 0 when the LE service is not bound or the message was not sent.
     */
    public static int sendData(int deviceId, byte[] data, boolean acknowledged)
    {
        MeshLeService service = MeshLeService.getCurrent();
        return service == null ? 0 : service.sendData(deviceId, data, acknowledged);
    }
}
