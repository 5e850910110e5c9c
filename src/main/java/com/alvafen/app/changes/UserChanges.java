/*
 * Holds the change batches still to send and those that have run out of retries. Each added batch
 * becomes one PendingChange. Every reported failure charges all pending batches one attempt and
 * moves the exhausted ones to the failed list, while completed batches are dropped from the
 * pending list.
 */
package com.alvafen.app.changes;

import com.alvafen.domain.Location;
import com.alvafen.rest.PushChanges;
import com.google.common.collect.Lists;
import com.google.gson.annotations.Expose;

import java.util.List;

public class UserChanges {
    @Expose
    private List<PendingChange> pendingChanges;

    @Expose
    private List<PendingChange> failedChanges;

    public UserChanges() {
        pendingChanges = Lists.newArrayList();
        failedChanges = Lists.newArrayList();
    }

    public void addPendingChanges(List<PushChanges.Change> changes) {
        // Null or empty lists are ignored, and an equal batch can be queued more than once.
        if (changes != null && !changes.isEmpty()) {
            PendingChange pendingChangeToStore = new PendingChange(changes);
            pendingChanges.add(pendingChangeToStore);
        }
    }

    public void changeFailed() {
        // Iterates over a copy because entries are removed inside the loop; for example, a batch
        // with three attempts moves on the third call.
        for (PendingChange change : Lists.newArrayList(pendingChanges)) {
            change.changeFail();

            if (!change.shouldRetry()) {
                //Move pending change to failed changes list so next sync will fail
                this.pendingChanges.remove(change);
                // Removing before adding leaves at most one equal entry in the failed list.
                this.failedChanges.remove(change);
                this.failedChanges.add(change);

            }
        }
    }

    public void changesCompleted(List<PendingChange> completedChanges) {
        // Removal goes by PendingChange.equals, so an equal but separate batch also counts as
        // completed; failed changes are left alone.
        pendingChanges.removeAll(completedChanges);
    }

    public void cleanPendingChanges() {
        this.pendingChanges.clear();
        this.failedChanges.clear();
    }

    public List<PendingChange> getFailedChanges() {
        return failedChanges;
    }

    public List<PendingChange> getPendingChanges() {
        return pendingChanges;
    }

    public boolean hasAnyChange() {
        return hasPendingChanges() || hasFailedChanges();
    }

    public boolean hasFailedChanges() {
        return !failedChanges.isEmpty();
    }

    public boolean hasPendingChanges() {
        return !pendingChanges.isEmpty();
    }

    public void moveToLocation(Location location) {
        //Pending Changes
        moveToLocation(location, pendingChanges);
        //Failed Changes
        moveToLocation(location, failedChanges);
    }

    private void moveToLocation(Location location, List<PendingChange> changes) {
        for (PendingChange change : changes) {
            change.moveToLocation(location);
        }
    }
}
