/*
 * Base type for commands that wait a delay before a subclass posts them. Two commands are equal
 * when their target id and command type match, whatever their delays. As a result, hashed
 * collections see a newer command for the same target and type as the existing one. The handler
 * and runnable fields hold the last scheduled work for subclasses to use.
 */
package com.alvafen.app.common;

import android.os.Handler;

import com.alvafen.app.ble.BluetoothLeService;

public abstract class DelayCommand {

    protected long targetID;
    protected BluetoothLeService.CommandType commandType;
    protected long delay;
    protected Handler lastCommandHandler;
    protected Runnable lastCommandRunnable;

    protected DelayCommand(long delay) {
        this.targetID = 0;
        this.commandType = BluetoothLeService.CommandType.UNKNOWN;
        this.delay = delay;
        this.lastCommandRunnable = null;
    }

    @Override
    public boolean equals(Object obj) //overriding default equals method
    {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        DelayCommand other = (DelayCommand) obj;

        // The delay, handler and runnable are ignored in equality.
        return (other.targetID == this.targetID) && this.commandType.equals(other.commandType);
    }

    @Override
    public int hashCode() //overriding default hash method
    {
        // Equal commands always hash alike. For example, target 5 with ordinal 2 gives 7,
        // truncated to int.
        long val = targetID;
        val += commandType.ordinal();
        return (int) val;
    }

    protected abstract void post(Runnable command);

    /**
     * @param delay The delay to be set
     */
    public void setDelay(int delay) {
        this.delay = delay;
    }

    protected DelayCommand(long targetID, long delay, BluetoothLeService.CommandType commandType) {
        this.targetID = targetID;
        this.delay = delay;
        this.commandType = commandType;
    }
}
