/*
 * Extends SettingsFragment with dependency wiring, layout inflation, view binding and delayed
 * UI-thread calls. onCreate swaps in this fragment's notifier, and init_ registers for view
 * callbacks and assigns the helper fields; unlike the notifications screen, it does not call
 * afterInject. After that the parent's onCreate runs. onViewCreated fires the notifier, and
 * onViewChanged binds twenty-one CustomCellView fields from settings_fragment before calling
 * afterView. onDestroyView clears those same fields. The three wait methods defer the parent's
 * implementation on the UI thread by 5 s, 5 s and 10 s.
 */
package com.alvafen.app.device;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.changes.AvidsRangesManager_;
import com.alvafen.app.common.OverlayDialogHelper_;
import com.alvafen.app.common.ReclaimHelper_;
import com.alvafen.app.device.details.CustomCellView;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.rating.AppRatingCoordinator_;
import com.alvafen.persistence.ProductsManager_;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SettingsFragment_ extends com.alvafen.app.device.SettingsFragment implements BeanHolder, HasViews, OnViewChangedListener {

    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null whenever contentView_ is unset, that is before onCreateView or after
        // onDestroyView; the cast is unchecked.
        return (contentView_ == null)? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates settings_fragment only when the parent's onCreateView returns null, without
        // attaching it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.settings_fragment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Routes the listener registration inside init_ to this fragment's notifier, then restores
        // the previous one. init_ comes first so the parent's onCreate sees populated fields.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        aviOnApplication = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(getActivity());
        // SettingsViewModel_.getInstance_ builds a new view model on every call, so each fragment
        // instance gets its own, tied to this activity and fragment.
        settingsViewModel = SettingsViewModel_.getInstance_(getActivity(), this);
        permissionsManager = PermissionsManager_.getInstance_(getActivity());
        appRatingCoordinator = AppRatingCoordinator_.getInstance_(getActivity());
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(getActivity(), this);
        overlayDialogHelper = OverlayDialogHelper_.getInstance_(getActivity(), this);
        productsManager = ProductsManager_.getInstance_(getActivity());
        avidsRangeManager = AvidsRangesManager_.getInstance_(getActivity());
        reclaimHelper = ReclaimHelper_.getInstance_(getActivity(), this);
    }

    @Override
    public <T> T getBean(Class<T> key) {
        // Returns null for an unknown key; the cast is unchecked.
        return (T) beans_.get(key);
    }

    @Override
    public <T> void putBean(Class<T> key, T value) {
        beans_.put(key, value);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops every bound cell, so the old view tree is not retained after the view is
        // destroyed; onViewChanged rebinds them all when a new view is created.
        contentView_ = null;
        aboutCellView = null;
        tourCellView = null;
        scheduleCheckupCellView = null;
        networkStatusCellView = null;
        bridgeSettingsCellView = null;
        debuggerCellView = null;
        datetimeSyncCellView = null;
        ttlValueCellView = null;
        sendMsgLocationCellView = null;
        rateCellView = null;
        fakeRabCellView = null;
        blePowerCellView = null;
        nodeModeCellView = null;
        safeModeCellView = null;
        dockModeCellView = null;
        orphanCell = null;
        reachableCell = null;
        scanLocation = null;
        avidDeviceRangeCell = null;
        avidGroupRangeCell = null;
        meshMock = null;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup casts to CustomCellView and yields null if the id is missing from the
        // layout. All twenty-one cells are assigned before afterView runs, so afterView can read
        // any of them.
        aboutCellView = ((CustomCellView) hasViews.internalFindViewById(R.id.about_cell));
        tourCellView = ((CustomCellView) hasViews.internalFindViewById(R.id.tour_cell));
        scheduleCheckupCellView = ((CustomCellView) hasViews.internalFindViewById(R.id.location_schedule_repair_cell));
        networkStatusCellView = ((CustomCellView) hasViews.internalFindViewById(R.id.network_status_cell));
        bridgeSettingsCellView = ((CustomCellView) hasViews.internalFindViewById(R.id.bridge_settings_cell));
        debuggerCellView = ((CustomCellView) hasViews.internalFindViewById(R.id.debugger_cell));
        datetimeSyncCellView = ((CustomCellView) hasViews.internalFindViewById(R.id.datetime_sync_cell));
        ttlValueCellView = ((CustomCellView) hasViews.internalFindViewById(R.id.ttl_value_cell));
        sendMsgLocationCellView = ((CustomCellView) hasViews.internalFindViewById(R.id.send_msg_location_cell));
        rateCellView = ((CustomCellView) hasViews.internalFindViewById(R.id.rate_cell));
        fakeRabCellView = ((CustomCellView) hasViews.internalFindViewById(R.id.fake_rab_cell));
        blePowerCellView = ((CustomCellView) hasViews.internalFindViewById(R.id.ble_connection_power_cell));
        nodeModeCellView = ((CustomCellView) hasViews.internalFindViewById(R.id.node_mode_cell));
        safeModeCellView = ((CustomCellView) hasViews.internalFindViewById(R.id.safe_mode_cell));
        dockModeCellView = ((CustomCellView) hasViews.internalFindViewById(R.id.dock_mode_cell));
        orphanCell = ((CustomCellView) hasViews.internalFindViewById(R.id.orphan_cell));
        reachableCell = ((CustomCellView) hasViews.internalFindViewById(R.id.reachable_cell));
        scanLocation = ((CustomCellView) hasViews.internalFindViewById(R.id.scan_location));
        avidDeviceRangeCell = ((CustomCellView) hasViews.internalFindViewById(R.id.avids_range_device_cell));
        avidGroupRangeCell = ((CustomCellView) hasViews.internalFindViewById(R.id.avids_range_group_cell));
        meshMock = ((CustomCellView) hasViews.internalFindViewById(R.id.mesh_mock_cell));
        afterView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The parent's onViewCreated completes before the notifier triggers onViewChanged.
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public void waitAndAddOrphans() {
        // Defers the parent's waitAndAddOrphans by 5000 ms and runs it on the UI thread, whatever
        // thread called it.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                SettingsFragment_.super.waitAndAddOrphans();
            }
        }, 5000L);
    }

    @Override
    public void waitAndShowOrphans() {
        // Same 5000 ms UI-thread delay, applied to the parent's waitAndShowOrphans.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                SettingsFragment_.super.waitAndShowOrphans();
            }
        }, 5000L);
    }

    @Override
    public void waitAndShowReachable() {
        // Waits twice as long as the orphan methods, 10000 ms, before running the parent's
        // waitAndShowReachable on the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                SettingsFragment_.super.waitAndShowReachable();
            }
        }, 10000L);
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, com.alvafen.app.device.SettingsFragment> {


        @Override
        public com.alvafen.app.device.SettingsFragment build() {
            // Sets the builder's collected arguments on the new instance before returning it.
            SettingsFragment_ fragment_ = new SettingsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
