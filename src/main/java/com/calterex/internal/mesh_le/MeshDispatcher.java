/*
 * Runs a single Looper thread that routes outgoing requests and incoming packets to a bounded pool
 * of StateMachine threads, one per machine id. Callers on any thread use submitRequest and
 * receivePacket. These pack their arguments into a Bundle and post them to the inbox handler, so
 * DispatchHandler works on the maps and lists of this class from the looper thread. A request
 * whose machine is busy, or that cannot get a machine, waits in pendingRequests. Each
 * transaction-end message frees one machine and dispatches at most one waiting request. Both
 * submit and receive block until the looper thread has built its inbox, which happens only after
 * startWith starts the thread.
 */
package com.calterex.internal.mesh_le;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

abstract class MeshDispatcher extends Thread
{

    /**
     * Receives every message whose code the inbox does not handle itself. It is set by startWith,
     * so a later startWith call replaces it.
     */
    Handler                      replyHandler = null;

    /**
     * Shared by all dispatchers in the process; it starts at 1, so the first id handed out is 1.
     */
    private static AtomicInteger requestIds  = new AtomicInteger(1);
    /**
     * Upper bound on the machine threads this dispatcher creates, and also the initial capacity of
     * the active map and the idle list.
     */
    private static final int     maxMachines = 10;

    /**
     * Machines running a transaction, keyed by the id computeMachineId gives. While a key is
     * present here, any new SEND for that id must wait.
     */
    private HashMap<Long, StateMachine>  activeMachines  = new HashMap<Long, StateMachine>(maxMachines);

    private enum                         Direction {SEND, RECEIVE};
    /**
     * When true, a new transaction may start while other machines are active. When false, a new
     * one starts only while no machine is active.
     */
    private boolean                      acceptAll = false;
    /**
     * Machines that finished a transaction; they are reset and reused before any new thread is
     * created.
     */
    private ArrayList<StateMachine>      idleMachines   = new ArrayList<StateMachine>(maxMachines);
    /**
     * Makes sure the thread is started at most once, since Thread.start throws if it is called
     * twice on the same thread.
     */
    private AtomicBoolean                started        = new AtomicBoolean(false);
    private ArrayList<PendingRequest>    pendingRequests= new ArrayList<PendingRequest>();             // For any requests that don't have a machine
    private int                          machineCount   = 0;                                           // How many machines have been launched
    /**
     * Created on the looper thread inside run and null until then, which is the condition
     * waitForInbox waits on.
     */
    Handler                              inbox;

    /**
     * Holds every argument of one dispatch, so the same dispatchRequest call can be replayed later
     * when a machine frees up.
     */
    private class PendingRequest
    {
        public PendingRequest(Direction machine, int rxDeviceId, Packet packet, int stateId,
                              int expectedProcessorRsp, int expectedClientRsp, int uniqueRequestId, Bundle stateData)
        {
            this.machine = machine;
            this.deviceId = rxDeviceId;
            this.packet = packet;
            this.stateId = stateId;
            this.expectedProcessorRsp = expectedProcessorRsp;
            this.expectedClientRsp = expectedClientRsp;
            this.uniqueRequestId = uniqueRequestId;
            if(null != stateData)
            {
                this.stateData = stateData;
            }
        }

        Direction machine;
        int       deviceId;
        Packet    packet;
        int       stateId;
        int       expectedProcessorRsp;
        int       expectedClientRsp;
        int       uniqueRequestId;
        Bundle    stateData;
    }

    MeshDispatcher(boolean acceptAll)
    {
        this.acceptAll = acceptAll;
    }

    /**
     * Called only for received packets; a true result drops the packet before any machine sees it.
     */
    abstract boolean     shouldIgnore          (Packet packet);
    /**
     * Gives the device id for an outgoing request in submitRequest.
     */
    abstract int         lookupDeviceId        (Packet packet);
    /**
     * The SEND path calls this with forTx true and the RECEIVE path with false. A received packet
     * reaches a running machine only when its id equals the key that machine was stored under.
     */
    abstract long        computeMachineId      (int rxDeviceId, Packet packet, boolean forTx);
    /**
     * Called only when no idle machine exists and fewer than maxMachines have been made; the
     * dispatcher starts the returned thread itself.
     */
    abstract StateMachine   createMachine         (int rxDeviceId, long machineId);
    /**
     * Gives the device id for a received packet in receivePacket.
     */
    abstract        int  findDeviceId          (Packet packet);

