package com.alvafen.app.device.list;

import com.alvafen.domain.Entity;
import com.alvafen.domain.Scene;

import java.util.Collection;

/**
 * Lists the scenes and keeps track of the selected one
 *
 */
public class SceneListAdapter extends AviOnListAdapter<SceneItemListAdapterItem, Scene> {

    /**
     * The {@link OnSelectionListener} listener
     */
    private OnSelectionListener listener;

    /**
     * The last selected scene
     */
    private long lastSelectedSceneId;

    /**
     * The constructor with the following input
     *
     * @param items
     *     the models to displays
     * @param lastSelectedSceneId
     *     the id of the scene to select initially
     * @param listener
     *     the listener as handler for the selection
     */
    public SceneListAdapter(final Collection<Scene> items, long lastSelectedSceneId, final OnSelectionListener listener) {
        // A positive id preselects the first scene with that aviId. If none matches, selectedItem
        // stays unset but the id is still remembered, so rows can still show it as checked.
        super(items);
        this.listener = listener;
        this.lastSelectedSceneId = lastSelectedSceneId;

        if(lastSelectedSceneId > 0){
            for(Scene scene : items){
                if(scene.getAviId() == lastSelectedSceneId){
                    selectedItem = scene;
                    break;
                }
            }
        }

    }

    /**
     * @return
     *     the lastSelected sceneId
     */
    public long getLastSelectedSceneId() {
        return lastSelectedSceneId;
    }

    /**
     * Creates the adapter item for a scene
     *
     * @see AviOnListAdapter#createAdapterItem(Entity)
     */
    @Override
    public SceneItemListAdapterItem createAdapterItem(final Scene item) {
        return new SceneItemListAdapterItem(item, this);
    }

    @Override
    public void setSelectedItem(final Scene item) {
        this.selectedItem = item;
        // Clearing the selection resets the id to 0, which the constructor treats as no selection.
        this.lastSelectedSceneId = (item != null)? item.getAviId() : 0;
        // The listener is notified on every call, including a null item, so it must be non-null.
        this.listener.onSelectionUpdate();
    }
}
