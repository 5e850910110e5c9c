package com.alvafen.app.device.test;

/**
 * The activity that hosts a HexKeyboard: the keyboard's send and clear keys call it.
 */
public interface OnHexKeyboardChangedListener {

    void sendMessage();

    void clear(boolean clearAll);
}
