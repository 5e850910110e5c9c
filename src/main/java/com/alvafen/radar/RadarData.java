package com.alvafen.radar;

import com.google.gson.annotations.Expose;

import java.util.Map;

/**
 * One radar event as it is stored and uploaded: its name and its values.
 */
public class RadarData {

    @Expose
    private String event;
    @Expose
    private Map<String, Object> data;

    public RadarData(RadarEvent event) {
        this.event = event.getEventName();
        this.data = event.getValues();
    }

    public String getEvent() {
        return event;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
