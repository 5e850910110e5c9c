/*
 * Turns an activity's action bar into an edit-mode toolbar with a close or back icon, a title, a
 * help link and a save menu entry, and restores it afterwards. init supplies the activity,
 * callbacks and texts and must precede any other call. enableEditMode builds the toolbar once,
 * setSaveButtonName rebuilds it with a new save label, and disableEditMode clears the flag and has
 * the activity recreate its action bar. Close taps go to the SaveCancelInterface cancel callback.
 */
package com.alvafen.app.common;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.alvafen.R;
import com.alvafen.app.AuthorizedAviOnActivity;
import com.alvafen.app.help.HelpDialog;
import com.alvafen.app.help.HelpDialog_;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

@EBean
public class HelpSaveCancelHelper
{

    private static String TAG = "HelpSaveCancelHelper";

    private AuthorizedAviOnActivity authorizedAviOnActivity;
    private HelpDialog.HelpType helpType;
    /**
     * Set true only at the end of setupEditMode and false in setAppActionBar; enableEditMode
     * checks it to avoid rebuilding the toolbar.
     */
    private boolean inEditMode = false;
    private ImageView closeImage;
    private SaveCancelInterface saveCancelInterface;
    private String title, saveName;

    public interface SaveCancelInterface
    {
        void onCancelSelected();

        void onSaveSelected();
    }

    @UiThread
    public void disableEditMode()
    {
        setAppActionBar();
    }

    private void setAppActionBar()
    {
        // Clearing the flag first lets a later enableEditMode build the toolbar again.
        inEditMode = false;
        authorizedAviOnActivity.supportInvalidateOptionsMenu();

        authorizedAviOnActivity.recreateActionBar();
    }

    public void enableEditMode()
    {
        if (!inEditMode)
            setupEditMode(false);
    }

    public void init(AuthorizedAviOnActivity aviOnActivity, SaveCancelInterface saveCancelInterface, HelpDialog.HelpType helpType, String title, String saveName)
    {
        this.helpType = helpType;
        this.title = title;
        // A null saveName falls back to the activity's current menu save title.
        this.saveName = (saveName == null) ? aviOnActivity.getMenuSaveTitle() : saveName;
        this.authorizedAviOnActivity = aviOnActivity;
        this.saveCancelInterface = saveCancelInterface;
    }

    /**
     * This overload leaves helpType and saveName as they were, which is null on a fresh instance.
     */
    public void init(AuthorizedAviOnActivity aviOnActivity, SaveCancelInterface saveCancelInterface, String title)
    {
        this.title = title;
        this.authorizedAviOnActivity = aviOnActivity;
        this.saveCancelInterface = saveCancelInterface;
    }

    public boolean isInEditMode()
    {
        return inEditMode;
    }

    /**
     * backArrow picks the back-arrow icon instead of the close icon; every call inflates a fresh
     * toolbar view with no parent.
     */
    private void setupEditMode(boolean backArrow)
    {
        LayoutInflater inflater = authorizedAviOnActivity.getLayoutInflater();
        View v = inflater.inflate(R.layout.help_save_cancel_toolbar, null);
        closeImage = (android.widget.ImageView) v.findViewById(R.id.menu_close);

        if (backArrow)
            closeImage.setImageDrawable(authorizedAviOnActivity.getResources().getDrawable(R.drawable.arrow_back));
        else
            closeImage.setImageDrawable(authorizedAviOnActivity.getResources().getDrawable(R.drawable.ic_close));


        closeImage.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                saveCancelInterface.onCancelSelected();
            }
        });
        android.widget.TextView titleView = (android.widget.TextView) v.findViewById(com.alvafen.R.id.title);

        titleView.setText(title);

        // Sets the save title before the options menu is invalidated below, so the label is
        // already in place.
        setupSaveMenu();

        authorizedAviOnActivity.getSupportActionBar().setCustomView(v);
        authorizedAviOnActivity.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        authorizedAviOnActivity.supportInvalidateOptionsMenu();

        // Tapping the title area opens the help dialog for helpType, tagged with the toolbar-help
        // overlay name.
        v.findViewById(R.id.title_help_container).setOnClickListener((View titleHelp) -> {
            HelpDialog_.builder().helpType(helpType).build().show(authorizedAviOnActivity.getFragmentManager(), OverlayDialog.OverlayType.TOOLBAR_HELP.toString());
        });

        inEditMode = true;
    }

    private void setupSaveMenu()
    {
        authorizedAviOnActivity.setMenuSaveTitle(saveName);
    }

    /**
     * Always rebuilds the toolbar, so it enters edit mode even when enableEditMode was never
     * called.
     */
    @UiThread
    public void setSaveButtonName(String name, boolean backImage)
    {
        this.saveName = name;
        setupEditMode(backImage);
    }
}