    /**
     * Runs on the dispatcher's looper thread and reaches the dispatcher through a WeakReference,
     * so the handler alone does not keep it reachable.
     */
    private static class DispatchHandler extends Handler
    {
        private final WeakReference<MeshDispatcher> dispatcherRef;

        DispatchHandler(MeshDispatcher dispatcher)
        {
            dispatcherRef = new WeakReference<MeshDispatcher>(dispatcher);
        }

        @Override
        public void handleMessage(Message message)
        {
            // Message codes: 2 starts a request from submitRequest, 1 carries a packet from
            // receivePacket, 3 ends a transaction, and any other code is passed on to
            // replyHandler.
            switch (message.what)
            {
                case 2: // start transaction
                {
                    int rxDeviceId = message.getData().getInt("RXDEVICEID");
                    Packet packet  = (Packet)message.getData().getParcelable("PACKET");
                    int    stateId = message.getData().getInt("STATEID");
                    // forTx is true here because this id keys the machine that will send the
                    // request.
                    long   machineId = dispatcherRef.get().computeMachineId(rxDeviceId, packet, true);
                    int    uniqueRequestId = message.getData().getInt("UNIQUEREQUESTID");

                    // Distinguish between a client response and processor response
                    int    expectedProcessorRsp = 0;
                    // At most one of the two expected values gets set. The machine compares
                    // received ops with the first one while it waits in state 1. For example, with
                    // stateId 1 and an expected response of 0x12, the machine gets expectedOp 0x12
                    // and clientResponse 0; for any other state it gets 0 and 0x12.
                    int    expectedClientRsp = 0;
                    // In state 1 the caller's expected response is the one the machine waits for.
                    if(stateId == 1)
                    {
                         expectedProcessorRsp = message.getData().getInt("EXPECTEDCLIENTRESPONSED");
                    }
                    else
                    {
                         expectedClientRsp    = message.getData().getInt("EXPECTEDCLIENTRESPONSED");
                    }

                    Bundle    stateData = null;
                    if(message.getData().containsKey("STATEDATA"))
                    {
                        stateData = message.getData().getBundle("STATEDATA");
                    }

                    // A message without a packet is dropped, and nothing is reported back for its
                    // request id.
                    if(packet != null)
                    {
                        if(dispatcherRef.get().activeMachines.containsKey(machineId))
                        {
                            // This request will be held until the machine becomes idle
                            dispatcherRef.get().queueRequest(Direction.SEND, rxDeviceId, packet, stateId, expectedProcessorRsp, expectedClientRsp, uniqueRequestId, stateData);
                        }
                        else
                        {
                            // When another machine is active and acceptAll is false, the request
                            // is queued until a transaction ends.
                            if(dispatcherRef.get().acceptAll || dispatcherRef.get().activeMachines.isEmpty())
                            {
                                // dispatchRequest may still queue the request if no machine is
                                // idle and the pool is full.
                                dispatcherRef.get().dispatchRequest(Direction.SEND, rxDeviceId, packet, true, stateId, expectedProcessorRsp, expectedClientRsp, uniqueRequestId, stateData);
                            }
                            else
                            {
                                dispatcherRef.get().queueRequest(Direction.SEND, rxDeviceId, packet, stateId, expectedProcessorRsp, expectedClientRsp, uniqueRequestId, stateData);
                            }
                        }
                    }
                    break;
                }

                case 1: // new packet received
                {
                    int rxDeviceId = message.getData().getInt("RXDEVICEID");
                    Packet packet  = (Packet)message.getData().getParcelable("PACKET");
                    long machineId = dispatcherRef.get().computeMachineId(rxDeviceId, packet, false);

                    // Ignored packets are dropped before any machine lookup.
                    if(packet != null && !dispatcherRef.get().shouldIgnore(packet))
                    {
                        if(dispatcherRef.get().activeMachines.containsKey(machineId))
                        {
                            StateMachine temp = dispatcherRef.get().activeMachines.get(machineId);
                            // The active machine for this id gets the packet as a response on its
                            // own thread.
                            temp.postResponse(packet);
                        }
                        else
                        {
                            // With no matching machine, the packet starts a new RECEIVE
                            // transaction if the rules allow. Otherwise it is dropped, not queued.
                            if (dispatcherRef.get().acceptAll || dispatcherRef.get().activeMachines.isEmpty())
                            {
                                // RECEIVE transactions carry no state, expected responses, request
                                // id or state data, so those go in as zero and null.
                                dispatcherRef.get().dispatchRequest(Direction.RECEIVE, rxDeviceId, packet, false, 0, 0, 0, 0, null);
                            }
                        }
                    }
                    break;
                }

                case 3: // transaction end
                {
                    // Return the machine to the idle list
                    long machineId   = message.getData().getLong("MACHINEID");
                    int  rxDeviceId  = message.getData().getInt("RXDEVICEID");

                    // A duplicate or unknown end message finds no entry and leaves both
                    // collections unchanged, but it still tries to start a pending request.
                    if(dispatcherRef.get().activeMachines.containsKey(machineId))
                    {
                        StateMachine machine = dispatcherRef.get().activeMachines.remove(machineId);
                        dispatcherRef.get().idleMachines.add(machine);
                    }

                    // Dispatch the first pending request that can be run
                    for (int i = 0; i < dispatcherRef.get().pendingRequests.size(); i++)
                    {
                        PendingRequest pending = dispatcherRef.get().pendingRequests.get(i);
                        if(pending.machine == Direction.SEND)
                        {
                            // A SEND keeps waiting while its own machine id is busy, and the loop
                            // moves on to later entries. A later request can therefore go first:
                            // with pending SENDs for ids A then B and A still active, B is
                            // dispatched.
                            if(!dispatcherRef.get().activeMachines.containsKey(dispatcherRef.get().computeMachineId(pending.deviceId, pending.packet, true)))
                            {
                                dispatcherRef.get().pendingRequests.remove(i);
                                dispatcherRef.get().dispatchRequest(Direction.SEND, pending.deviceId, pending.packet, true, pending.stateId, pending.expectedProcessorRsp, pending.expectedClientRsp, pending.uniqueRequestId, pending.stateData);
                                // Only one request is dispatched per end message, and the rest
                                // wait for later ones. Removing the entry before returning keeps
                                // the index from going stale.
                                return;
                            }
                        }
                        else
                        {
                            // A RECEIVE entry has no busy check and is dispatched as soon as the
                            // loop reaches it. Such entries come only from dispatchRequest when
                            // the pool was full.
                            if(pending.machine == Direction.RECEIVE)
                            {
                                dispatcherRef.get().pendingRequests.remove(i);
                                dispatcherRef.get().dispatchRequest(Direction.RECEIVE, pending.deviceId, pending.packet, false, pending.stateId, pending.expectedProcessorRsp, pending.expectedClientRsp, pending.uniqueRequestId, pending.stateData);
                                return;
                            }
                        }
                    }

                    break;
                }

                default:
                {
                    // Forward any other message to the reply handler
                    Message msg = Message.obtain(dispatcherRef.get().replyHandler, message.what);
                    // The original Bundle is passed on as is, so replyHandler sees the same keys
                    // the sender set.
                    msg.setData(message.getData());
                    msg.sendToTarget();
                }
            }
        }
    }

