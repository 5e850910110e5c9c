/*
 * Shows the current location's scenes except the one at the passed device locator, with the last
 * selected scene marked. afterInject initializes the view model and builds the adapter; afterViews
 * attaches it to the list; each onResumeFragments reloads the scenes and swaps in the empty view
 * when there are none. Choosing a scene posts a SceneTransitionSelectedEvent and closes the
 * screen. The application's changes service is stopped in onCreate and started again in onDestroy.
 */
package com.alvafen.app.device.list;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.AviOnApplication;
import com.alvafen.bus.SceneTransitionSelectedEvent;
import com.alvafen.domain.ItemLocator;
import com.alvafen.event.EventManager;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_scenes_selection_list)
public class ScenesSelectionActivity extends AuthorizedAviOnActivity {

    /** The class identifier */
    private static String TAG = ScenesSelectionActivity.class.getSimpleName();
    /**
     * Locator of the item whose scene is left out of the list, read from this named extra.
     */
    @Extra("com.alvafen.app.device.details.DEVICE")
    protected ItemLocator itemLocator;

    /**
     * Id of the scene to mark initially; the adapter looks for it only when it is positive.
     */
    @Extra
    protected long lastSelectedSceneId;

    // /////////////////////////////////////////////////////////////////////////////////////////
    // Internal attributes
    // /////////////////////////////////////////////////////////////////////////////////////////

    @Bean
    protected SceneListViewModel viewModel;


    @ViewById(R.id.list_scenes_view)
    protected RecyclerView recyclerView;

    @ViewById(R.id.empty)
    protected View welcomeView;

    private EventManager eventManager = new EventManager();

    // /////////////////////////////////////////////////////////////////////////////////////////
    // Adapter
    // /////////////////////////////////////////////////////////////////////////////////////////

    private SceneListAdapter sceneListAdapter;

    // /////////////////////////////////////////////////////////////////////////////////////////
    // Scroll
    // /////////////////////////////////////////////////////////////////////////////////////////
    private LinearLayoutManagerWithSmoothScroller linearLayoutManagerWithSmoothScroller;


    // /////////////////////////////////////////////////////////////////////////////////////////
    // Dividers
    // /////////////////////////////////////////////////////////////////////////////////////////
    private DividerItemDecoration dividerItemDecoration;

    @AfterInject
    public void afterInject() {

        // Must precede getScenes(), which reads the item's locator.
        this.viewModel.initialize(this.itemLocator);

        // The listener runs on every setSelectedItem call, so a single tap on a row posts the
        // event and finishes the activity.
        this.sceneListAdapter = new SceneListAdapter(this.viewModel.getScenes(), this.lastSelectedSceneId, new OnSelectionListener() {
            @Override
            public void onSelectionUpdate() {
                eventManager.post(new SceneTransitionSelectedEvent(sceneListAdapter.getSelectedItem()));
                finish();
            }
        });
    }

    @AfterViews
    public void afterViews() {

        this.linearLayoutManagerWithSmoothScroller = new LinearLayoutManagerWithSmoothScroller(this);
        this.dividerItemDecoration = new DividerItemDecoration(getResources().getDrawable(R.drawable.divider_list_dark));

        // Link the scroll handler with the recycler view
        this.recyclerView.setLayoutManager(this.linearLayoutManagerWithSmoothScroller);

        this.recyclerView.addItemDecoration(this.dividerItemDecoration);

        // The adapter already exists here because afterInject runs before afterViews.
        this.recyclerView.setAdapter(this.sceneListAdapter);
    }

    /**
     * Reads the adapter's model items, so it reflects whatever refresh() last set.
     */
    @UiThread
    void doScenesListOnUiThread() {
        // With no scenes the empty view takes the list's place.
        if (this.sceneListAdapter.getModelItems().isEmpty()) {
            this.recyclerView.setVisibility(View.GONE);
            this.welcomeView.setVisibility(View.VISIBLE);
        } else {
            this.recyclerView.setVisibility(View.VISIBLE);
            this.welcomeView.setVisibility(View.GONE);
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////////////
    // Home Menu
    // /////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with forceStart in onDestroy.
        AviOnApplication.getInstance().getChangesService().forceStop();

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.setActionBarTitle(this.getResources().getString(R.string.title_transition_from));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AviOnApplication.getInstance().getChangesService().forceStart();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow finishes this screen without making a selection.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // /////////////////////////////////////////////////////////////////////////////////////////
    // Display
    // /////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Reloads the scenes on every resume, then picks the list or the empty view from the
        // result.
        this.refresh();
        this.doScenesListOnUiThread();

        // Asks for the options menu to be rebuilt.
        this.supportInvalidateOptionsMenu();
    }

    @UiThread
    public void refresh() {
        // Replaces the adapter's items with a fresh query, and notifyDataSetChanged then redraws
        // every row.
        this.sceneListAdapter.setItems(this.viewModel.getScenes());
        this.sceneListAdapter.notifyDataSetChanged();
    }
}
