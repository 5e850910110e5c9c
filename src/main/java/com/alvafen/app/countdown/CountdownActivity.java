/*
 * Lets the user pick hours and minutes on two cyclic wheels and an on, off or flash action, then
 * starts or stops a countdown for the item in the view model through countdownService, the BLE
 * service and the changes service. Two local broadcast receivers and the event manager
 * subscription are registered in onResumeFragments and removed in onPause, so ticks and model
 * changes are handled only while the screen is in front. Most paths end in updateCounter, which
 * chooses selector or counter layout from the view model and derives the ring progress and time
 * text from the service's remaining and total millis.
 */
package com.alvafen.app.countdown;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import antistatic.spinnerwheel.WheelVerticalView;
import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.changes.ChangesExecutor;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.ConnectionEvent;
import com.alvafen.bus.UpdateCredentialsEvent;
import com.alvafen.domain.ItemLocator;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.util.FontUtils;
import com.alvafen.util.HoloCircularTimer;
import com.alvafen.util.ViewUtils;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Countdown view responsible for managing the countdown process and to display countdown information to the user.
 */
@EActivity(R.layout.activity_countdown)
public class CountdownActivity extends AuthorizedAviOnActivity implements Subscriber {
	private static String TAG = CountdownActivity.class.getSimpleName();
	// inject view
	@ViewById
	protected Button flash;
	@ViewById
	protected Button off;
	@ViewById(R.id.start_stop)
	protected Button startStop;
	@ViewById
	protected ImageView pause;
	@ViewById
	protected Button on;
	@ViewById
	protected HoloCircularTimer countdown;
	@ViewById
	protected TextView time;
	/**
	 * Wrapped around the unit letters "h", "m" and "s" in updateCounter so Html.fromHtml renders
	 * each letter as a small superscript after its two-digit number.
	 */
	static final String SUP_SMALL_INIT = "<small><sup><small><small>";
	static final String SUP_SMALL_CLOSE = "</small></sup></small></small>";
	@ViewById(R.id.time_seconds)
	protected TextView timeSeconds;
	@ViewById
	protected View buttons;
	@ViewById
	protected WheelVerticalView hour;
	@ViewById(R.id.hour_letter)
	protected TextView hourLetter;
	@ViewById
	protected WheelVerticalView minute;
	@ViewById(R.id.minute_letter)
	protected TextView minuteLetter;
	@ViewById(R.id.timer_counter_layout)
	protected RelativeLayout timerCounterLayout;
	@Bean
	protected CountdownViewModel viewModel;
	@ViewById(R.id.timer_selector_layout)
	protected LinearLayout timerSelectorLayout;
	@Extra("com.alvafen.app.device.details.DEVICE")
	protected ItemLocator itemLocator;
	private EventManager eventManager = new EventManager();
	/**
	 * Recomputed only inside updateCounter's countdownService branch; when the service is null the
	 * last value is passed to the ring again.
	 */
	private float progress = 0f;
	private long remainingSeconds = 0;
	/** Set once the scene layout has widened the on and off buttons. */
	private boolean onOffButtonsWidened = false;