    /**
     * Appends at the end, so the end-of-transaction scan meets pending requests in arrival order.
     */
    private void queueRequest(Direction machine, int rxDeviceId, Packet packet, int stateId, int expectedProcessorRsp, int expectedClientRsp, int uniqueRequestId, Bundle stateData)
    {
        PendingRequest request = new PendingRequest(machine, rxDeviceId, packet, stateId, expectedProcessorRsp, expectedClientRsp, uniqueRequestId, stateData);
        pendingRequests.add(request);
    }

    /**
     * Takes the first idle machine if there is one. Otherwise it creates and starts a new thread
     * while fewer than maxMachines exist. It then registers the machine as active and posts the
     * packet. The post is asynchronous, so this returns before the machine handles anything.
     */
    private void dispatchRequest(Direction machine, int rxDeviceId, Packet packet, boolean forTx, int stateId, int expectedProcessorRsp, int expectedClientRsp, int uniqueRequestId, Bundle stateData)
    {
        long machineId = computeMachineId(rxDeviceId, packet, forTx);
        StateMachine inbox;

        if(!idleMachines.isEmpty())
        {
            inbox = idleMachines.get(0);
            idleMachines.remove(0);
            // Puts the reused machine back in its idle state with the new device id and machine
            // id.
            inbox.reset(rxDeviceId, machineId);
        }
        else
        {
            // If there are no more machines available, queue the pending request for later
            if (machineCount >= maxMachines)
            {
                // Queued with its own direction, so this is the one place a RECEIVE enters
                // pendingRequests. For example, with 10 machines launched and none idle, the
                // eleventh concurrent request waits here.
                queueRequest(machine, rxDeviceId, packet, stateId, expectedProcessorRsp, expectedClientRsp, uniqueRequestId, stateData);
                return;
            }

            inbox = createMachine(rxDeviceId, machineId);
            inbox.start();
            // This class never lowers machineCount, because finished machines are kept in
            // idleMachines for reuse.
            machineCount++;
        }

        // Registered here, on the looper thread, so every later message handled on this thread
        // finds the machine for its id.
        activeMachines.put(computeMachineId(rxDeviceId, packet, forTx), inbox);

        if(machine == Direction.SEND)
            inbox.postRequest(packet, stateId, expectedProcessorRsp, expectedClientRsp, uniqueRequestId, stateData);
        else
            if(machine == Direction.RECEIVE)
                inbox.postResponse(packet);
    }

