/*
 * Throttles runnables per light id, delay and command type: each buffering call fetches the
 * matching BufferingCommand from the inherited registry, or a new one, and posts the runnable
 * through it. Rapid calls for one key therefore share one timing window.
 */
package com.alvafen.app.common;

import com.alvafen.app.ble.BluetoothLeService;

public class BufferManager extends CommandManager<BufferingCommand>{


    /**
     * Milliseconds, since BufferingCommand compares the delay against differences of
     * System.currentTimeMillis values.
     */
    private static final long DEFAULT_DELAY = 120;
    private long delay = 0;

    public BufferManager() {
        this.delay = DEFAULT_DELAY;
    }

    public BufferManager(long delay) {
        this.delay = delay;
    }

    /**
     * Uses light id 0 and the UNKNOWN type, so every call through this overload shares one
     * command.
     */
    public void buffering(Runnable run) {
        buffering(0L, delay, BluetoothLeService.CommandType.UNKNOWN, run);
    }

    public void buffering(Long light_id, BluetoothLeService.CommandType commandType, Runnable run) {
        buffering(light_id, delay, commandType, run);
    }

    public void buffering(Long light_id, long delay, BluetoothLeService.CommandType commandType, Runnable run) {
        BufferingCommand bufferingCommand = getCommand(light_id, delay, commandType);
        post(bufferingCommand, run);
    }

    @Override
    protected BufferingCommand createCommand(long lightId, long delay, BluetoothLeService.CommandType commandType) {
        return BufferingCommand.create(lightId, delay, commandType);
    }
}
