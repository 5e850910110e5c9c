/*
 * Binds one scene row: the given content view goes inside item_container, the title shows the
 * scene name, and the row is marked checked when its scene is the adapter's selected item or has
 * the adapter's last selected id. A tap marks the row, hands its scene to the adapter and rebinds
 * the whole list. The holder also registers with an EventManager so that a
 * SceneTransitionSelectedEvent recomputes its checked state.
 */
package com.alvafen.app.device.list;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.common.list.ViewHolder;
import com.alvafen.bus.SceneTransitionSelectedEvent;
import com.alvafen.domain.Scene;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;

public class SceneListItemViewHolder extends ViewHolder<Scene> implements Subscriber{

    private EventManager eventManager = new EventManager();

    private SceneListAdapter adapter;

    private View mBgLayout;

    private CheckedTextView checkedTextView;

    private FrameLayout itemContent;

    private TextView title;

    private TextView subTitle;

    /**
     * The constructor
     *
     * @param rootView
     *     the {@link View} root
     */
    public SceneListItemViewHolder(View rootView, View itemContent, SceneListAdapter adapter) {
        super(rootView, adapter);

        this.adapter = adapter;
        this.mBgLayout = rootView.findViewById(R.id.bg_layout);
        this.checkedTextView = (CheckedTextView) rootView.findViewById(R.id.item_selected);
        this.itemContent = (FrameLayout) rootView.findViewById(R.id.item_container);
        // The supplied content view is added as a child here, so it must not already have a
        // parent.
        this.itemContent.addView(itemContent);

        title = (TextView) itemContent.findViewById(R.id.item_title);
        subTitle = (TextView) itemContent.findViewById(R.id.item_sub_title);

        eventManager.register(this);
    }

    public void onEventMainThread(SceneTransitionSelectedEvent event) {
        updateView();
    }

    public void updateView(){
        // Requires showItem to have set item. Either test is enough: with last selected id 7 and a
        // scene of id 7, the row shows checked even while getSelectedItem() is null.
        final boolean checked = item.equals(adapter.getSelectedItem()) || (item.getAviId() == adapter.getLastSelectedSceneId());
        this.checkedTextView.setChecked(checked);
        this.mBgLayout.setSelected(checked);
    }

    /**
     * @see ViewHolder#getItem()
     */
    @Override
    public Scene getItem() {
        return this.item;
    }

    /**
     * Shows the model
     *
     * @param itm
     *     the scene to show
     */
    @Override
    public void showItem(final Scene itm) {
        this.item = itm;

        // Name
        title.setText(itm.getName());

        // on Item View Click
        getContentView().setOnClickListener((view) -> {
            // Toggles only this row's views at once; the adapter receives itm whatever the new
            // state is, and notifyDataSetChanged then rebinds every row from the adapter's
            // selection.
            boolean checked = !checkedTextView.isChecked();
            checkedTextView.setChecked(checked);
            mBgLayout.setSelected(checked);
            adapter.setSelectedItem(itm);
            // Refresh
            adapter.notifyDataSetChanged();
        });

        // Holders are reused across positions, so the checked state is recomputed each time a
        // scene is bound.
        updateView();
    }

}
