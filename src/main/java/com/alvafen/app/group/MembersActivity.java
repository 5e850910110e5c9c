package com.alvafen.app.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.GroupCreatedEvent;
import com.alvafen.bus.SceneCreatedEvent;
import com.alvafen.bus.UpdatedOperationEvent;
import com.alvafen.domain.ItemLocator;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

/**
 * This activity manages the group screen where a user can create or edit a group or
 * create or edit a scene.
 *
 */
@EActivity(R.layout.activity_members)
public class MembersActivity extends AuthorizedAviOnActivity {

    // static fields **********************************************************

    private static String TAG = MembersActivity.class.getSimpleName();
    /**
     * This is the request code for startForResult. Callers compare it in onActivityResult.
     */
    public static final int CREATED_ITEM_CODE = 970;

    // fields *****************************************************************

    @Extra
    protected MembersType membersType = MembersType.GROUP;

    /**
     * These explicit extra names must match ITEM_LOCATOR_EXTRA and NEW_NAME_EXTRA in
     * MembersActivity_.
     */
    @Extra("com.alvafen.app.members.DEVICE")
    protected ItemLocator itemLocator;

    @Extra("com.alvafen.app.members.NAME")
    protected String newName;

    /**
     * It is set only by the group-for-result path in MembersActionItemView and handed to the
     * fragment.
     */
    @Extra
    protected boolean finishWithCreatedEvent = false;

    private MembersFragment membersFragment;

    // methods ****************************************************************

    @Override
    protected boolean canSave() {
        return membersFragment.canSave();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Set name for appbar
        String name;
        // Groups always get a fixed title. A scene uses the stored item's name when only a locator
        // was given, and otherwise uses newName, which is null if neither extra was set.
        if (MembersType.GROUP.equals(membersType)) {
            name = getString(R.string.title_group);
        } else {
            if (itemLocator != null && newName == null) {
                // The result of findItem is used directly, so the locator must resolve in the
                // current location.
                name = session.getCurrentLocation().findItem(itemLocator).getName();
            } else {
                name = newName;
            }
        }

        setActionBarTitle(name);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.group_fragment);
        // membersFragment is assigned only here, and canSave, the menu handler and the event
        // handlers all use it.
        if (fragment instanceof MembersFragment) {
            membersFragment = (MembersFragment) fragment;
        } else {
            // Create fragment with the given item, name and members type
            membersFragment = MembersFragment_.builder()
                    .itemLocator(itemLocator)
                    .newName(newName)
                    .membersType(membersType)
                    .finishWithCreatedEvent(finishWithCreatedEvent).build();

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.group_fragment, membersFragment)
                    .commit();
        }
    }

    /**
     * Event called when editing an existing scene/group
     * when subscribe the changes communicates that it could update the operation.
     *
     * @param event
     */
    public void onEvent(UpdatedOperationEvent event) {
        AviOnLogger.d(TAG, "UpdatedOperationEvent received");
        membersFragment.enableEditMode(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_save: {
                membersFragment.onSaveSelected();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Event called when the creation of group ends; returns the created group's locator.
     *
     * @param event
     */
    public void onEvent(GroupCreatedEvent event) {
        AviOnLogger.d(TAG, "GroupCreatedEvent received");

        Intent returnIntent = new Intent();
        // The caller reads the created item's locator under the key "itemLocator".
        returnIntent.putExtra("itemLocator", event.getOperableItem().getLocator());
        setResult(Activity.RESULT_OK,returnIntent);

        finish();
    }

    /**
     * Event called when the creation of scene ends; returns the created scene's locator.
     *
     * @param event
     */
    public void onEvent(SceneCreatedEvent event) {
        AviOnLogger.d(TAG, "SceneCreatedEvent received");

        Intent returnIntent = new Intent();
        returnIntent.putExtra("itemLocator", event.getOperableItem().getLocator());
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
    }

    public enum MembersType {GROUP, SCENE}

}
