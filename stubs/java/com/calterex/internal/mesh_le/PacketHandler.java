// Stand-in for the mesh library's packet handler type: what a state runs for one received op.
package com.calterex.internal.mesh_le;

import android.os.Bundle;

interface PacketHandler
{
    /**
     * Returns the next request to send, or null when the packet needs no answer.
     */
    Packet handle(Packet packet, Bundle stateData);
}
