package com.alvafen.domain;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Gson-serialized list of locations.
 */
public class Locations {

    @Expose
    private List<Location> locations = Lists.newArrayList();

    /**
     * Adds an item to the list of locations.
     *
     * @param item The item to be added to the list.
     */
    public void add(final Location item) {
        locations.add(item);
    }

    /**
     * Finds a location with the specified id in the list of locations.
     *
     * @param id The id to look for.
     * @return Absent if no such location exists, otherwise the location.
     */
    public Optional<Location> find(final long id) {
        // Returns the first location whose aviId equals id.
        return Iterables.tryFind(locations, new Predicate<Location>() {
            @Override
            public boolean apply(final Location input) {
                return input.getAviId() == id;
            }
        });
    }

    /**
     * Retrieves the current location of the user (i.e. the first).
     *
     * @return The current location of the user.
     */
    public Location getCurrentLocation() {
        // The first entry counts as current. Returns null when the list is empty.
        return Iterables.getFirst(locations, null);
    }

    /**
     * Returns list of locations
     *
     * @return list of locations.
     */
    public List<Location> getLocations() {
        // Returns the live list, not a copy.
        return locations;
    }

    public void remove(final Location item) {
        locations.remove(item);
    }

    public void update(final Location item) {
        // Replaces the first equal entry only. A location not already present is not added.
        if (locations.contains(item)) {
            int i = locations.indexOf(item);
            locations.set(i, item);
        }
    }
}
