/*
 * Runs one transaction at a time on its own Looper thread. A request packet moves it into a state,
 * received packets go to the handlers registered for the current state, and a timeout resends the
 * request until its retry budget runs out. Work from other threads arrives through postRequest,
 * postResponse or a message with code 3, and StateHandler handles all of it on the machine's
 * thread. A transaction ends in finishTransaction, which returns to the idle state and releases
 * the busy indicator if this machine set it. It then sends code 3 with the keys that
 * MeshDispatcher's transaction-end case reads.
 */
package com.calterex.internal.mesh_le;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;

abstract class StateMachine extends Thread
{

    private Handler                   localHandler;        // Handler associated with this State Machine
    private Handler                   callbackHandler;     // Handler that receives the events of this State Machine
    /**
     * Set from the current state's done flag whenever enterState changes state; while true, a
     * cancel ends the transaction at once.
     */
    private boolean                   cancelled             = false;
    /**
     * Keeps the busy indicator balanced: it is set once per transaction and released only by the
     * machine that set it.
     */
    private boolean                   holdingMachine;      // Is Mesh kept busy by this state machine?
    /**
     * Changed only by reset and setActive; while false, a timeout aborts instead of resending.
     */
    private boolean                   active;
    private long                      machineId             = 0;
    private int                       state;
    private int                       idleState;
    private Packet                    packet;              // The request Packet, resent on timeout
    private Bundle                    stateData;           // State data passed with the request
    private int                       expectedOp            = 0; // What are we waiting for?
    private int                       clientResponse        = 0; // What do the client want in response?
    private int                       uniqueHandle          = 0; // What was the uniqueHandle allocated to this request
    private long                      lastSequence          = 0; // The sequence number of the last Packet handled
    private int                       rxDeviceId;          // What device are we talking to?

    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, StateEntry> states             = new HashMap<Integer, StateEntry>();

    StateMachine(int idleState, int rxDeviceId, long receiveMachineId, Handler callbackHandler)
    {
        this.idleState = idleState;
        this.callbackHandler = callbackHandler;
        reset(rxDeviceId, receiveMachineId);
    }

    abstract void        prepareRequest      (Packet packet);
    abstract int         routePacket         (Packet packet);
    abstract void        onCancelled         ();
    abstract void        onAbort             ();

    /**
     * In waiting state 1 only the expected response counts, and every other packet is ignored. In
     * other states the low 16 bits of the op choose a handler of the current state. For example,
     * an op of 0x10023 looks up the handler for 0x0023.
     */
    private void handlePacket(Packet packet)
    {
        int op = routePacket(packet);

        // State 1: waiting for a response
        if(state == 1)
        {
            handleExpectedResponse(packet, op);
        }
        else
        {
            // State 0: start over from the idle state
            if(state == 0)
                reset(getRxDeviceId(), getMachineId());

            StateEntry mapEntry  = this.states.get(state);
            PacketHandler handler = mapEntry.findHandler(op & 0xffff);
            if(handler != null)
            {
                // A non-null packet from the handler goes out as a follow-up request in the same
                // state with no expected response, and it keeps this transaction's client response
                // and handle.
                Packet temp = handler.handle(packet, stateData);
                if(temp != null)
                    postRequest(temp, state, 0, clientResponse, uniqueHandle, stateData);
            }
            else if(state == idleState)
                finishTransaction();
        }
    }

    /**
     * Each call restarts the timer, so every sent request and every received packet pushes the
     * timeout back by the packet's delay.
     */
    private void scheduleTimeout()
    {
        cancelTimeout();

        // No timeout is armed when there is no request packet, which is the case after reset.
        if(packet != null)
            localHandler.postDelayed(timeoutTask, packet.getTimestamp());
    }

    private void cancelTimeout()
    {
        localHandler.removeCallbacks(timeoutTask);
    }

    private void handleExpectedResponse(Packet packet, int op)
    {
        // If this is a response we are waiting for, finish the transaction
        if(op == expectedOp && RequestFilter.matches(op, callbackHandler, uniqueHandle, packet))
            finishTransaction();
    }

