package com.alvafen.app;

import android.app.Activity;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * Shows the logs of a crash that were handed over in the logs extra.
 */
@EActivity
public class CrashActivity extends Activity {

    @Extra
    protected String logs;

    @ViewById
    protected TextView error;

    @AfterViews
    protected void afterViews() {
        if (error != null) {
            error.setText(logs);
        }
    }
}
