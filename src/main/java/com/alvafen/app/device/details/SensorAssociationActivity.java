/*
 * Association screen that hands its own text views and AssociationComponent to AssociationActivity
 * and sets the action bar title according to whether slotString is set. Back and Up both go
 * through backButtonPressed, which either saves and returns a result or simply finishes, depending
 * on delayedAssociation. A result from item creation is passed to the base class only when it is
 * RESULT_OK.
 */
package com.alvafen.app.device.details;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.group.MembersActivity;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemLocator;
import com.alvafen.util.AssociationComponent;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_sensor_association)
public class SensorAssociationActivity extends AssociationActivity {

    @ViewById(R.id.text_create)
    protected TextView textCreateTv;
    @ViewById(R.id.text_unlink)
    protected TextView textUnlinkTv;
    /**
     * The "" default does not last: onCreate always replaces it with one of two string resources,
     * chosen by slotString.
     */
    @Extra
    public String title = "";
    @ViewById(R.id.associate_component)
    protected AssociationComponent associationComponent;
    @ViewById(R.id.slot_text)
    protected TextView slotText;

    @Override
    public TextView getCreateNewTextView() {
        return textCreateTv;
    }

    @Override
    public TextView getUnlinkTextView() {
        return textUnlinkTv;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void backToHome() {
        finish();
    }

    @Override
    public void afterInit() {
        if (slotString != null) {
            slotText.setText("Slot " + slotString);
            slotText.setVisibility(View.VISIBLE);
            associationComponent.setSceneFilterActive();
        } else {
            slotText.setVisibility(View.GONE);
        }
        setActionBarTitle(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (slotString == null) {
            title = getString(R.string.title_associated_device);
        } else {
            title = getString(R.string.title_edit_controller);
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                backButtonPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        backButtonPressed();
    }

    private void backButtonPressed() {
        // With delayedAssociation, saveChanges sends the chosen locator back and finishes. Without
        // it, finish() closes the screen without setting a result.
        if (delayedAssociation) {
            saveChanges();
        } else {
            backToHome();
        }
    }

    @Override
    protected AssociationComponent getAssociationComponent() {
        return associationComponent;
    }

    @Override
    @OnActivityResult(MembersActivity.CREATED_ITEM_CODE)
    void onResult(int resultCode, @OnActivityResult.Extra ItemLocator locator) {
        if (resultCode == RESULT_OK) {
            super.onResult(resultCode, locator);
            if (!delayedAssociation)
                saveCancelHelper.enableEditMode();
        }
    }

    @Override
    public void saveChanges() {
        ItemLocator itemLocator = null;
        if (selectedOperableItem != null) itemLocator = selectedOperableItem.getLocator();
        sendIntentForResultAndFinish(itemLocator);
    }
}
