// Stand-in for datewheel.SingleDateAndTimePicker (the app's fork of a date-and-time wheel picker): wheels for week, hour, minute and am/pm.
package datewheel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.alvafen.domain.Week;
import com.alvafen.domain.schedule.Time;

import java.util.ArrayList;
import java.util.List;

import antistatic.spinnerwheel.WheelVerticalView;

public class SingleDateAndTimePicker extends LinearLayout {
    private final WheelVerticalView weekWheel;
    private final WheelVerticalView hourWheel;
    private final WheelVerticalView minuteWheel;
    private final WheelVerticalView amPmWheel;
    private final List<OnDateChangedListener> listeners = new ArrayList<>();

    public interface OnDateChangedListener {
        void onDateChanged(String displayed);
    }

    public SingleDateAndTimePicker(Context context) {
        this(context, null);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        List<String> weeks = new ArrayList<>();
        for (Week week : Week.values()) {
            weeks.add(week.getDescription());
        }
        List<String> hours = new ArrayList<>();
        for (int hour = 1; hour <= 12; hour++) {
            hours.add(Integer.toString(hour));
        }
        List<String> minutes = new ArrayList<>();
        for (int minute = 0; minute < Time.MINUTES_PER_HOUR; minute++) {
            minutes.add(String.format("%02d", minute));
        }
        List<String> amPm = new ArrayList<>();
        amPm.add(Time.AM);
        amPm.add(Time.PM);
        weekWheel = addWheel(weeks, true, 2f);
        hourWheel = addWheel(hours, true, 1f);
        minuteWheel = addWheel(minutes, true, 1f);
        amPmWheel = addWheel(amPm, false, 1f);
    }

    private WheelVerticalView addWheel(List<String> values, boolean cyclic, float weight) {
        WheelVerticalView wheel = new WheelVerticalView(getContext());
        ListWheelAdapter adapter = new ListWheelAdapter(getContext(), values);
        adapter.setOnScrollListener(() -> {
            String displayed = getCurrentDateAndTimeDisplay();
            for (OnDateChangedListener listener : listeners) {
                listener.onDateChanged(displayed);
            }
        });
        wheel.setViewAdapter(adapter);
        wheel.setCyclic(cyclic);
        addView(wheel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return wheel;
    }

    /** Selects the given week description, 12-hour hour, minute and "am"/"pm". */
    public void setDefaultValues(String weekDescription, String hour, String minute, String amPm) {
        weekWheel.setCurrentItem(Week.fromText(weekDescription).ordinal());
        hourWheel.setCurrentItem(Integer.parseInt(hour) - 1);
        minuteWheel.setCurrentItem(Integer.parseInt(minute));
        amPmWheel.setCurrentItem(Time.PM.equals(amPm) ? 1 : 0);
    }

    public void addOnDateChangedListener(OnDateChangedListener listener) {
        listeners.add(listener);
    }

    public Week getCurrentWeek() {
        return Week.values()[weekWheel.getCurrentItem()];
    }

    public Time getCurrentStartHourMinute() {
        int hour = (hourWheel.getCurrentItem() + 1) % 12 + (amPmWheel.getCurrentItem() == 1 ? 12 : 0);
        return new Time(hour, minuteWheel.getCurrentItem());
    }

    public String getCurrentDateAndTimeDisplay() {
        return getCurrentWeek().getDescription() + " " + getCurrentStartHourMinute();
    }
}
