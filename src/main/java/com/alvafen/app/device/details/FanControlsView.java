/*
 * A compound control with two mutually exclusive mode buttons and a fan speed seek bar. It reports
 * user actions to an optional listener. The view fields start out null: a subclass binds them by
 * id and then calls initListeners, so no method that touches a child view may run before that
 * binding. Whether the dim layout and seek bar are marked selected follows whether the speed is
 * above zero. The public setters change the controls without calling the listener.
 */
package com.alvafen.app.device.details;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.alvafen.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.layout_fan_controls)
public class FanControlsView extends LinearLayout
{
    /**
     * Callback contract for user actions; onFanSpeedChanged receives the seek bar progress value
     * unchanged.
     */
    interface FanControlsChangedListener
    {
        void onModeDownSelected();
        void onModeUpSelected();
        void onFanSpeedChanged(int fanspeed);
    }

    @ViewById(R.id.fan_mode_toggle)
    protected LinearLayout fanModeToggleLayout;

    @ViewById(R.id.mode_down)
    protected Button modeDownButton;

    @ViewById(R.id.mode_up)
    protected Button modeUpButton;

    @ViewById(R.id.fan_dim_layout)
    protected LinearLayout fanDimLayout;

    @ViewById(R.id.fan_off_image)
    protected ImageView fanOffImage;

    @ViewById(R.id.fan_on_image)
    protected ImageView fanOnImage;

    @ViewById(R.id.fan_item_dim)
    protected SeekBar fanSpeedSeekbar;

    /**
     * May be null, so every notification checks it first.
     */
    protected FanControlsChangedListener fanControlsChangedListener;

    public FanControlsView(Context context) {super(context);}
    public FanControlsView(Context context, AttributeSet attrs) {super(context, attrs);}

    /**
     * Reads the current seek bar progress; the seek bar must already be bound.
     */
    public int getFanSpeed()
    {
        return fanSpeedSeekbar.getProgress();
    }

    /**
     * Marks both the dim layout and the seek bar selected only when speed is above zero, so
     * progress 0 clears the selected state and progress 3 sets it.
     */
    private void initSeekbar() {
        fanDimLayout.setSelected(getFanSpeed() > 0);
        fanSpeedSeekbar.setSelected(getFanSpeed() > 0);
    }

    /**
     * Runs once the child views are bound, because each listener below dereferences those fields.
     */
    @AfterViews
    protected void initListeners()
    {
        modeDownButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Selection changes before the listener call, so the buttons switch even when no
                // listener is set.
                modeDownButton.setSelected(true);
                modeUpButton.setSelected(false);

                if(fanControlsChangedListener != null)
                {
                    fanControlsChangedListener.onModeDownSelected();
                }
            }
        });

        modeUpButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                modeDownButton.setSelected(false);
                modeUpButton.setSelected(true);

                if(fanControlsChangedListener != null)
                {
                    fanControlsChangedListener.onModeUpSelected();
                }
            }
        });

        fanSpeedSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user are forwarded; setProgress from setFanSpeed reports
                // fromUser as false, so a speed pushed in from code is not echoed back to the
                // listener.
                if (fromUser) {
                    if (fanControlsChangedListener != null) {
                        fanControlsChangedListener.onFanSpeedChanged(progress);
                    }
                    // Selected state is refreshed after each user change, so dragging to 0 clears
                    // the highlight.
                    initSeekbar();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * Passes the enabled state down to each child control, so a disabled view stops taking clicks
     * and drags.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        fanOffImage.setEnabled(enabled);
        fanOnImage.setEnabled(enabled);
        fanDimLayout.setEnabled(enabled);
        fanSpeedSeekbar.setEnabled(enabled);

        fanModeToggleLayout.setEnabled(enabled);
        modeDownButton.setEnabled(enabled);
        modeUpButton.setEnabled(enabled);
    }

    public void setFanControlsChangedListener(FanControlsChangedListener fanControlsChangedListener)
    {
        this.fanControlsChangedListener = fanControlsChangedListener;
    }

    /**
     * Updates the buttons only; the listener is not called.
     */
    public void setFanModeDown()
    {
        modeDownButton.setSelected(true);
        modeUpButton.setSelected(false);
    }

    public void setFanModeUp()
    {
        modeDownButton.setSelected(false);
        modeUpButton.setSelected(true);
    }

    /**
     * SeekBar clamps the value to its range; because onProgressChanged ignores non-user changes,
     * initSeekbar is called here directly to refresh the selected state.
     */
    public void setFanSpeed(int speed)
    {
        fanSpeedSeekbar.setProgress(speed);
        initSeekbar();
    }

    /**
     * Also selects the dim layout, but a later initSeekbar call resets the dim layout from the
     * speed.
     */
    @Override
    public void setSelected(boolean selected)
    {
        super.setSelected(selected);
        fanDimLayout.setSelected(selected);
    }
}