    /**
     * Starting from 1, the calls return 1, 2, 3 and so on. After Integer.MAX_VALUE the counter
     * wraps to negative values, and when it passes 0 that value is skipped.
     */
    public static int nextRequestId()
    {
        // Ensure the request ID is not 0, also after wrap-around
        int requestId = requestIds.getAndIncrement();
        if(requestId == 0)
            requestId = requestIds.getAndIncrement();
        return requestId;
    }

    void trackPacket(Packet packet)
    {
        // Records the packet with the shared tracker singleton, the same way StateMachine records
        // each request packet it starts.
        PacketTracker.getInstance().record(packet);
    }

    /**
     * Returns the request id before the dispatcher has handled the message; the id reaches the
     * machine as its unique handle. The call blocks until the looper thread has built its inbox.
     */
    int submitRequest(Packet packet, int stateId, Bundle stateData, int expectedClientResponse)
    {
        Message  message = Message.obtain(waitForInbox(), 2);
        Bundle   bundle  = new Bundle();
        int      rxDeviceId = lookupDeviceId(packet);
        int      uniqueRequestId = nextRequestId();
        bundle.putInt("RXDEVICEID", rxDeviceId);
        bundle.putParcelable("PACKET", packet);
        bundle.putInt("STATEID", stateId);
        bundle.putInt("UNIQUEREQUESTID", uniqueRequestId);
        // The key spelling must match what DispatchHandler reads, since Bundle lookups use the
        // exact string.
        bundle.putInt("EXPECTEDCLIENTRESPONSED", expectedClientResponse);
        bundle.putBundle("STATEDATA", stateData);
        message.setData(bundle);
        message.sendToTarget();

        return uniqueRequestId;
    }

    void startWith(Handler replyHandler)
    {
        this.replyHandler = replyHandler;
        // Only the first call starts the thread; later calls just replace replyHandler.
        if(started.compareAndSet(false, true))
        {
            super.start();
        }
    }

    void receivePacket(Packet packet)
    {
        Message message = Message.obtain(waitForInbox(), 1);
        Bundle parameters = new Bundle();

        // Uses findDeviceId, whereas submitRequest uses lookupDeviceId.
        parameters.putInt("RXDEVICEID", findDeviceId(packet));
        parameters.putParcelable("PACKET", packet);
        message.setData(parameters);
        message.sendToTarget();
    }

    /**
     * Looper.prepare must run before DispatchHandler is built, since a Handler made with no Looper
     * argument binds to the current thread's Looper.
     */
    @Override
    public void run()
    {
        // Construct the thread state
        Looper.prepare();

        synchronized (this)
        {
            // Published under the monitor, and notifyAll then wakes every caller blocked in
            // waitForInbox.
            inbox = new DispatchHandler(this);
            notifyAll();
        }

        // Loop waiting for work
        Looper.loop();
    }

    /**
     * Blocks the caller until run has created the inbox. Interrupts are swallowed and the wait
     * resumes, so callers keep waiting as long as the thread has not reached run.
     */
    private synchronized Handler waitForInbox()
    {
        while (inbox == null)
        {
            try
            {
                wait();
            }
            catch (InterruptedException ex)
            {
                // Trap. continue looping
            }
        }
        return inbox;
    }
}
