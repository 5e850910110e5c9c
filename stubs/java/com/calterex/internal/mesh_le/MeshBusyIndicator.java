// Stand-in for the mesh library's busy flag: counts the state machines holding the mesh.
package com.calterex.internal.mesh_le;

import java.util.concurrent.atomic.AtomicInteger;

final class MeshBusyIndicator
{
    private static final AtomicInteger holders = new AtomicInteger(0);

    static void setBusy(boolean busy)
    {
        if (busy)
            holders.incrementAndGet();
        else
            holders.updateAndGet(count -> count > 0 ? count - 1 : 0);
    }

    static boolean isBusy()
    {
        return holders.get() > 0;
    }
}
