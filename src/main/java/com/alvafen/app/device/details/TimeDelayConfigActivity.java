/*
 * Shows hour, minute and second wheels for a TIME_DELAY_1 or TIME_DELAY_2 value and posts a
 * TimeDelayConfiguredEvent when saved. Intent extras give the starting time, title and display
 * mode, and afterViews builds the wheels through refreshClock. Each wheel's scroll listener clamps
 * the value into range and turns on edit mode through saveCancelHelper, which canSave then checks.
 * When hasDuskToDawn is set, onResume shows a dusk-to-dawn or custom option, and
 * onTimeTypeSelected switches between them, greying out the wheels for dusk-to-dawn.
 * onSaveSelected rejects out-of-range times with a toast; otherwise it posts the wheel values and
 * closes.
 */
package com.alvafen.app.device.details;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import antistatic.spinnerwheel.WheelVerticalView;
import antistatic.spinnerwheel.OnScrollChangedListener;
import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.common.SaveCancelHelper;
import com.alvafen.bus.TimeDelayConfiguredEvent;
import com.alvafen.domain.ItemLocator;
import com.alvafen.util.FontUtils;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

/**
 * Activity that shows controls to update time delay states for TIME_DELAY_1
 * and TIME_DELAY_2 device configuration.
 *
 * @see TimeDelayConfiguredEvent
 */
