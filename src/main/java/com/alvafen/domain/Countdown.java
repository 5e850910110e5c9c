/*
 * Holds two long values, remaining and stimer, both marked with Gson's Expose annotation, with
 * plain getters and setters.
 */
package com.alvafen.domain;

import com.google.gson.annotations.Expose;

public class Countdown {
    @Expose
    protected long remaining;
    @Expose
    protected long stimer;

    public long getRemaining() {
        return this.remaining;
    }

    public long getStimer() {
        return this.stimer;
    }

    public void setRemaining(long remaining) {
        this.remaining = remaining;
    }

    public void setStimer(long stimer) {
        this.stimer = stimer;
    }
}
