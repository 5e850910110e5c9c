/*
 * Shows the color currently applied to the selected lamps and can save that color as a named
 * preset. The view registers with its own EventManager, so OnChangeColorEvent arrives in onEvent.
 * onEvent passes the event on to setPresetConfigColor, which paints the swatch and the peek view
 * and remembers the color. It then picks black or white text by luminance. Only a
 * device-originated HSLCCT color attaches the click listener and reveals the save option. The
 * click listener opens a name dialog that posts OnNewPresetCreatedEvent with the typed name and
 * colorSelected.
 */
package com.alvafen.app.common;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.device.details.CompletePresetsView;
import com.alvafen.bus.OnChangeColorEvent;
import com.alvafen.bus.OnNewPresetCreatedEvent;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.util.AviOnEditText;
import com.alvafen.util.CustomDialogBuilder;
import com.alvafen.utilities.ConversionUtils;
import com.alvafen.utilities.misc.ColorsUtils;
import com.alvafen.utilities.misc.KeyboardUtils;

/**
 * Component to show current settings when selecting lamps. It shows the color and offers
 * the possibility to save the settings as a preset.
 */
public class CurrentSettingsComponent
        extends RelativeLayout
        implements Subscriber {

    private final static int THRESHOLD = 15;
    /**
     * Channel weights for perceived brightness, which sum to exactly 1.
     */
    private final static double RED_RATIO = 0.2126;
    private final static double GREEN_RATIO = 0.7152;
    private final static double BLUE_RATIO = 0.0722;
    /**
     * Brightness cut-off: a weighted sum above this gets black text, and anything at or below it
     * gets white.
     */
    private final static double LUMEN_VALUE = 0.175;

    protected TextView savePresetText;
    protected TextView presetConfigColor;
    protected TextView presetConfigColorCct;
    protected ImageView addImage;
    protected View peekView;
    protected OnClickListener listener;
    /**
     * Holds the color after validateCurrentColor, and the save dialog reads it at click time. It
     * is 0 until the first event with a mode other than NOTHING arrives.
     */
    int colorSelected;

    EventManager eventManager = new EventManager();

    public CurrentSettingsComponent(Context context) {
        super(context);
        init(context);
    }

    public CurrentSettingsComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CurrentSettingsComponent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Registering here is what routes OnChangeColorEvent to onEvent for every instance.
        eventManager.register(this);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v  = inflater.inflate(R.layout.preset_selected_component, this, true);
        presetConfigColor = (TextView) v.findViewById(R.id.preset_config_color);
        presetConfigColorCct = (TextView) v.findViewById(R.id.preset_config_color_cct);
        peekView = v.findViewById(R.id.peek_view);
        savePresetText = (TextView) v.findViewById(R.id.save_as_preset_option);
        addImage = (ImageView) v.findViewById(R.id.add_image);
        // The save option stays hidden until setPresetConfigColor sees an HSLCCT color that came
        // from the device.
        savePresetText.setVisibility(GONE);
        addImage.setVisibility(GONE);

        // The listener is built once here but attached only in setPresetConfigColor, so the view
        // does not react to clicks before then.
        listener = view -> {

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Title and message share these params.
            params.setMargins(10, 20, 10, 20);

            LinearLayout parent = new LinearLayout(getContext());

            TextView title = new TextView(getContext());
            title.setText(getResources().getString(R.string.new_preset));
            title.setTypeface(null, Typeface.BOLD);
            title.setLayoutParams(params);
            title.setGravity(Gravity.CENTER_HORIZONTAL);
            title.setTextSize(18);
            title.setTextColor(getResources().getColor(R.color.black));

            TextView message = new TextView(getContext());
            message.setText(getResources().getString(R.string.new_preset_message));
            message.setLayoutParams(params);
            message.setGravity(Gravity.CENTER);
            message.setTextColor(getResources().getColor(R.color.black));

            final EditText editText = new AviOnEditText(getContext());
            editText.setHint("Preset Name");
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            parent.setOrientation(LinearLayout.VERTICAL);
            parent.setGravity(Gravity.CENTER_HORIZONTAL);
            parent.setPadding(30, 30, 30, 30);
            layoutParams.setMargins(10, 20, 10, 20);
            parent.addView(title);
            parent.addView(message);
            parent.addView(editText);
            parent.setLayoutParams(layoutParams);

            final AlertDialog dialog = new CustomDialogBuilder(getContext())
                    .setView(parent)
                    .setPositiveButton(getResources().getString(R.string.ok), (dialogInterface, which) -> {
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), (dialogInterface, which) -> {
                        KeyboardUtils.dismissKeyboard(getContext(), editText);
                    }).create();

            // The keyboard is requested before show so it appears together with the dialog.
            KeyboardUtils.showKeyboard(dialog);
            dialog.show();

            // Replace the positive button handler so an empty name keeps the dialog open
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
                // The name is trimmed for this check, so "   " triggers the error. The posted name
                // at 276 is untrimmed, so " Warm " is saved with its spaces.
                if (TextUtils.isEmpty(editText.getText().toString().trim())) {
                    editText.setError(getResources().getString(R.string.device_name_empty));
                } else {
                    // colorSelected is read when OK is pressed, so a color event that arrives
                    // while the dialog is open changes the saved color.
                    eventManager.post(new OnNewPresetCreatedEvent(editText.getText().toString(), colorSelected));
                    KeyboardUtils.dismissKeyboard(getContext(), editText);
                    dialog.dismiss();
                }
            });

        };

    }

    /**
     * Transforms the color to hsv if necessary for displaying and update the view if Led has color
     *
     * @param color Color to be displayed
     * @param saturation Saturation of color to be shown
     * @param mode Mode of color selected
     */
    private void setPresetConfigColor(int color, int saturation,
                                      CompletePresetsView.COLOR_MODE mode, boolean fromDevice) {

        // For mode NOTHING the method does nothing, and the previously shown color and text color
        // stay.
        if (!mode.equals(CompletePresetsView.COLOR_MODE.NOTHING)) {
            presetConfigColorCct.setVisibility(GONE);
            color = validateCurrentColor(color);
            // The background's current drawable must be a GradientDrawable, or this cast throws
            // ClassCastException.
            GradientDrawable bgShape = (GradientDrawable) presetConfigColor.getBackground().getCurrent();
            bgShape.setColor(color);

            peekView.setBackgroundColor(color);
            colorSelected = color;
            setTextColor(colorSelected);
            // Nothing in the shown code hides the save option or removes the listener again, so
            // once enabled they stay for later events of any mode.
            if (mode.equals(CompletePresetsView.COLOR_MODE.HSLCCT) && fromDevice) {
                setOnClickListener(listener);
                savePresetText.setVisibility(VISIBLE);
                addImage.setVisibility(VISIBLE);
                if (saturation > 40) {
                    setTextColor(colorSelected);
                }
            }
        }
    }

    private void setTextColor(int colorSelected) {
        double red = Color.red(colorSelected) / 255.0;
        double green = Color.green(colorSelected) / 255.0;
        double blue = Color.blue(colorSelected) / 255.0;

        double redLumen = (red >= 0 && red <= 1) ? red : RED_RATIO * red;
        double greenLumen = (green >= 0 && green <= 1) ? green : GREEN_RATIO * green;
        double blueLumen = (blue >= 0 && blue <= 1) ? blue : BLUE_RATIO * blue;

        // Pure red (255,0,0) gives 0.2126, above 0.175, so the text is black. Pure blue (0,0,255)
        // gives 0.0722, so the text is white. Pure green gives 0.7152, so the text is black.
        double lumen = RED_RATIO * redLumen + GREEN_RATIO * greenLumen + BLUE_RATIO * blueLumen;
        int textColor = lumen > LUMEN_VALUE ? getContext().getColor(R.color.black) : getContext().getColor(R.color.white);
        presetConfigColor.setTextColor(textColor);
        presetConfigColorCct.setTextColor(textColor);
        savePresetText.setTextColor(textColor);
    }

    /**
     * Replaces black or white with the default color, otherwise converts the color with the HSV helper
     *
     * @param color Color that has to be validated
     * @return color Default color if black or white, otherwise the converted color
     */
    private int validateCurrentColor(int color) {

        // Only exact black (0,0,0) or exact white (255,255,255) is swapped for the default color.
        // Near-black such as (1,0,0) goes through hsvFromColor instead.
        if ((Color.red(color) == 0 && Color.green(color) == 0 && Color.blue(color) == 0) ||
                (Color.red(color) == 255 && Color.green(color) == 255 && Color.blue(color) == 255)) {
            color = getContext().getColor(R.color.current_settings_default);
        } else {
            color = ColorsUtils.hsvFromColor(color);
        }
        return color;
    }

    public void onEvent(OnChangeColorEvent value) {
        // A saturation of -1 means none was sent and is treated as 100. Any other value is
        // converted by convertValueFrom0to255toPercentage and later compared only against 40.
        int sat = 100;
        if (value.getSat() != -1) {
            sat = ConversionUtils.convertValueFrom0to255toPercentage(value.getSat());
        }
        setPresetConfigColor(value.getColor(), sat, value.getMode(), value.getFromDevice());
    }

}
