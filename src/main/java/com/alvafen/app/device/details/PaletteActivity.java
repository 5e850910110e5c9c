/*
 * Shows a grid of backlight colors sized to fill the screen and lets the user pick one, then save
 * or cancel. afterViews measures the screen, hands the cell size and the starting selection to
 * PaletteAdapter, and attaches the adapter to the grid. A pick arrives as a ColorPickedEvent,
 * which stores the choice and turns on edit mode in SaveCancelHelper. Saving posts a
 * BacklightColorSelectedEvent and closes the screen, while cancelling rebuilds the grid around the
 * original selection.
 */
package com.alvafen.app.device.details;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.MenuItem;
import android.widget.GridView;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.ble.response.event.BacklightColorSelectedEvent;
import com.alvafen.app.common.SaveCancelHelper;
import com.alvafen.bus.ColorPickedEvent;
import com.alvafen.event.Subscriber;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_palette)
public class PaletteActivity extends AuthorizedAviOnActivity implements Subscriber, SaveCancelHelper.SaveCancelInterface {

    private static final int PICKED_COLOR_CODE = 940;
    private static final String SELECTED_COLOR_VALUE_EXTRA = "selectedColorValue";
    private static final String SELECTED_COLOR_NUMBER_EXTRA = "selectedColorNumber";

    @ViewById(R.id.grid_colors)
    protected GridView gridView;

    @Extra
    protected int originalColorValue;
    /**
     * 1-based number of the starting color, matched against each cell's label. It stays 0 when the
     * launch extra is absent, and 0 matches no cell because labels start at 1.
     */
    @Extra
    protected int originalColorNumber;
    @Bean
    protected PaletteAdapter paletteAdapter;
    @Bean
    protected SaveCancelHelper saveCancelHelper;

    /**
     * Last color picked by the user. It is set only by onEvent, which is also what enables edit
     * mode and so saving.
     */
    private int selectedColorValue;
    private int selectedColorNumber;
    int colorGridColumnWidth;
    int colorGridColumnHeight;

    @AfterViews
    protected void afterViews() {

        saveCancelHelper.init(this, this);

        // The status bar height comes from the platform's own dimension resource, looked up by
        // name.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBar = getResources().getDimensionPixelSize(resourceId);

        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        // The action bar height stays 0 when the theme resolves no action bar size.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);

        // Each cell gets an equal share of the screen. For example, 1080 px wide with a column
        // count of 6 gives 180 px. The height left after the status and action bars is split the
        // same way across the row count, and integer division drops any remainder.
        colorGridColumnWidth = metrics.widthPixels / getResources().getInteger(R.integer.column_quantity);
        colorGridColumnHeight = (metrics.heightPixels - actionBarHeight - statusBar) / getResources().getInteger(R.integer.row_quantity);

        paletteAdapter.init(colorGridColumnWidth, colorGridColumnHeight, originalColorNumber);

        gridView.setAdapter(paletteAdapter);

    }

    @Override
    protected boolean canSave() {
        // Saving is allowed only after a color has been picked and before a cancel.
        return saveCancelHelper.isInEditMode();
    }

    @Override
    public void onCancelSelected() {
        // Leaving edit mode and reinitialising the adapter with the original number moves the
        // selection border back to the starting cell.
        saveCancelHelper.disableEditMode();

        updateAdapter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitle(getResources().getString(R.string.backlight_color_title));

    }

    /**
     * Called for each color picked in the grid; it records the pick without saving it.
     */
    public void onEvent(ColorPickedEvent event) {
        saveCancelHelper.enableEditMode();

        selectedColorValue = event.getColor();
        selectedColorNumber = event.getNumber();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_save:
                onSaveSelected();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveSelected() {
        // Publishes the last picked value and number to listeners, then closes the screen.
        eventManager.post(new BacklightColorSelectedEvent(selectedColorValue, selectedColorNumber, false));
        finish();
    }

    /**
     * Rebuilds the color list around the original selection and redraws the grid. The annotation
     * makes the body run on the UI thread.
     */
    @UiThread
    protected void updateAdapter() {
        paletteAdapter.init(colorGridColumnWidth, colorGridColumnHeight, originalColorNumber);

        paletteAdapter.notifyDataSetChanged();

    }

}