	private BroadcastReceiver countDownBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String identifier = intent.getStringExtra("com.alvafen.app.countdown_extra_name");
			// Ticks for other countdowns are ignored by comparing the identifier extra with the
			// view model's identifier; a missing identifier is also ignored.
			if (identifier != null && identifier.equals(viewModel.getIdentifier())) {
				onTickReceived(intent);
			}
		}
	};
	
	 private BroadcastReceiver changesBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				Bundle extras = intent.getExtras();
				// The entity id is only logged; the counter is refreshed for any model update,
				// whichever entity changed.
				long entityId = extras.getLong(ChangesExecutor.CHANGE_ACTION_ENTITY_ID, 0);
				
				AviOnLogger.d(TAG, "changesBroadcastReceiver call: " + entityId);
				AviOnLogger.d(TAG, "updateCountdown call from CountdownActivity");
				updateCounter();
			}
		};

	/** Checks countdown permissions. */
	private void checkPermissions() {
		// Called on resume, on refreshView and on connection and credential events, so the start
		// and stop button follows the current permission.
		boolean available = permissionsManager.isCountdownAvailable(viewModel.getItem());
		// disable/enable count down settings
		ViewUtils.enableDisableView(startStop, available);
	}

	/**
	 * Retrieves selected action.
	 * 
	 * @return the {@link BluetoothLeService.CountdownAction} selected.
	 */
	private BluetoothLeService.CountdownAction getAction() {
		// Starts as OFF; flash is checked last, so if both on and flash were selected, flash wins.
		// The result passes through viewModel.setCountdownAction before being returned.
		BluetoothLeService.CountdownAction action = BluetoothLeService.CountdownAction.OFF;
		if (on.isSelected()) {
			action = BluetoothLeService.CountdownAction.ON;
		}
		if (flash.isSelected()) {
			action = BluetoothLeService.CountdownAction.FLASH;
		}
		return viewModel.setCountdownAction(action);
	}

	/** Initial state of countdown activity. */
	private void initialState() {
		// Hides the counter and shows the start label with OFF selected; updateCounter, run after
		// this in refreshView, shows the counter again if a countdown is active.
		timerCounterLayout.setVisibility(View.GONE);
		off.setSelected(true);
		on.setSelected(false);
		flash.setSelected(false);
		startStop.setEnabled(true);
		startStop.setSelected(true);
		startStop.setText(R.string.start);
	}

	@AfterInject
	protected void afterInject() {
		// Runs before views are bound, so the view model already holds the item when afterViews
		// calls refreshView.
		viewModel.initialize(itemLocator);
	}

	@AfterViews
	void afterViews() {
		refreshView();
	}

	/** Flash button listener. */
	@Click
	void flash() {
		// Selection is locked while a countdown runs, so the buttons keep showing the running
		// action set by updateCounter.
		if (!viewModel.isActiveCountdown()) {
			on.setSelected(false);
			off.setSelected(false);
			flash.setSelected(true);
		}
	}

	@Background
	protected void initService() {
		// Annotated @Background, so the service start runs off the UI thread.
		startService(new Intent(this, CountdownService_.class));
	}

	/** Off Button listener. */
	@Click
	void off() {
		if (!viewModel.isActiveCountdown()) {
			on.setSelected(false);
			off.setSelected(true);
			flash.setSelected(false);
		}
	}

	/** On Button listener. */
	@Click
	void on() {
		if (!viewModel.isActiveCountdown()) {
			on.setSelected(true);
			off.setSelected(false);
			flash.setSelected(false);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setActionBarTitle(getString(R.string.title_countdown));
		initService();
	}

	@Override
	public void onEvent(ConnectionEvent event) {
		AviOnLogger.i(TAG, "ConnectionEvent received, state: " + event.isConnected());
        // A connection change can change permission, so the start and stop button state is
        // re-evaluated.
        checkPermissions();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Each unregistration here matches a registration in onResumeFragments.
		eventManager.unregister(this);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(countDownBroadcast);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(changesBroadcastReceiver);
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		eventManager.register(this);
		LocalBroadcastManager.getInstance(this).registerReceiver(countDownBroadcast, new IntentFilter("com.alvafen.app.countdown_br"));
		LocalBroadcastManager.getInstance(this).registerReceiver(changesBroadcastReceiver,
				new IntentFilter(ChangesExecutor.MODEL_UPDATED));
		// refreshView dereferences the bound views, so it runs here only once they exist;
		// afterViews covers the first display.
		if (time != null) {	
			refreshView();
		}
		checkPermissions();
	}
	
	@Override
    protected void onStop() {
        super.onStop();
        viewModel.notifyUpdateModel();
    }

	/**
	 * Called on regular interval to display countdown information to the user.
	 * 
	 * @param intent
	 *            containing soon to expire digital countdown.
	 */
	@UiThread
	void onTickReceived(Intent intent) {
		// A missing millis extra defaults to 0 and is handled like a finished countdown: the model
		// is cleared and the controls reset before the counter is redrawn.
		long millisUntilFinished = intent.getLongExtra("com.alvafen.app.countdown_extra_millis", 0L);
		if (millisUntilFinished == 0) {
			viewModel.updateCountdown(0, 0, false);
			initialState();
		}
		updateCounter();
	}

	/** Refreshes current countdown selector. */
	@UiThread
	protected void refreshView() {
		Typeface typeface = FontUtils.getTypeface(FontUtils.Fonts.LIGHT);
		// Hours run 0 to 23, minutes 0 to 59, both shown as two digits such as "07".
		AbstractWheelTextAdapter wheelAdapter = new NumericWheelAdapter(this, 0, 23, "%02d");
		wheelAdapter.setItemResource(R.layout.wheel_item);
		wheelAdapter.setTextTypeface(typeface);
		wheelAdapter.setItemTextResource(R.id.wheel_item_text);
		hour.setViewAdapter(wheelAdapter);
		hour.setCyclic(true);

		wheelAdapter = new NumericWheelAdapter(this, 0, 59, "%02d");
		wheelAdapter.setItemResource(R.layout.wheel_item);
		wheelAdapter.setTextTypeface(typeface);
		wheelAdapter.setItemTextResource(R.id.wheel_item_text);
		minute.setViewAdapter(wheelAdapter);
		minute.setCyclic(true);
		// Index 1 of a wheel starting at 0 is minute 01, so the default pick is one minute, which
		// startStop accepts.
		minute.setCurrentItem(1);
		FontUtils.applyFont(hourLetter, FontUtils.Fonts.LIGHT);
		FontUtils.applyFont(minuteLetter, FontUtils.Fonts.LIGHT);
		FontUtils.applyFont(time, FontUtils.Fonts.LIGHT);
		FontUtils.applyFont(timeSeconds, FontUtils.Fonts.LIGHT);
		FontUtils.applyFont(startStop, FontUtils.Fonts.LIGHT);
		
		// Scenes have no flash action, so only on and off remain.
		if(viewModel.isScene()){
	        // hide flash button
	        flash.setVisibility(View.GONE);

	        // change background of on and off buttons
	        on.setBackgroundResource(R.drawable.bg_selector_on_off_right);

	        // increase width of on and off buttons
	        if (!onOffButtonsWidened) {
	        // Guarded by the flag because refreshView runs on every resume; without it the width
	        // would grow by 1.25 each time. With a width of 201 the compound assignment truncates
	        // 251.25 to 251. The same params object is set on both buttons.
	        ViewGroup.LayoutParams onOffButtonsLayoutParams = on.getLayoutParams();
	        onOffButtonsLayoutParams.width *= 1.25;
	        on.setLayoutParams(onOffButtonsLayoutParams);
	        off.setLayoutParams(onOffButtonsLayoutParams);
	        onOffButtonsWidened = true;
	        }
	    } 
		
		initialState();
		updateCounter();
		checkPermissions();
	}

	/**
	 * Start/Stop button listener, starts or stop the countdown.
	 */
	@Click(R.id.start_stop)
	public void startStop() {
		// The branch follows the service's timer state for the item, not the view model's flag.
		if (!countdownService.isTimerActive(viewModel.getItem())) { 
			// Total seconds from the wheels, e.g. 2 hours and 30 minutes give 7200 + 1800 = 9000.
			long hourSeconds = 3600 * hour.getCurrentItem();
			long minuteSeconds = 60 * minute.getCurrentItem();
			long seconds = hourSeconds + minuteSeconds;
			// A zero duration, 00h 00m, is rejected with a toast and nothing is started.
			if (seconds != 0) {
				countdownService.startNewCountdown(viewModel.getItem(), seconds);
				viewModel.updateCountdown(seconds, seconds, true);
				// The device receives the raw wheel values, and getAction stores the chosen action
				// in the view model as a side effect.
				getBLEService().countdown(viewModel.getAviId(), hour.getCurrentItem(), minute.getCurrentItem(),
						getAction());
				session.save();
				getChangesService().countdownCreate(viewModel.getItem());
			} else {
				Toast.makeText(this, R.string.invalid_time, Toast.LENGTH_SHORT).show();
			}
		} else {
			// The stop path clears the model, stops the local timer, redraws and resets the UI,
			// then resets the device countdown and records a countdown deletion.
			startStop.setText(R.string.start);
			viewModel.updateCountdown(0, 0, false);
			countdownService.stopTimer(viewModel.getItem());
			updateCounter();
			initialState();
			getBLEService().resetCountdown(viewModel.getAviId());
			getChangesService().countdownDelete(viewModel.getItem());
		}
	}
	
	@UiThread
	void updateCounter() {
		// Layout visibility and the highlighted action come from the view model, the numbers below
		// from the service.
		if (viewModel.isActiveCountdown()) {
			countdown.setProgressBackgroundColor(getResources().getColor(R.color.main));
			timerSelectorLayout.setVisibility(View.GONE);
			timerCounterLayout.setVisibility(View.VISIBLE);
			// set on off selected button
			switch (viewModel.getCountdownAction()) {
			case ON:
				off.setSelected(false);
				on.setSelected(true);
				flash.setSelected(false);
				break;
			case OFF:
				off.setSelected(true);
				on.setSelected(false);
				flash.setSelected(false);
				break;
			case FLASH:
				off.setSelected(false);
				on.setSelected(false);
				flash.setSelected(true);
				break;
			}
		} else {
			countdown.setProgressBackgroundColor(getResources().getColor(R.color.white));
			timerSelectorLayout.setVisibility(View.VISIBLE);
			timerCounterLayout.setVisibility(View.GONE);
		}
	
		// update countdown progress
		if (countdownService != null) {
			long currentMillis = countdownService.getRemainingMillis(viewModel.getItem());
			long totalMillis = countdownService.getTotalMillis(viewModel.getItem());
	
			// A value of -1 leaves the start and stop label unchanged.
			if (currentMillis != -1) {
				
				if( countdownService.isTimerActive(viewModel.getItem())){
					startStop.setText(R.string.stop);
				}else{
					startStop.setText(R.string.start);
				}
			}
	
			if (viewModel.isActiveCountdown()) {
				Float currentFloat, totalFloat;
				currentFloat = new Float(currentMillis);
				totalFloat = new Float(totalMillis);
				// Fraction elapsed, e.g. 900000 ms left of 3600000 ms gives 1 - 0.25 = 0.75.
				progress = 1 - (currentFloat / totalFloat);
				// update progress
				remainingSeconds = currentMillis / 1000L;
				// From one hour up, hours and minutes go in the main text and seconds in their own
				// view, unpadded: 3725 s shows "01h02m" and "5". Below an hour, 125 s shows
				// "02m05s" and the seconds view is hidden.
				if (remainingSeconds >= 3600) {
					time.setText(Html.fromHtml(String.format("%02d", (int) remainingSeconds / 3600) + SUP_SMALL_INIT + "h"
							+ SUP_SMALL_CLOSE + String.format("%02d", (remainingSeconds / 60) % 60) + SUP_SMALL_INIT + "m"
							+ SUP_SMALL_CLOSE));
					timeSeconds.setText(String.valueOf(remainingSeconds % 60));
					timeSeconds.setVisibility(View.VISIBLE);
				} else {
					time.setText(Html.fromHtml(String.format("%02d", (remainingSeconds / 60) % 60) + SUP_SMALL_INIT + "m"
							+ SUP_SMALL_CLOSE + String.format("%02d", remainingSeconds % 60) + SUP_SMALL_INIT + "s" + SUP_SMALL_CLOSE));
					timeSeconds.setText("");
					timeSeconds.setVisibility(View.GONE);
				}
			} else { // countdown not set
				// No active countdown resets the ring to empty and the text to "00:00".
				progress = 0;
				time.setText("00:00");
				timeSeconds.setText("");
				timeSeconds.setVisibility(View.GONE);
			}
		}
		// Runs even when countdownService is null, re-applying the previous progress value.
		countdown.setProgress(progress);
		Log.i("CountdownActivity", "Progress: " + progress);
	}

	public void onEvent(UpdateCredentialsEvent event) {
		// Changed credentials may change permission, so the start and stop button is re-evaluated.
		AviOnLogger.i(TAG, "UpdateCredentialsEvent received, updating permissions...");
		checkPermissions();

	}
}
