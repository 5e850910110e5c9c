// Stand-in for the mesh library's response filter: tells whether a received packet answers a request.
package com.calterex.internal.mesh_le;

import android.os.Handler;

final class RequestFilter
{
    /**
     * A packet answers when it is non-empty and the request it answers is still open (its handle is
     * not 0) and still has a handler to report to.
     */
    static boolean matches(int op, Handler handler, int handle, Packet packet)
    {
        return packet != null && packet.getDataLength() > 0 && handle != 0 && handler != null;
    }
}
