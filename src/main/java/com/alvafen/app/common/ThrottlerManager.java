package com.alvafen.app.common;

import com.alvafen.app.ble.BluetoothLeService;

/**
 * Manages Throttled Commands
 * Usage:
 * throttler.throttling(owner id, BluetoothLeService.CommandType.GET,  new Runnable() {
 *
 *    @Override
 *    public void run() {
 *          // code to be executed after the delay
 *          }
 *       });
 *
 */
public class ThrottlerManager extends CommandManager<ThrottledCommand> {
    /**
     * In milliseconds, as passed to Handler.postDelayed by ThrottledCommand.
     */
    private static final long DEFAULT_DELAY = 100L;
    private long delay = 0;

    public ThrottlerManager() {
        delay = DEFAULT_DELAY;
    }

    public ThrottlerManager(long delay) {
        this.delay = delay;
    }

    /**
     * Throttles using this manager's delay
     */
    public void throttling(Long ownerId, BluetoothLeService.CommandType type, Runnable runnable) {
        throttling(ownerId, delay, type, runnable);
    }

    /**
     * The delay given here overrides this manager's delay for this call only.
     */
    public void throttling(Long ownerId, long delay, BluetoothLeService.CommandType type, Runnable runnable) {
        ThrottledCommand command = getCommand(ownerId, delay, type);
        post(command, runnable);
    }

    @Override
    protected ThrottledCommand createCommand(long ownerId, long delay, BluetoothLeService.CommandType type) {
        return ThrottledCommand.create(ownerId, delay, type);
    }
}
