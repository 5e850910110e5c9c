/*
 * Switches the host activity's action bar between a normal state and an edit mode that has a
 * custom close view and a save menu item. init must run before enableEditMode, because that method
 * dereferences the activity and the callback interface. Close restores the bar and then calls
 * onCancelSelected. Save only calls onSaveSelected and leaves edit mode on until disableEditMode
 * is called.
 */
package com.alvafen.app.common;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.menu.ActionMenuItemView;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

@EBean
public class SaveCancelHelper {

    public boolean isInEditMode() {
        return inEditMode;
    }

    /**
     * Set true only after the custom bar is installed, and reset to false in setAppActionBar.
     */
    private boolean inEditMode = false;

    private AuthorizedAviOnActivity authorizedAviOnActivity;
    private SaveCancelHelper.SaveCancelInterface saveCancelInterface;
    /**
     * Null keeps the layout's own save label; the two-argument init leaves any earlier value in
     * place.
     */
    private String saveName;

    public interface SaveCancelInterface {
        void onSaveSelected();
        void onCancelSelected();
    }


    public void init(AuthorizedAviOnActivity activity, SaveCancelHelper.SaveCancelInterface saveCancelInterface, String saveName) {
        this.saveName = saveName;
        this.authorizedAviOnActivity = activity;
        this.saveCancelInterface = saveCancelInterface;
    }


    public void init(AuthorizedAviOnActivity activity, SaveCancelHelper.SaveCancelInterface saveCancelInterface) {

        this.authorizedAviOnActivity = activity;
        this.saveCancelInterface = saveCancelInterface;

    }

    /**
     * The subclass runs this on the main thread, since it touches the action bar.
     */
    @UiThread
    public void disableEditMode() {
        setAppActionBar();
    }

    public void enableEditMode() {

        // Repeated calls while already in edit mode would otherwise inflate and install a new
        // custom bar each time.
        if(!inEditMode) {
            View customActionBarView = authorizedAviOnActivity.getLayoutInflater().inflate(R.layout.menu_controller_details_actions_view, null);
            customActionBarView.findViewById(R.id.menu_close).setOnClickListener(v -> {
                setAppActionBar();
                saveCancelInterface.onCancelSelected();
            });

            setupSaveMenu();

            authorizedAviOnActivity.getSupportActionBar().setCustomView(customActionBarView);
            // display option: show custom view
            authorizedAviOnActivity.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

            // Rebuilds the options menu for edit mode; setupSaveMenu has already run against the
            // views present before this call.
            authorizedAviOnActivity.supportInvalidateOptionsMenu();

            inEditMode = true;
        }
    }

    /**
     * Clears the flag first, then rebuilds the menu and lets the activity restore its normal
     * action bar.
     */
    private void setAppActionBar(){

        inEditMode = false;
        authorizedAviOnActivity.supportInvalidateOptionsMenu();
        authorizedAviOnActivity.recreateActionBar();

    }

    private void setupSaveMenu(){

        // findViewById returns null when the save item is not in the current layout, and then no
        // label or listener is set.
        TextView menuSave = (ActionMenuItemView) authorizedAviOnActivity.findViewById(R.id.menu_save);
        if(menuSave != null) {
            if(saveName != null) {
                menuSave.setText(saveName);
            }
            menuSave.setVisibility(View.VISIBLE);
            menuSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveCancelInterface.onSaveSelected();
                }
            });
        }
    }

}
