/*
 * Wraps one Scene as a list row built from two layouts: item_list_scene for the row and
 * item_list_scene_content for the content placed inside it, and the view holder receives both
 * views.
 */
package com.alvafen.app.device.list;

import android.view.View;

import com.alvafen.R;
import com.alvafen.app.common.list.ComposedAdapterItem;
import com.alvafen.domain.Scene;

/**
 * One selectable scene row: the title and subtitle content sits inside the row's check layout.
 */
public class SceneItemListAdapterItem extends ComposedAdapterItem<Scene, SceneListItemViewHolder> {

    /**
     * Kept so that the holder gets the SceneListAdapter itself.
     */
    private SceneListAdapter adapter;

    public SceneItemListAdapterItem(Scene model, SceneListAdapter adapter) {
        super(model);
        this.adapter = adapter;
    }

    @Override
    protected SceneListItemViewHolder createViewHolder(View itemView, View contentView, AviOnListAdapter adapter) {
        // The AviOnListAdapter argument goes unused here, and the adapter stored at construction
        // is passed instead.
        return new SceneListItemViewHolder(itemView, contentView, this.adapter);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_list_scene;
    }

    @Override
    public int getItemContent() {
        return R.layout.item_list_scene_content;
    }
}
