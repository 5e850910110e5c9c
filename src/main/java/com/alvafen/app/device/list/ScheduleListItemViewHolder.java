/*
 * Row view holder for a schedule. It shows the name, the time label, day letters styled by whether
 * each day is set, a circular arc for the time range, and a check box in selection mode. It reads
 * the selection mode and the selected schedules from the adapter, and keeps a per-position checked
 * array that grows on demand. Selection visuals are posted to a Handler.
 */
package com.alvafen.app.device.list;

import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.util.Arrays;

import com.alvafen.R;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.common.list.ViewHolder;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.schedule.Day;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.domain.schedule.Time;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.util.HoloCircularProgressBar;

public class ScheduleListItemViewHolder extends ViewHolder<Schedule>
        implements Subscriber
{
    /**
     * Bound to the looper of the thread that constructs the holder; updateItemSelection posts its
     * work there.
     */
    private final Handler uiThreadHandler;
    protected AviOnSession session;
    protected ScheduleAndScenesHelper scheduleAndScenesHelper;
    private EventManager eventManager;
    private CheckedTextView mCheckedTextView;
    private Schedule mSchedule;
    private View mBgLayout;
    private TextView mNameLabel, mScheduleLabel, mScheduleDays;
    private HoloCircularProgressBar mCircularMiniTime;
    private static final String TAG = ScheduleListItemViewHolder.class.getSimpleName();
    private ScheduleListAdapter adapter;
    /**
     * Sized to the adapter's item count at construction; showItem grows it when a later position
     * goes past the end.
     */
    private boolean[] isChecked;

    public ScheduleListItemViewHolder(View itemView, ScheduleListAdapter adapter)
    {
        super(itemView, adapter);
        // Each holder has its own EventManager and registers itself with it.
        eventManager = new EventManager();
        uiThreadHandler = new Handler();
        this.adapter = adapter;
        eventManager.register(this);

        mBgLayout = itemView.findViewById(R.id.bg_layout);
        mNameLabel = (TextView) itemView.findViewById(R.id.item_name_label);
        mScheduleLabel = (TextView) itemView.findViewById(R.id.item_schedule_label);
        mScheduleDays = (TextView) itemView.findViewById(R.id.item_schedule_day);
        mCircularMiniTime = (HoloCircularProgressBar) itemView.findViewById(R.id.circular_mini_time);
        mCheckedTextView = itemView.findViewById(R.id.item_selected);

        scheduleAndScenesHelper  = ScheduleAndScenesHelper_.getInstance_(itemView.getContext());
        session = AviOnSession_.getInstance_(itemView.getContext());
        isChecked = new boolean[adapter.getItemCount()];
    }

    private String getSelectedDaysString(Schedule schedule)
    {
        // Builds HTML with the seven day letters from Sunday to Saturday. Non-breaking spaces keep
        // the gaps, which ordinary spaces would lose when Html.fromHtml collapses whitespace.
        // Saturday has no trailing gap.
        return getStyledDay("S\u00A0\u00A0", schedule.getDays().contains(Day.SUNDAY), schedule.isOn()) +
                getStyledDay("M\u00A0\u00A0", schedule.getDays().contains(Day.MONDAY), schedule.isOn()) +
                getStyledDay("T\u00A0\u00A0", schedule.getDays().contains(Day.TUESDAY), schedule.isOn()) +
                getStyledDay("W\u00A0\u00A0", schedule.getDays().contains(Day.WEDNESDAY), schedule.isOn()) +
                getStyledDay("T\u00A0\u00A0", schedule.getDays().contains(Day.THURSDAY), schedule.isOn()) +
                getStyledDay("F\u00A0\u00A0", schedule.getDays().contains(Day.FRIDAY), schedule.isOn()) +
                getStyledDay("S", schedule.getDays().contains(Day.SATURDAY), schedule.isOn());
    }

    private String getStyledDay(String day, boolean isSelected, boolean isOn)
    {
        // Days that are set and days that are not get different colors; both are bold.
        if (isSelected) {
           return "<font color=#2A2F38><b>" + day + "</b></font>";
        } else {
            return "<font color=#8593A2><b>" + day + "</b></font>";
        }
    }

    private void toggleSchedule(boolean isOnMode, Schedule schedule) {
        // True only when the wanted state differs from the current one. For example, on-mode with
        // an off schedule toggles once, and on-mode with an on schedule leaves it alone.
        boolean needToToggle = (isOnMode && !schedule.isOn()) || (!isOnMode && schedule.isOn());
        if (needToToggle){
            schedule.toggle();
        }
    }

    public void updateItemSelection()
    {
        // Reads the check state when the posted task runs, not when it is posted.
        uiThreadHandler.post(() -> {
            boolean checked = mCheckedTextView.isChecked();
            mBgLayout.setSelected(checked);
            mNameLabel.setSelected(checked);
            mCircularMiniTime.setSelected(checked);
            // Borders are drawn only on unchecked rows.
            mCircularMiniTime.setHasBorders(!checked);
        });
    }

    @Override
    public Schedule getItem()
    {
        return mSchedule;
    }

    @Override
    public void showItem(Schedule schedule)
    {
        mSchedule = schedule;
        mNameLabel.setText(schedule.getName());
        // Outside selection mode, or when the check box is still checked from the previous
        // binding, the schedule is switched on.
        if (!adapter.isSelectionMode() || mCheckedTextView.isChecked()) {
            mSchedule.on();
        }
        try {
            // Example: if the array length is 3, the position is 5 and the item count is 4, the
            // new length is max(6, 4) = 6; new entries are false.
            if (adapter.getPosition(schedule) >= isChecked.length) {
                isChecked = Arrays.copyOf(isChecked, Math.max(adapter.getPosition(schedule) + 1, adapter.getItemCount()));
            }
            // Derived again from the adapter's selection on each bind, so a recycled row shows the
            // current selection.
            isChecked[adapter.getPosition(schedule)] = adapter.getSelectedSchedules().contains(mSchedule);
            mCheckedTextView.setChecked(isChecked[adapter.getPosition(schedule)]);

            mScheduleLabel.setText(schedule.getTimeLabel(getContentView().getResources(), false));
            mScheduleDays.setText(Html.fromHtml(getSelectedDaysString(schedule)));
            if (schedule.isSunsetSunrise()) {
                // A sunset/sunrise schedule always shows a fixed arc from 6:00 to 18:00.
                mCircularMiniTime.setStartAngle(new Time(6, 0).convertToAngle());
                mCircularMiniTime.setProgress(new Time(6, 0).convertToProgress(new Time(18, 0)));
            } else {
                mCircularMiniTime.setStartAngle(schedule.getEffectiveStartTime().convertToAngle());
                mCircularMiniTime.setProgress(schedule.getEffectiveStartTime().convertToProgress(schedule.getEffectiveEndTime()));
            }
        } catch (Exception e) {
            AviOnLogger.d(TAG, "location not set");
        }

        // In selection mode, the check box is shown and the row visuals follow its state.
        // Otherwise the row is marked as selected.
        if (adapter.isSelectionMode()) {
            mCheckedTextView.setVisibility(View.VISIBLE);
            updateItemSelection();
        } else {
            mBgLayout.setSelected(true);
            mNameLabel.setSelected(true);
            mCircularMiniTime.setSelected(true);
        }
        // In selection mode, the posted updateItemSelection runs later and sets the borders again,
        // from the check state.
        mCircularMiniTime.setHasBorders(!schedule.isOn());
    }

}
