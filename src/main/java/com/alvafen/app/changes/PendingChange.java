/*
 * Bundles a list of REST changes into one unit that is retried as a whole, with the first change
 * setting both the retry budget and the identity. The fields marked @Expose are the ones Gson
 * reads and writes.
 */
package com.alvafen.app.changes;

import com.alvafen.domain.Location;
import com.alvafen.rest.PushChanges;
import com.google.gson.annotations.Expose;

import java.util.List;
import java.util.Locale;

public class PendingChange {
    private static String TAG = ChangesService.class.getSimpleName();
    private static int MAX_RETRY_COUNT = 3;

    @Expose
    public int retryCount;

    @Expose
    private List<PushChanges.Change> changes;

    public PendingChange(List<PushChanges.Change> changes) {
        this.changes = changes;

        // Schedules and all non-delete actions get three attempts, and only a non-schedule DELETE
        // gets one, so its first failure uses it up. Type and action strings must match enum names
        // once upper-cased or valueOf throws. For schedules the action is never parsed.
        boolean useMaxRetryCount = PushChanges.ChangesType.SCHEDULE.equals(changesType()) || !PushChanges.ChangesAction.DELETE.equals(changesAction());

        if (useMaxRetryCount) {
            retryCount = MAX_RETRY_COUNT;
        } else {
            retryCount = 1;
        }
    }

    private PushChanges.ChangesAction changesAction(){
        String action = getRelevantChange().getAction();
        return PushChanges.ChangesAction.valueOf(action.toUpperCase(Locale.ROOT));
    }

    private PushChanges.ChangesType changesType(){
        String type = getRelevantChange().getTypeOfObject();
        return PushChanges.ChangesType.valueOf(type.toUpperCase(Locale.ROOT));
    }

    private PushChanges.Change getRelevantChange(){
        // Throws on an empty list; UserChanges only builds instances from non-empty lists.
        return changes.get(0);
    }

    public void changeFail(){
        retryCount--;
    }

    public boolean shouldRetry(){
        return retryCount > 0;
    }

    public void moveToLocation(Location location) {
        for (PushChanges.Change change : changes){
            change.setLocationID(location.getAviId());
        }
    }

    @Override
    public boolean equals(Object o) {
        // Only each side's first change is compared, and both must have the same object type.
        // Schedules then match on location ID and item ID alone, while other types defer to
        // Change.equals. retryCount and the later changes are ignored.
        if ((o == null) || !(o instanceof PendingChange)) {
            return false;
        }

        PendingChange other = (PendingChange) o;
        if (other.getRelevantChange().getTypeOfObject().equals(this.getRelevantChange().getTypeOfObject())){
            if (other.getRelevantChange().getTypeOfObject().equals(PushChanges.ChangesType.SCHEDULE.getDescription())){ // if changes type is schedule we check the location ID and the item ID
                return other.getRelevantChange().getLocationID() == this.getRelevantChange().getLocationID() && other.getRelevantChange().itemId() == this.getRelevantChange().itemId();
            } else {
                return other.getRelevantChange().equals(this.getRelevantChange());
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return getRelevantChange().hashCode();
    }

    public List<PushChanges.Change> getChanges(){
        return changes;
    }

}
