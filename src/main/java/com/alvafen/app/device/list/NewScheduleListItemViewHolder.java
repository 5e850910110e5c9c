/*
 * Binds one schedule row on screen. It shows the name, the time label, an applied or not-applied
 * status and a seven-letter weekday strip rendered from HTML. It also wires the apply, edit and
 * delete swipe-menu areas, each of which posts an OnScheduleMenuOptionSelectedEvent and then
 * closes the row through the adapter's binder helper, keyed by the schedule's AviId. The session,
 * permission and helper singletons are fetched from the view's context in the constructor. getItem
 * returns null until showItem has run.
 */
package com.alvafen.app.device.list;

import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;

import com.alvafen.R;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.common.list.SwipeRevealLayout;
import com.alvafen.app.common.list.ViewHolder;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.bus.OnScheduleMenuOptionSelectedEvent;
import com.alvafen.domain.schedule.Day;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.event.EventManager;

public class NewScheduleListItemViewHolder
    extends ViewHolder<Schedule>
{
    private static final String TAG = NewScheduleListItemViewHolder.class.getSimpleName();

    private Schedule mSchedule;

    private View mBgLayout;
    private RelativeLayout applyContainer;
    private RelativeLayout editContainer;
    private RelativeLayout deleteContainer;
    private TextView mNameLabel;
    private TextView mScheduleLabel;
    private TextView mScheduleDays;
    private TextView applied;
    private SwipeRevealLayout swipeRevealLayout;
    private NewScheduleListAdapter adapter;
    /**
     * Holds one flag per adapter position, not just for this row. It is sized when the holder is
     * created and grown in showItem when a larger position appears.
     */
    private boolean[] isApplied;
    protected AviOnSession session;
    protected PermissionsManager permissionsManager;
    protected ScheduleAndScenesHelper scheduleAndScenesHelper;
    private EventManager eventManager = new EventManager();

    /**
     * A Handler built with no Looper argument posts to the looper of the thread that creates the
     * holder.
     */
    private final Handler uiThreadHandler = new Handler();

    public NewScheduleListItemViewHolder(View view, NewScheduleListAdapter adapter)
    {
        super(view, adapter);
        this.adapter = adapter;

        this.mBgLayout = view.findViewById(R.id.bg_layout);
        this.mNameLabel = (TextView) view.findViewById(R.id.item_name_label);
        this.mScheduleLabel = (TextView) view.findViewById(R.id.item_schedule_label);
        this.mScheduleDays = (TextView) view.findViewById(R.id.item_schedule_day);
        this.applied = (TextView) view.findViewById(R.id.applied);
        this.swipeRevealLayout = (SwipeRevealLayout) view.findViewById(R.id.list_layout);
        this.applyContainer = (RelativeLayout) view.findViewById(R.id.apply_layout);
        this.editContainer = (RelativeLayout) view.findViewById(R.id.edit_layout);
        this.deleteContainer = (RelativeLayout) view.findViewById(R.id.delete_layout);
        // This is only a snapshot of the item count at creation time; showItem grows the array if
        // the list has since become longer.
        this.isApplied = new boolean[adapter.getItemCount()];
        this.scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(view.getContext());
        this.session = AviOnSession_.getInstance_(view.getContext());
        this.permissionsManager = PermissionsManager_.getInstance_(view.getContext());
    }

    private String getSelectedDaysString(Schedule schedule)
    {
        // Builds Sunday to Saturday in order, putting two non-breaking spaces after each letter
        // except the last; Html.fromHtml would collapse ordinary spaces. For example, a
        // Monday-only schedule renders M in the included color and the other six letters in the
        // excluded color.
        return getStyledDay("S\u00a0\u00a0", schedule.getDays()
                                           .contains(Day.SUNDAY), schedule.isOn()) +
               getStyledDay("M\u00a0\u00a0", schedule.getDays()
                                           .contains(Day.MONDAY), schedule.isOn()) +
               getStyledDay("T\u00a0\u00a0", schedule.getDays()
                                           .contains(Day.TUESDAY), schedule.isOn()) +
               getStyledDay("W\u00a0\u00a0", schedule.getDays()
                                           .contains(Day.WEDNESDAY), schedule.isOn()) +
               getStyledDay("T\u00a0\u00a0", schedule.getDays()
                                           .contains(Day.THURSDAY), schedule.isOn()) +
               getStyledDay("F\u00a0\u00a0", schedule.getDays()
                                           .contains(Day.FRIDAY), schedule.isOn()) +
               getStyledDay("S", schedule.getDays()
                                         .contains(Day.SATURDAY), schedule.isOn());
    }

    private String getStyledDay(String day, boolean contains, boolean isOn)
    {
        // Both branches render the letter in bold; only the color differs between days the
        // schedule includes and days it does not.
        if (contains) return "<font color=#2A2F38><b>" + day + "</b></font>";
        else return "<font color=#8593A2><b>" + day + "</b></font>";
    }

    private void toggleSchedule(boolean isOn, Schedule schedule)
    {
        // Toggles only when the requested state differs from the current one. For example, isOn
        // true on a schedule that is off toggles once, while isOn true on a schedule that is
        // already on does nothing.
        if ((isOn && !schedule.isOn()) || (!isOn && schedule.isOn()))
        {
            schedule.toggle();
        }
    }

    public void updateItemSelection()
    {
        uiThreadHandler.post(() ->
                             {
                             });
    }

    @Override
    public Schedule getItem()
    {
        return mSchedule;
    }

    @Override
    public void showItem(Schedule item)
    {
        mSchedule = item;
        mNameLabel.setText(item.getName());
        
        int position = adapter.getPosition(item);
        if (position >= isApplied.length)
        {
            // Arrays.copyOf pads the new slots with false. For example, with length 3, position 5
            // and a count of 4, the new length is max(6, 4) = 6.
            isApplied = Arrays.copyOf(isApplied, Math.max(position + 1, adapter.getItemCount()));
        }
        // A schedule counts as applied only when its operable-item list is non-null and has at
        // least one entry.
        isApplied[position] = item.getOperableItems() != null && item
            .getOperableItems()
            .size() > 0;

        // Looks the position up again through getPosition instead of reusing the local value.
        if (isApplied[adapter.getPosition(item)])
        {
            applied.setText(getContentView().getResources().getString(R.string.applied));
            applied.setTextColor(getContentView().getResources().getColor(R.color.grey_3));
        }
        else
        {
            applied.setText(getContentView().getResources().getString(R.string.not_applied));
            applied.setTextColor(getContentView().getResources().getColor(R.color.red));
        }

        mScheduleLabel.setText(item.getTimeLabel(getContentView().getResources(), false));
        mScheduleDays.setText(Html.fromHtml(getSelectedDaysString(item)));

        mBgLayout.setOnClickListener(view ->
                                     {
                                         
                                     });

        applyContainer.setOnClickListener(view ->
                                          {
                                              // The event carries the bound item and the chosen
                                              // option; the row is closed afterwards using the
                                              // same AviId key that bind uses at the end of
                                              // showItem.
                                              eventManager.post(new OnScheduleMenuOptionSelectedEvent(
                                                  item,
                                                  SchedulesListFragment.ScheduleMenuOption.APPLY));
                                              adapter.getBinderHelper().closeLayout(String.valueOf(
                                                  item.getAviId()));
                                          });

        editContainer.setOnClickListener(view ->
                                         {
                                             eventManager.post(new OnScheduleMenuOptionSelectedEvent(
                                                 item, SchedulesListFragment.ScheduleMenuOption.EDIT));
                                             adapter.getBinderHelper().closeLayout(String.valueOf(
                                                 item.getAviId()));
                                         });

        deleteContainer.setOnClickListener(view ->
                                           {
                                               eventManager.post(new OnScheduleMenuOptionSelectedEvent(
                                                   item, SchedulesListFragment.ScheduleMenuOption.DELETE));
                                               adapter.getBinderHelper().closeLayout(String.valueOf(
                                                   item.getAviId()));
                                           });

        // Permission is checked again on every showItem, so recycled rows pick up the current
        // scheduling permission.
        applyContainer.setEnabled(permissionsManager.isSchedulingAvailable());
        editContainer.setEnabled(permissionsManager.isSchedulingAvailable());
        deleteContainer.setEnabled(permissionsManager.isSchedulingAvailable());

        // Binds with the same string key that the click listeners pass to closeLayout, so those
        // calls target this row's swipe layout.
        adapter.getBinderHelper().bind(swipeRevealLayout, String.valueOf(item.getAviId()));
    }
}
