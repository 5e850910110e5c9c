package com.alvafen.app.device.list;

/**
 * Told by SceneListAdapter each time its selected scene changes.
 */
public interface OnSelectionListener {

    void onSelectionUpdate();
}
