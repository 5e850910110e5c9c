/*
 * Keeps one in-memory Locations set that mirrors what the Manager base class persists. Mutators
 * find a location by aviId, change the set and then save the whole set again. load replaces the
 * cache from storage and posts a FetchLocationEvent. The background save posts a
 * LocationsSavedEvent. The cache is filled from storage the first time the current location is
 * asked for while it is empty.
 */
package com.alvafen.persistence;

import com.alvafen.bus.FetchLocationEvent;
import com.alvafen.bus.LocationsSavedEvent;
import com.alvafen.domain.Location;
import com.alvafen.domain.Locations;
import com.alvafen.event.EventManager;
import com.google.common.base.Optional;

import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.Trace;

@EBean(scope = EBean.Scope.Singleton)
public class LocationsManager extends Manager<Locations> {

    private static String TAG = "LocationsManager";

    private Locations locations = new Locations();

    private EventManager eventManager = new EventManager();

    public LocationsManager() {
        super(Locations.class);
    }

    /**
     * Adds only when no location with the same aviId is held; a duplicate is ignored and nothing
     * is saved.
     */
    public void addLocation(Location location) {
        Optional<Location> optional = findLocation(location.getAviId());
        if (!optional.isPresent()) {
            locations.add(location);
            save(locations);
        }
    }

    public Optional<Location> findLocation(long aviId) {
       return locations.find(aviId);
    }

    public Location getCurrentLocation() {
        //load locations when none are held
        if (isEmpty()) {
            // Loading also posts a FetchLocationEvent and replaces the cache.
            load();
        }
        return locations.getCurrentLocation();
    }

    public Location getCurrentLocationCopy() {
        // Reads storage directly through the base class, so the cache stays unchanged and no event
        // is posted; missing data gives an empty set.
        Locations copy = super.load();
        copy = copy == null ? new Locations() : copy;
        return copy.getCurrentLocation();
    }

    public List<Location> getLocations() {
        return locations.getLocations();
    }

    public boolean isEmpty() {
        return locations.getLocations().isEmpty();
    }

    public void overrideLocation(Location location) {
        Optional<Location> optional = findLocation(location.getAviId());
        if (optional.isPresent()) {
            locations.update(location);
            save(locations);
        }
    }

    public void purge() {
        // The cache is reset before the stored copy is removed, so later reads see an empty set
        // without needing a reload.
        locations = new Locations();
        super.remove();
    }

    public void removeLocation(Location location) {
        Optional<Location> optional = findLocation(location.getAviId());
        if (optional.isPresent()) {
            locations.remove(location);
            save(locations);
        }
    }

    @Background
    @Trace
    public void save() {
        // Runs on a background thread; an empty set is neither saved nor announced.
        if (!isEmpty()) {
            save(locations);
            eventManager.post(new LocationsSavedEvent());
        }
    }

    public void updateLocation(Location location) {
        Optional<Location> optional = findLocation(location.getAviId());
        if (optional.isPresent()) {
            // The passed object is used only for the aviId check; the cache is saved as it
            // currently stands.
            save(locations);
        }
    }

    @Override
    public Locations load() {
        locations = super.load();
        // A missing stored set becomes an empty one, so the cache is never null after loading.
        locations = locations == null ? new Locations() : locations;
        eventManager.post(new FetchLocationEvent());
        return locations;
    }
}