    /**
     * Blocks until run has created the handler, so posting to a machine whose thread never runs
     * blocks the caller.
     */
    private synchronized Handler waitForLocalHandler()
    {
        while (localHandler == null)
        {
            try
            {
                wait();
            }
            catch (InterruptedException ex)
            {
                // Trap
            }
        }
        return localHandler;
    }

    /**
     * The first cancel in a state whose entry is not done only notifies the client, with code 225
     * and the request handle. A forced cancel, or a cancel in a done state, calls onCancelled and
     * ends the transaction.
     */
    private void dispatchCancel(boolean force)
    {
        boolean permanentlyForced = isCancelled() || force;

        if (permanentlyForced)
        {
                Log.d("Mesh:StateMachine", "Transaction was cancelled");
                onCancelled();
                finishTransaction();
        }
        else
        {
            // Not yet cancelled: inform the client of the cancel request
            Message message = Message.obtain(getCallbackHandler(), 225);
            Bundle data = new Bundle();
            data.putInt("MESHREQUESTID", getUniqueHandle());
            message.setData(data);
            message.sendToTarget();
        }
    }

    private static class StateHandler extends Handler
    {
        private final WeakReference<StateMachine> machineRef;

        StateHandler(StateMachine machine)
        {
            machineRef = new WeakReference<StateMachine>(machine);
        }

        @Override
        public void handleMessage(Message message)
        {
            switch (message.what)
            {

                case 1: // start transaction
                {
                    Packet packet            = (Packet)message.getData().getParcelable("PACKET");
                    int    newState          = message.getData().getInt("STATEID");
                    int    expectResponse    = message.getData().getInt("EXPECTEDRSPOP");
                    int    clientResponse    = message.getData().getInt("CLIENTRESPONSE");
                    int    uniqueHandle      = message.getData().getInt("UNIQUEHANDLE");

                    if(packet != null)
                    {
                        // Store the last sequence from the Packet
                        machineRef.get().lastSequence = packet.getSequence();
                        PacketTracker.getInstance().record(packet);

                        // State 0 in a request means the transaction ends at once without arming a
                        // timeout.
                        if(newState != 0)
                        {
                            if(!machineRef.get().holdingMachine)
                            {
                                MeshBusyIndicator.setBusy(true);
                                machineRef.get().holdingMachine = true;
                            }
                            // Every send, first or resend, uses up one retry.
                            packet.decrementRemaining();
                            machineRef.get().packet         = packet;
                            machineRef.get().expectedOp     = expectResponse;
                            machineRef.get().clientResponse = clientResponse;
                            machineRef.get().uniqueHandle   = uniqueHandle;

                            // The state is entered before the timeout is armed, and its action
                            // runs with the stateData that postRequest stored.
                            machineRef.get().enterState(newState);
                            machineRef.get().scheduleTimeout();
                        }
                        else
                            machineRef.get().finishTransaction();
                    }
                    break;
                }

                case 2: // new packet received
                {
                    Packet packet = (Packet) message.getData().getParcelable("PACKET");

                    if(packet != null)
                    {
                        // Store the last sequence from the Packet
                        machineRef.get().lastSequence = packet.getSequence();
                        // Any received packet restarts the timeout, even one that handlePacket
                        // then ignores.
                        machineRef.get().scheduleTimeout();
                        machineRef.get().handlePacket(packet);
                    }
                    break;
                }

                case 3: // cancel transaction
                {
                    boolean force = message.getData().getBoolean("FORCECANCEL");
                    machineRef.get().dispatchCancel(force);
                    break;
                }
            }
        }
    }

    /**
     * Does nothing when the state is unchanged, so an action runs only on a real transition, and a
     * resend in the same state does not rerun it.
     */
    void enterState(int newState)
    {
        if(state != newState)
        {
            state = newState;
            cancelled = false;
            StateEntry entry = this.states.get(state);

            if(entry != null)
            {
                // If this state's entry is marked done, the next cancel is final.
                cancelled = entry.isDone();

                StateAction action = entry.getAction();
                if(null != action)
                {
                    action.execute(stateData);
                }
            }
        }
    }

    int getRxDeviceId()
    {
        return rxDeviceId;
    }

    /**
     * Registering an id again replaces its earlier entry.
     */
    StateEntry addState(int id, String name)
    {
        StateEntry state = new StateEntry(name);
        states.put(id, state);

        return state;
    }

