/*
 * Loads, saves and replaces the stored Events object through the Manager base class, keyed by the
 * Events type. Reads never fail to the caller: a missing or unreadable store yields an empty
 * Events.
 */
package com.alvafen.radar;

import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.persistence.Manager;

import java.util.List;

import org.androidannotations.annotations.EBean;

@EBean
public class RadarManager extends Manager<Events> {
    private static String TAG = "RadarManager";

    public RadarManager() {
        super(Events.class);
    }

    public Events getEvents() {
        // An Exception is logged and answered with an empty Events; any other Throwable is
        // swallowed without a log.
        try {
            Events events = load();
            return events == null ? new Events() : events;
        } catch (Exception e) {
            AviOnLogger.i(TAG, "Error getting events");
            return new Events();
        } catch (Throwable e) {
            return new Events();
        }
    }

    public void reset() {
        super.remove();
    }

    public void saveEvents(Events events) {
        if (events != null) {
            try {
                save(events);
            } catch (Exception e) {
                AviOnLogger.i(TAG, "Error saving events");
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the stored events before saving the new list, so if the save fails nothing is left
     * stored.
     */
    public void update(List<RadarData> events) {
        reset();
        saveEvents(new Events(events));
    }

}
