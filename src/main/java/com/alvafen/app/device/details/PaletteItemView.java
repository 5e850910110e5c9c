/*
 * One palette cell, made of a colored background, a number label and a border that marks the
 * selected cell. bind sets the color and label, records the current selection and shows the border
 * if the two match. Clicking posts a ColorPickedEvent through the view's EventManager, and
 * onEventMainThread reacts to picks by hiding or showing this cell's border.
 */
package com.alvafen.app.device.details;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.PermissionsManager;
import com.alvafen.bus.ColorPickedEvent;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.item_palette)
public class PaletteItemView extends RelativeLayout implements Subscriber {

    /**
     * Each view creates its own EventManager and registers itself with it in both constructors.
     */
    private EventManager eventManager = new EventManager();

    @ViewById(R.id.item_number)
    protected TextView numberText;

    @ViewById(R.id.bg_layout)
    protected View background;

    @ViewById(R.id.bg_border)
    protected View border;

    @Bean
    protected PermissionsManager permissionsManager;

    public static final int FIRST_POSITION = 1;
    public static final int WHITE_POSITION = 6;

    /**
     * Holds the selected cell number, not this cell's own number, until this cell is clicked; from
     * then on it holds this cell's number.
     */
    private int currentNumber = 0;

    /**
     * Default constructor for inflation.
     *
     * @param context The current context.
     * @param attrs   The View attributes.
     */
    public PaletteItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        eventManager.register(this);
    }

    public PaletteItemView(Context context) {
        super(context);
        eventManager.register(this);
    }

    public void bind(final int color, final int number, int currentColorSelected) {
        background.setBackgroundColor(color);
        numberText.setText(String.valueOf(number));
        this.currentNumber = currentColorSelected;

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The border is shown immediately here rather than waiting for the event.
                currentNumber = number;
                eventManager.post(new ColorPickedEvent(currentNumber, color));
                border.setVisibility(View.VISIBLE);
            }
        });

        // For example, number 3 with selection 3 shows the border, and any other selection hides
        // it.
        border.setVisibility(number == currentNumber ? VISIBLE : GONE);
    }

    public void onEventMainThread(ColorPickedEvent event) {
        // A pick of another number hides the border. A pick matching currentNumber shows it only
        // if this cell's label is that same number.
        if (event.getNumber() != currentNumber) {
            border.setVisibility(GONE);
        } else {
            if (numberText.getText().toString().equals(String.valueOf(currentNumber))) {
                border.setVisibility(VISIBLE);
            }
        }
    }

}
