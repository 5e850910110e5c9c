package com.alvafen.app.common;

import com.alvafen.app.ble.BluetoothLeService;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Keeps the delay commands and reuses an already existing one
 * for the same light id, delay and command type.
 */
public abstract class CommandManager<T extends DelayCommand> {
    private List<T> commands = Lists.newArrayList();

    /**
     * Gets the already existing command for the light id, delay and command type provided or creates a new one.
     *
     * @param lightId     unique light identifier
     * @param delay       delay
     * @param commandType command type
     * @return the command
     */
    public T getCommand(long lightId, long delay, BluetoothLeService.CommandType commandType) {
        T newCommand = createCommand(lightId, delay, commandType);
        // A new candidate is built on every call. Callers get it only when no equal command is
        // already stored.
        commands.indexOf(newCommand);

        return Iterables.find(commands, command -> command.equals(newCommand), newCommand);
    }

    protected void post(T command, Runnable runnable) {
        // Stores at most one of each equal command. This class never removes entries, so they stay
        // reused for the manager's lifetime.
        if (!commands.contains(command)) {
            commands.add(command);
        }
        command.post(runnable);
    }

    protected abstract T createCommand(long lightId, long delay, BluetoothLeService.CommandType commandType);

}
