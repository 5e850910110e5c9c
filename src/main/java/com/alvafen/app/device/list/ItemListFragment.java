/*
 * Base fragment for item lists that keeps a RecyclerView adapter in step with the model. populate
 * runs in the background. With no aviId it checks the whole list for changes; with an aviId it
 * updates the one matching item. Subclasses supply refreshList and updateListView, and scrollList
 * smooth-scrolls on the UI thread after a 500 ms delay.
 */
package com.alvafen.app.device.list;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alvafen.app.AviOnSession;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.common.OverlayDialogHelper;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.Item;
import com.alvafen.domain.OperableItem;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.google.common.base.Optional;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;

@EFragment
public abstract class ItemListFragment extends Fragment implements Subscriber {

    @Bean
    public AviOnSession session;

    @Bean
    protected OverlayDialogHelper overlayDialogHelper;

    @Bean
    protected PermissionsManager permissionsManager;

    protected EventManager eventManager = new EventManager();

    protected LinearLayoutManagerWithSmoothScroller linearLayoutManagerWithSmoothScroller;

    protected abstract void updateListView();

    public abstract void refreshList();

    @Background
    protected void populate(final String TAG, final long deviceAviId, final Collection<? extends Item> newOperableItemList, final AviOnListAdapter adapter, final RecyclerView recyclerView, final boolean hasHeaders, final boolean checkFavorites) {
        // A zero aviId selects the whole-list path; any other value names a single item.
        if (deviceAviId == 0L) {
            AviOnLogger.d(TAG, "populate all items...");
            if (checkFavorites) {
                // Check if there are any change in favorites positions
                boolean positionsChanged = false;
                // Favourite positions are 1-based, so the entry at index i must have position i +
                // 1. Entries that are not OperableItem are skipped but still count toward the
                // index. For example, positions 1 and 3 at indices 0 and 1 fail because 3 != 2,
                // and the list is rebuilt.
                for (int i = 0; i < adapter.getModelItems().size(); i++) {
                    if (adapter.getModelItems().get(i) instanceof OperableItem){
                        if (((OperableItem) adapter.getModelItems().get(i)).getFavoritePosition() != i + 1) {
                            positionsChanged = true;
                            break;
                        }
                    }
                }

                if (positionsChanged) {
                    AviOnLogger.d(TAG, "update favorites positions -> refresh list");
                    refreshList();
                } else {
                    AviOnLogger.d(TAG, "favorites positions not changed");
                }
            } else {
                // Check if there are any change in items
                Set<Item> diff = Sets.symmetricDifference(Sets.newHashSet(adapter.getModelItems()), Sets.newHashSet(newOperableItemList));
                // The symmetric difference holds items present in only one of the two lists, using
                // Item's equals and hashCode. For example, an adapter holding {A, B} and a new
                // list {B, C} give {A, C}: A is removed and C is added.
                AviOnLogger.d(TAG, "Diff. size: " + diff.size());
                if (!diff.isEmpty()) {
                    AviOnLogger.d(TAG, "there are " + diff.size() + " difference/s to update, refreshing list");
                    // Lists with headers are not edited row by row; the whole list is rebuilt
                    // instead.
                    if (hasHeaders) {
                        AviOnLogger.d(TAG, "refresh all header lists");
                        refreshList();
                    } else {
                        // The edits are posted to the RecyclerView so they run on the main thread,
                        // while this method itself runs in the background.
                        recyclerView.post(() -> {
                        for (Item item : diff) {
                            if (adapter.contains(item)) {
                                AviOnLogger.d(TAG, "removing item: " + item.getAviId() + " " + item.getName());
                                // The position is read before removeItem, because the item can no
                                // longer be looked up afterwards.
                                int position = adapter.getPosition(item);
                                adapter.removeItem(item);
                                adapter.notifyItemRangeRemoved(position, 1);
                                scrollList(recyclerView, 0);
                            } else {
                                AviOnLogger.d(TAG, "adding item: " + item.getAviId() + " " + item.getName());
                                // The count taken before addItem lets notifyItemRangeInserted
                                // report exactly as many rows as the adapter grew by.
                                int previousCount = adapter.getItemCount();
                                adapter.addItem(item);
                                adapter.notifyItemRangeInserted(previousCount, adapter.getItemCount() - previousCount);
                                scrollList(recyclerView, adapter.getItemCount());
                            }
                        }
                        });
                    }
                    // Requested whenever differences exist, with or without headers.
                    updateListView();
                } else {
                    AviOnLogger.d(TAG, "there is NO differences to update the list");
                }
            }
        } else {
            // Specific item. find the item by aviId
            Optional<Item> item = Iterables.<Item>tryFind(adapter.getModelItems(), current -> current.getAviId() == deviceAviId);
            // Updates only when the session is ready and the aviId is in the adapter. The item is
            // fetched again from the current location by its locator, so the adapter receives the
            // location's instance.
            if (session.isReady() && item.isPresent()) {
                // Trying to populate a specific item that is in the model. Update it
                Item operableItem = session.getCurrentLocation().findItem(item.get().getLocator());
                // indexOf gives -1 when the fetched item is not in the model list, and then
                // nothing is updated.
                int index = adapter.getModelItems().indexOf(operableItem);
                if (index >= 0) {
                    AviOnLogger.d(TAG, "populate specific item: " + deviceAviId + " " + item.get().getName());
                    adapter.updateItem(operableItem);
                }
            } else {
                AviOnLogger.d(TAG, "request populate invalid item: " + deviceAviId);
            }
        }
    }

    /**
     * The 500 ms delay lets adapter changes posted just before finish before the scroll starts.
     */
    @UiThread(delay = 500L)
    protected void scrollList(RecyclerView recyclerView, int index) {
        recyclerView.smoothScrollToPosition(index);
    }
}
