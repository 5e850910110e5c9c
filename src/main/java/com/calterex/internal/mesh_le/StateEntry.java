/*
 * Describes one state of a StateMachine: a name, an optional action run on entry, a table of
 * packet handlers keyed by op code, and a done flag that enterState reads.
 */
package com.calterex.internal.mesh_le;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

final class StateEntry
{
    private String                         name;
    /**
     * Atomic so it can be set from any thread. enterState copies it into the machine's cancelled
     * flag.
     */
    private AtomicBoolean                  done     = new AtomicBoolean(false);

    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, PacketHandler> handlers = new HashMap<Integer, PacketHandler>();
    private StateAction                    action;

    // Count given at construction, -1 if none
    private int                            limit   = -1;

    StateEntry(String name)
    {
        this.name = name;
    }

    StateAction getAction()
    {
        return action;
    }

    StateEntry setAction(StateAction action)
    {
        this.action = action;

        return this;
    }

    StateEntry addHandler(byte location, PacketHandler handler)
    {
        // The byte is sign-extended into the int key, and findHandler looks up exactly the int it
        // is given.
        handlers.put((int)location, handler);
        return this;
    }

    PacketHandler findHandler(int opCode)
    {
        return handlers.get(opCode);
    }

    public boolean isDone()
    {
        return done.get();
    }

    public void    markDone()
    {
        done.set(true);
    }

    StateEntry(String name, int count)
    {
        this.name  = name;
        this.limit = count;
    }

    @Override
    public String toString()
    {
        return this.name;
    }
}
