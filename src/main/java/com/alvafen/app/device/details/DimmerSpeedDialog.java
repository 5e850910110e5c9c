/*
 * Shows an alert dialog with a vertical wheel of fade times from 0.2 to 5.0 seconds. On creation
 * the dialog asks the view model for the current fade time and, on a successful reply, moves the
 * wheel to the matching position. Pressing the positive button converts the selected position to
 * milliseconds and passes it to setFadeTime, while Cancel only dismisses. The inner adapter owns
 * both conversions between wheel positions and milliseconds.
 */
package com.alvafen.app.device.details;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import antistatic.spinnerwheel.WheelVerticalView;
import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

import com.alvafen.R;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.dimming.FadeTimeMessageResponse;
import com.alvafen.util.FontUtils;

public class DimmerSpeedDialog extends AlertDialog {

    private DimmerSpeedViewModel dimmerSpeedViewModel;
    private WheelVerticalView dimmerValue;

    public DimmerSpeedDialog(final Context context, final DimmerSpeedViewModel dimmerSpeedViewModel) {
        super(context);

        // config runs before the view model is stored; this works because the positive button
        // reads the field only when it is clicked.
        config();
        this.dimmerSpeedViewModel = dimmerSpeedViewModel;
        // The wheel already has its adapter from config, so the reply can use its conversion; any
        // status other than SUCCESS leaves the wheel at position 0.
        dimmerSpeedViewModel.getFadeTime(new MessageResponseCallback() {
            @Override
            public void onMessageEnd(final MessageResponse response, final MessageResponseCode status) {
                if (MessageResponseCode.SUCCESS.equals(status)) {
                    FadeTimeMessageResponse fadeTimeMessageResponse = (FadeTimeMessageResponse) response;

                    dimmerValue.setCurrentItem(((SpeedDimmerWheelAdapter) dimmerValue.getViewAdapter()).convertValueInMillisToPosition(fadeTimeMessageResponse.getFadeTimeInMillis()));
                }
            }
        });
    }

    private void config() {

        setTitle(R.string.dimmer_speed_dialog_title);
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dimmer_speed_dialog_layout, null);

        setView(view);

        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.set), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dimmerSpeedViewModel.setFadeTime(((SpeedDimmerWheelAdapter) dimmerValue.getViewAdapter()).
                        convertPositionToValueInMillis(dimmerValue.getCurrentItem()));
            }
        });

        dimmerValue = view.findViewById(R.id.dimmer_speed_value);
        dimmerValue.setViewAdapter(new SpeedDimmerWheelAdapter(getContext()));
        dimmerValue.setCyclic(false);

    }

    public interface DimmerSpeedViewModel {
        void setFadeTime(int intevalInMillis);

        void getFadeTime(MessageResponseCallback callback);
    }

    private final class SpeedDimmerWheelAdapter extends AbstractWheelTextAdapter {
        private static final double INTERVAL = 0.1;
        private static final double MIN = 0.2;
        private static final double MAX = 5.0;
        private static final double SECONDS_TO_MILLIS = 1000;

        /**
         * 49 positions cover 0.2 to 5.0 s in 0.1 s steps: (5.0 - 0.2) / 0.1 + 1 = 49.
         */
        private int count = 49;

        public SpeedDimmerWheelAdapter(Context context) {
            super(context);
            setTextTypeface(FontUtils.getDefaultTypeface());
            setItemResource(R.layout.wheel_item);
            setItemTextResource(R.id.wheel_item_text);
        }

        /**
         * Position i maps to 0.2 + i * 0.1 seconds, so 3 gives 0.5; positions outside the wheel
         * give null.
         */
        private Double convertPositionToValue(int index) {
            if (index >= 0 && index < getItemsCount()) {
                if (index == 0)
                    return MIN;

                return MIN + index * INTERVAL;
            }

            return null;
        }

        public int convertPositionToValueInMillis(int index) {
            // Out-of-range positions yield 0 ms, and position 3 yields (int)(0.5 * 1000) = 500.
            return convertPositionToValue(index) != null ? (int) (convertPositionToValue(index) * SECONDS_TO_MILLIS) : 0;
        }

        /**
         * Integer division truncates first: 1250 ms gives 12 - 2 = position 10, which shows 1.2;
         * 200 gives position 0 and 5000 gives 48.
         */
        public int convertValueInMillisToPosition(int inMillis) {
            // Whole tenths of a second, shifted so that MIN is position 0
            return (int) (inMillis / 100 - 2.0);
        }

        @Override
        public CharSequence getItemText(int index) {
            // String.format uses the default locale, so the decimal separator shown may be a
            // comma.
            return String.format("%.1f", convertPositionToValue(index));
        }

        @Override
        public int getItemsCount() {
            return count;
        }
    }

}