    StateEntry addStateWithCount(int id, String name, int count)
    {
        StateEntry state = new StateEntry(name, count);
        states.put(id, state);

        return state;
    }

    int getCurrentState()
    {
        return state;
    }

    int getExpectedOp()
    {
        return expectedOp;
    }

    int getClientResponse()
    {
        return clientResponse;
    }

    /**
     * Returns -1 when there is no state data or it holds no DEVICEID.
     */
    int getDeviceId()
    {
        int deviceId = -1;
        if(stateData != null)
            deviceId = stateData.getInt("DEVICEID", -1);
        return deviceId;
    }

    boolean isCancelled()
    {
        return cancelled;
    }

    /*
     * The identifier associated with this one transaction
     */
    int getUniqueHandle()
    {
        return uniqueHandle;
    }

    Handler getCallbackHandler()
    {
        return callbackHandler;
    }

    /**
     * Resets the state, identity, busy flag and request packet, and marks the machine active.
     * expectedOp, clientResponse and stateData stay until the next request overwrites them. The
     * constructor calls this before the thread runs.
     */
    void reset(int rxDeviceId, long receiveMachineId)
    {
        state       = idleState;
        cancelled   = false;
        machineId   = receiveMachineId;
        uniqueHandle = 0;
        this.rxDeviceId = rxDeviceId;
        active      = true;
        holdingMachine = false;
        packet      = null;
    }

    /**
     * Cancels the timer first, so a pending timeout cannot resend after the transaction has ended.
     */
    void finishTransaction()
    {
        cancelTimeout();
        // Entering idleState runs its action only when the machine was in some other state.
        enterState(idleState);

        // Release the busy indicator if this machine set it
        if(holdingMachine)
        {
            MeshBusyIndicator.setBusy(false);
            holdingMachine = false;
        }

        Message callback = Message.obtain(callbackHandler, 3);
        Bundle data      = new Bundle();
        data.putLong("MACHINEID", getMachineId());
        data.putInt("RXDEVICEID", getRxDeviceId());
        callback.setData(data);
        callback.sendToTarget();
    }

    void postRequest(Packet request, int newState, int expectedResp, int clientResp, int uniqueHandle, Bundle data)
    {
        // stateData is stored right away on the calling thread; only the other values travel in
        // the message.
        stateData = data;
        Message message    = Message.obtain(waitForLocalHandler(), 1);
        Bundle  parameters = new Bundle();

        parameters.putParcelable("PACKET", request);
        parameters.putInt("STATEID", newState);
        parameters.putInt("EXPECTEDRSPOP", expectedResp);
        parameters.putInt("UNIQUEHANDLE", uniqueHandle);
        parameters.putInt("CLIENTRESPONSE", clientResp);
        message.setData(parameters);
        message.sendToTarget();
    }

    @Override
    public void run()
    {
        // The Looper must exist before StateHandler is created, so the handler binds to this
        // thread.
        Looper.prepare();

        synchronized (this)
        {
            // notifyAll wakes any caller blocked in waitForLocalHandler.
            localHandler = new StateHandler(this);
            notifyAll();
        }

        Looper.loop();
    }

    void setActive(boolean value)
    {
        active = value;
    }

    void postResponse(Packet response)
    {
        Message message = Message.obtain(waitForLocalHandler(), 2);
        Bundle  parameters = new Bundle();

        parameters.putParcelable("PACKET", response);
        message.setData(parameters);
        message.sendToTarget();
    }

    long getMachineId()
    {
        return machineId;
    }

    /**
     * Runs on this machine's thread through localHandler. Example: a packet with remaining 3 is
     * sent, leaving 2. It is resent on timeout, leaving 1, and resent again, leaving 0. The next
     * timeout then calls onAbort and ends the transaction, so there are three sends in all.
     */
    private final Runnable timeoutTask = new Runnable() {

       @Override
       public void run()
       {
           if(active && packet != null && packet.getRemaining() > 0)
           {
               // prepareRequest lets the subclass adjust the packet before the same packet is
               // posted again in the current state.
               prepareRequest(packet);
               postRequest(packet, state, expectedOp, clientResponse, uniqueHandle, stateData);
           }
           else
           {
               onAbort();
               finishTransaction();
           }
       }

    };
}
