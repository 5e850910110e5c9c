/*
 * Carries a configured dim level, an optional cct value and which of the two ControllerEvent
 * values triggered it.
 */
package com.alvafen.bus;

import com.alvafen.event.Event;

public final class TargetConfiguredEvent implements Event {

    private ControllerEvent controllerEvent;
    private int dim = 0;

    public int getCct() {
        return this.cct;
    }

    /**
     * Declared below its getter; it stays 0 when the two-argument constructor is used, so
     * subscribers cannot tell an unset cct from an explicit 0.
     */
    private int cct = 0;

    public ControllerEvent getControllerEvent() {
        return this.controllerEvent;
    }

    public int getDim() {
        return this.dim;
    }

    public TargetConfiguredEvent(int dim, ControllerEvent controllerEvent) {
        this.controllerEvent = controllerEvent;
        this.dim = dim;
    }

    public TargetConfiguredEvent(int dim, int cct, ControllerEvent controllerEvent) {
        this.controllerEvent = controllerEvent;
        this.dim = dim;
        this.cct = cct;
    }

    public enum ControllerEvent {
        EVENT_1,
        EVENT_2;

        ControllerEvent() {
        }
    }
}
