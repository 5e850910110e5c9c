/*
 * Screen for applying the schedule identified by the scheduleHashCode extra. onCreate builds an
 * ApplyScheduleFragment, hands it that value and puts it in the layout container. Saving is
 * delegated to the fragment through canSave and the save menu item. Between onStart and onStop the
 * activity is registered with its EventManager, and each SaveCancelCompletedEvent re-applies the
 * action bar setup.
 */
package com.alvafen.app.device.schedule;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.device.DashboardActivity_;
import com.alvafen.app.help.HelpDialog;
import com.alvafen.bus.SaveCancelCompletedEvent;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;

@EActivity(R.layout.activity_apply_schedule)
public class ApplyScheduleActivity
        extends AuthorizedAviOnActivity
        implements Subscriber {

    @Extra
    protected int scheduleHashCode;

    private ApplyScheduleFragment applyScheduleFragment;
    EventManager eventManager = new EventManager();
    private String TAG = ApplyScheduleActivity.class.getSimpleName();
    private String APPLY_SCHEDULE_FRAGMENT_TAG = "APPLY_SCHEDULE_FRAGMENT_TAG";

    @Override
    protected boolean canSave() {
        // Valid only after onCreate, which is where applyScheduleFragment is assigned.
        return applyScheduleFragment.canSave();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keepScreenOn = true;

        applyScheduleFragment = ApplyScheduleFragment_.builder().build();
        // The fragment gets the value once here; later changes to scheduleHashCode do not reach
        // it.
        applyScheduleFragment.setScheduleHashCode(scheduleHashCode);

        // Place the schedule fragment in its container, replacing one restored under the tag: the
        // restored one lost its schedule hash code, and the field must hold the added fragment
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.apply_schedule_fragment, applyScheduleFragment, APPLY_SCHEDULE_FRAGMENT_TAG)
                .commit();

        setComponents();
    }

    public void onEvent(SaveCancelCompletedEvent event) {
        setComponents();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                backToHome();
                // Home is handled fully here, while the save item falls through to the parent
                // after the fragment has acted.
                return true;
            case R.id.menu_save:
                applyScheduleFragment.onSaveSelected();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        eventManager.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        eventManager.unregister(this);
    }

    @UiThread
    protected void setComponents() {
        // Reached through the UI-thread posting in the subclass, both from onCreate and from each
        // save/cancel event.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String title = getString(R.string.apply_schedule);
        setUpHelpActionBar(title, HelpDialog.HelpType.SCHEDULE_APPLY);
    }

    private void backToHome() {
        // CLEAR_TOP with SINGLE_TOP finishes the activities above an existing dashboard and hands
        // that dashboard the intent rather than starting a new one.
        DashboardActivity_.intent(this)
                .flags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .start();
    }
}
