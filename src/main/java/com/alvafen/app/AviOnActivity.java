/*
 * Base activity for the app's screens. It gives subclasses the shared Bluetooth LE and changes
 * services from the application singleton, and logs each creation and restart. It also offers
 * helpers for a progress dialog, short toasts and returning to login. The @EActivity and @App
 * annotations are from AndroidAnnotations: a generated subclass injects the application field and
 * runs the @UiThread methods on the main thread.
 */
package com.alvafen.app;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.changes.ChangesService;
import com.alvafen.app.logger.AviOnLogger;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;

@EActivity
public abstract class AviOnActivity extends AppCompatActivity {

    private static String TAG = AviOnActivity.class.getSimpleName();

    @App
    public AviOnApplication aviOnApplication;

    /**
     * Holds at most one dialog: publishProgress replaces it, and unpublishProgress dismisses it
     * but keeps the reference.
     */
    protected ProgressDialog progressDialog;

    /**
     * The service is read from AviOnApplication.getInstance() on each call, not from the injected
     * aviOnApplication field.
     */
    public BluetoothLeService getBLEService() {
        return AviOnApplication.getInstance().getBLEService();
    }

    protected ChangesService getChangesService() {
        return AviOnApplication.getInstance().getChangesService();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The runtime subclass name is logged, so each entry shows the concrete screen under the
        // shared tag.
        AviOnLogger.i(TAG, "Created " + this.getClass().getSimpleName());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AviOnLogger.i(TAG, "Restarted " + this.getClass().getSimpleName());
    }

    @UiThread
    public void publishProgress(@StringRes int titleId, @StringRes int messageId) {
        // Any earlier dialog is dismissed first so that two dialogs never stack; the new one is
        // indeterminate.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        progressDialog = ProgressDialog.show(this, getString(titleId), getString(messageId), true);
    }

    @UiThread
    public void unpublishProgress() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (final Exception exception) {
            Log.e(TAG, "Error on unpublishProgress");
        }
    }

    @UiThread
    public void openLogin() {
        // This activity is finished before the application is asked to open the login screen.
        finish();
        AviOnApplication.getInstance().openLogin();
    }


    @UiThread
    public void showMessage(@StringRes int messageId) {
        Toast.makeText(this, getString(messageId), Toast.LENGTH_SHORT).show();
    }
}