@EActivity(R.layout.activity_time_delay)
public class TimeDelayConfigActivity extends AuthorizedAviOnActivity
        implements SaveCancelHelper.SaveCancelInterface
{
    /**
     * Upper bound of the minute wheel when useHourMinSecFormat is false and the hour wheel is
     * hidden, giving values 00 to 99.
     */
    private static final int MAX_MOTION_DURATION_MINUTES = 99;
    /**
     * Together with the next constant, this caps the value at 1:39:59: on hour 1, minutes above 39
     * are clamped while scrolling and rejected on save.
     */
    private static final int MAX_TIME_DELAY_HOUR = 1;
    private static final int MAX_TIME_DELAY_MINUTES_ON_MAX_HOUR = 39;
    /**
     * Value the second wheel jumps to when a TIME_DELAY_1 value would otherwise be 0:00:00.
     */
    private static final int MIN_TIME_DELAY_1_SECONDS = 1;
    private static final int MAX_MINUTES = 59;
    private static final int MAX_SECONDS = 59;

    public static String TAG = TimeDelayConfigActivity.class.getSimpleName();

    @ViewById(R.id.delay_time_name)
    protected TextView titleTv;

    @Bean
    protected SaveCancelHelper saveCancelHelper;

    @ViewById(R.id.dusk_to_dawn)
    protected LinearLayout duskToDawnControl;

    @ViewById(R.id.dusk_to_dawn_indicator)
    protected ImageView duskToDawnIndicator;

    @ViewById(R.id.custom_timer)
    protected LinearLayout customControl;

    @ViewById(R.id.custom_indicator)
    protected ImageView customTimerIndicator;

    @ViewById(R.id.container)
    protected LinearLayout timeContainer;

    @ViewById(R.id.hour)
    protected WheelVerticalView hourWheel;
    private NumericWheelAdapter hourAdapter;
    private OnScrollChangedListener hourScrollListener;

    @ViewById(R.id.hour_indicator)
    protected TextView hourIndicatorTv;

    @ViewById(R.id.minute)
    protected WheelVerticalView minuteWheel;
    private NumericWheelAdapter minuteAdapter;
    private OnScrollChangedListener minuteScrollListener;

    @ViewById(R.id.second)
    protected WheelVerticalView secondWheel;
    private NumericWheelAdapter secondAdapter;
    private OnScrollChangedListener secondScrollListener;

    @Extra
    protected ItemLocator locator;

    /**
     * Starting wheel positions passed to refreshClock. Every adapter starts at 0, so a wheel index
     * equals the value it shows.
     */
    @Extra
    public int hourSelected = 0;

    @Extra
    public int minuteSelected = 0;

    @Extra
    public int secondSelected = 0;

    /**
     * True means dusk-to-dawn. onResume derives the starting option from it, and
     * onTimeTypeSelected flips it.
     */
    @Extra
    public boolean fullNightSelected = true;

    @Extra
    public ConfigType configType = ConfigType.TIME_DELAY_1;

    @Extra
    public String title = "";

    /**
     * When false, the hour wheel is hidden, minutes widen to 0..99, and the range checks in
     * checkZeroTD1 and onSaveSelected are skipped.
     */
    @Extra
    public boolean useHourMinSecFormat = true;

    /**
     * When true, back and home save instead of simply closing, and setEditingMode never turns edit
     * mode on.
     */
    @Extra
    public boolean isSavingDelayed = false;

    /**
     * The dusk-to-dawn and custom options are shown only when this is true.
     */
    @Extra
    protected boolean hasDuskToDawn = false;

    /**
     * Check for minimum time delay 1 range
     */
    private void checkZeroTD1()
    {
        // For example, TIME_DELAY_1 scrolled to 0:00:00 moves the second wheel to 1, giving
        // 0:00:01; TIME_DELAY_2 may stay at zero.
        if (useHourMinSecFormat && ConfigType.TIME_DELAY_1.equals(configType) && checkMinTD1Range())
        {
            secondWheel.setCurrentItem(MIN_TIME_DELAY_1_SECONDS);
        }
    }

    /**
     * Enable/Disable view and children views.
     *
     * @param enable {@code true} to enable, {@code false} to disable.
     * @param view {@link View}
     */
    private void enableControls(boolean enable, ViewGroup view)
    {
        // Recurses into nested groups, so every descendant of the container gets the same enabled
        // state, not only its direct children.
        for (int i = 0; i < view.getChildCount(); i++)
        {
            View child = view.getChildAt(i);
            child.setEnabled(enable);
            if (child instanceof ViewGroup)
            {
                enableControls(enable, (ViewGroup) child);
            }
        }
    }

    /**
     * Enable/Disable time picker.
     *
     * @param enable {@code true} to enable, {@code false} to disable.
     */
    private void enableTimePicker(boolean enable)
    {
        timeContainer.setBackgroundResource(enable ? R.color.white : R.color.grey_53_opacity);
        enableControls(enable, timeContainer);
    }

    private void setEditingMode(boolean isInEditingMode)
    {
        // Only ever turns edit mode on: a false argument, an active edit mode or a delayed save
        // leaves it unchanged.
        if (!saveCancelHelper.isInEditMode() && !isSavingDelayed && isInEditingMode)
        {
            saveCancelHelper.enableEditMode();
        }
    }

    /**
     * Setup hour wheel properties
     *
     * @param enabled    {@link boolean} if true is enabled.
     */
    private void setHourWheel(boolean enabled)
    {
        Typeface wheelTypefacde = FontUtils.getTypeface(FontUtils.Fonts.LIGHT);

        // The 0 to 1 hour range matches the 1:39:59 maximum.
        hourAdapter = new NumericWheelAdapter(this, 0, 1, "%02d");
        hourAdapter.setOnScrollListener(hourScrollListener);
        hourAdapter.setItemResource(R.layout.scene_wheel_item);

        if(enabled)
        {
            hourWheel.setEnabled(true);
            hourAdapter.setItemResource(R.layout.scene_wheel_item);
        }
        else
        {
            hourWheel.setEnabled(false);
            hourAdapter.setItemResource(R.layout.scene_wheel_item_disabled);
        }

        hourAdapter.setTextTypeface(wheelTypefacde);
        hourAdapter.setItemTextResource(R.id.wheel_item_text);
        hourAdapter.setTextColor(getResources().getColor(R.color.black));
    }

    /**
     * Setup minute or second wheel properties
     *
     * @param enabled {@link boolean} if true is enabled.
     * @param wheel   {@link WheelVerticalView}
     * @return {@link NumericWheelAdapter}
     */
    private NumericWheelAdapter setMinuteSecondWheel(boolean enabled, WheelVerticalView wheel, boolean isMinute)
    {
        Typeface wheelTypefacde = FontUtils.getTypeface(FontUtils.Fonts.LIGHT);
        // For example, the minute wheel with hours hidden shows 00 to 99, while seconds, and
        // minutes when hours are shown, use 00 to 59.
        int maxValue = (isMinute && !useHourMinSecFormat) ? MAX_MOTION_DURATION_MINUTES : MAX_MINUTES;
        NumericWheelAdapter adapter = new NumericWheelAdapter(this, 0, maxValue, "%02d");
        if(enabled)
        {
            wheel.setEnabled(true);
            adapter.setItemResource(R.layout.scene_wheel_item);
        }
        else
        {
            wheel.setEnabled(false);
            adapter.setItemResource(R.layout.scene_wheel_item_disabled);
        }

        adapter.setTextTypeface(wheelTypefacde);
        adapter.setItemTextResource(R.id.wheel_item_text);
        adapter.setTextColor(getResources().getColor(R.color.black));
        return adapter;
    }

    @AfterInject
    protected void afterInject()
    {
        saveCancelHelper.init(this, this, getString(R.string.save));
    }

    @AfterViews
    protected void afterViews()
    {
        setActionBarTitle(title);

        if (!useHourMinSecFormat)
        {
            hourWheel.setVisibility(View.GONE);
            hourIndicatorTv.setVisibility(View.GONE);
        }

        titleTv.setText(title);
        refreshClock(hourSelected, minuteSelected, secondSelected);
    }

    /**
     * Close this screen.
     */
    protected void backToHome()
    {
        unpublishProgress();
        finish();
    }

    @Override
    protected boolean canSave()
    {
        // Saving is allowed only while edit mode is on. onStart turns it off, and a wheel scroll
        // or the switch to dusk-to-dawn turns it back on.
        return saveCancelHelper.isInEditMode();
    }

    /**
     * Check if setup on max time ranges
     * @return {@code true} if are max time ranges, {@code false} otherwise
     */
    public boolean checkMaxTDRanges()
    {
        // Configuration types other than these two never fail the maximum check.
        if(!ConfigType.TIME_DELAY_1.equals(configType) && !ConfigType.TIME_DELAY_2.equals(configType))
        {
            return false;
        }

        //Max time value is 1:39:59
        return hourWheel.getCurrentItem() == MAX_TIME_DELAY_HOUR &&
                minuteWheel.getCurrentItem() > MAX_TIME_DELAY_MINUTES_ON_MAX_HOUR;

    }

    /**
     * Check if setup on min time delay 1 ranges
     * @return {@code true} if are min time delay 1 ranges, {@code false} otherwise
     */
    public boolean checkMinTD1Range()
    {
        return ConfigType.TIME_DELAY_1.equals(configType)
                && hourWheel.getCurrentItem() == 0
                && minuteWheel.getCurrentItem() == 0
                && secondWheel.getCurrentItem() == 0;
    }

    @Override
    public void onBackPressed()
    {
        if(isSavingDelayed)
        {
            // With a delayed save, leaving goes through onSaveSelected, which keeps the screen
            // open with a toast when the range is invalid.
            onSaveSelected();
        }
        else
        {
            backToHome();
        }
    }

    @Override
    public void onCancelSelected()
    {
        backToHome();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_save:
                onSaveSelected();
                return true;
            case android.R.id.home:
                if (isSavingDelayed)
                {
                    onSaveSelected();
                }
                else
                {
                    backToHome();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if(hasDuskToDawn)
        {
            //show dusk to dawn option; the indicator is set inverted because onTimeTypeSelected toggles it.
            duskToDawnControl.setVisibility(View.VISIBLE);
            customControl.setVisibility(View.VISIBLE);
            // For example, fullNightSelected true hides the indicator, so the toggle takes its
            // else branch: it shows dusk-to-dawn, greys the wheels and keeps the flag true. False
            // takes the custom branch and enables the wheels. Because this runs after onStart
            // turned edit mode off, the dusk-to-dawn case turns it back on unless isSavingDelayed
            // is set.
            duskToDawnIndicator.setVisibility(!fullNightSelected ? View.VISIBLE : View.GONE);
            onTimeTypeSelected(null);
        }
        else
        {
            duskToDawnControl.setVisibility(View.GONE);
            customControl.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveSelected()
    {
        // For example, 1:40:00 fails checkMaxTDRanges, and TIME_DELAY_1 at 0:00:00 fails
        // checkMinTD1Range; both show a toast and post nothing.
        if(useHourMinSecFormat && (checkMaxTDRanges() || checkMinTD1Range()))
        {
            Toast.makeText(this, "Not valid range.", Toast.LENGTH_SHORT).show();
            return;
        }
        // Sends the wheel indices as hours, minutes and seconds, since each index equals its
        // value, along with the current dusk-to-dawn flag.
        eventManager.post(new TimeDelayConfiguredEvent(configType,
                hourWheel.getCurrentItem(),
                minuteWheel.getCurrentItem(),
                secondWheel.getCurrentItem(),
                fullNightSelected,
                false));
        backToHome();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Each start leaves edit mode off, so saving stays unavailable until the user changes
        // something or onResume's toggle turns it on.
        saveCancelHelper.disableEditMode();
    }

    @UiThread
    public void onTimeTypeSelected(View view)
    {
        //if dusk to dawn option is selected, switch to custom time setup
        if(duskToDawnIndicator.getVisibility() == View.VISIBLE)
        {
            setEditingMode(false);
            duskToDawnIndicator.setVisibility(View.GONE);
            customTimerIndicator.setVisibility(View.VISIBLE);
            timeContainer.setBackgroundResource(R.color.white);
            enableTimePicker(true);
            fullNightSelected = false;
        }
        else //if custom time is selected, switch to dusk to dawn
        {
            setEditingMode(true);
            duskToDawnIndicator.setVisibility(View.VISIBLE);
            customTimerIndicator.setVisibility(View.GONE);
            enableTimePicker(false);
            fullNightSelected = true;
        }
    }

    /**
     * Set up the wheels with the given time
       */
    @UiThread
    protected void refreshClock(int hours, int minutes, int seconds)
    {
        setHourWheel(true);
        // On hour 1, minutes above 39 drop to 39, so 0:50 scrolled to 1:50 becomes 1:39. The zero
        // check and edit mode follow.
        hourScrollListener = () ->
        {
            if(checkMaxTDRanges())
            {
                minuteWheel.setCurrentItem(MAX_TIME_DELAY_MINUTES_ON_MAX_HOUR);
            }
            checkZeroTD1();
            setEditingMode(true);
        };
        // Replaces the listener attached in setHourWheel with this lambda.
        hourAdapter.setOnScrollListener(hourScrollListener);
        hourWheel.setViewAdapter(hourAdapter);
        // Cyclic wheels wrap around: scrolling past hour 1 returns to 0, and past 59 returns to
        // 00.
        hourWheel.setCyclic(true);
        hourWheel.setCurrentItem(hours);


        minuteAdapter = setMinuteSecondWheel(true, minuteWheel, true);
        minuteScrollListener = () ->
        {
            if(checkMaxTDRanges())
            {
                minuteWheel.setCurrentItem(MAX_TIME_DELAY_MINUTES_ON_MAX_HOUR);
            }

            checkZeroTD1();
            setEditingMode(true);
        };
        minuteAdapter.setOnScrollListener(minuteScrollListener);
        minuteWheel.setViewAdapter(minuteAdapter);
        minuteWheel.setCyclic(true);
        minuteWheel.setCurrentItem(minutes);

        secondAdapter = setMinuteSecondWheel(true, secondWheel, false);
        secondScrollListener = () ->
        {
            checkZeroTD1();
            setEditingMode(true);
        };
        secondAdapter.setOnScrollListener(secondScrollListener);
        secondWheel.setViewAdapter(secondAdapter);
        secondWheel.setCyclic(true);
        secondWheel.setCurrentItem(seconds);
    }

    /**
     * List of available time delay configurations.
     */
    public enum ConfigType
    {
        /**
         * Only TIME_DELAY_1 has the 0:00:00 minimum check, and both types share the 1:39:59
         * maximum.
         */
        TIME_DELAY_1,
        TIME_DELAY_2
    }
}
