/*
 * Carries a delay chosen for one TimeDelayConfigActivity.ConfigType as separate hour, minute and
 * second values, plus a full-night flag and a setup flag.
 */
package com.alvafen.bus;

import com.alvafen.app.device.details.TimeDelayConfigActivity;
import com.alvafen.event.Event;

public final class TimeDelayConfiguredEvent implements Event {
    private int hour;
    private int minute;
    private int second;
    private TimeDelayConfigActivity.ConfigType configType;
    /**
     * The single constructor always overwrites this true default, and setSetup is the only way to
     * change it after creation.
     */
    private boolean isSetup = true;
    private boolean fullNight = false;

    public TimeDelayConfigActivity.ConfigType getConfigType() {
        return this.configType;
    }

    public int getHour() {
        return this.hour;
    }

    public int getMinute() {
        return this.minute;
    }

    public int getSecond() {
        return this.second;
    }

    public boolean isFullNight() {
        return fullNight;
    }


    public boolean isSetup() {
        return this.isSetup;
    }

    public void setSetup(boolean isSetup) {
        this.isSetup = isSetup;
    }

    /**
     * The seconds argument is stored in the field second, and fullNight comes before isSetup in
     * the parameter list, so two adjacent boolean arguments can be swapped without a compile
     * error.
     */
    public TimeDelayConfiguredEvent(TimeDelayConfigActivity.ConfigType configType, int hour, int minute, int seconds, boolean fullNight, boolean isSetup) {
        this.hour = hour;
        this.minute = minute;
        this.second = seconds;
        this.configType = configType;
        this.isSetup = isSetup;
        this.fullNight = fullNight;
    }
}
