/*
 * Supplies the single shared BLEIssuesSolver. getInstance_ creates it once with the application
 * context, copies that context into the injected field and runs afterInject, and turnOffBLE is
 * rerouted onto the UI thread.
 */
package com.alvafen.app.ble.Bridge;

import android.content.Context;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class BLEIssuesSolver_ extends BLEIssuesSolver {
  private Context context_;

  private BLEIssuesSolver_(Context context) {
    context_ = context;
  }

  private Object rootFragment_;

  private static BLEIssuesSolver_ instance_;

  public static BLEIssuesSolver_ getInstance_(Context context) {
    if (instance_ == null) {
      // The current view notifier is set aside while the instance is built and restored
      // afterwards.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new BLEIssuesSolver_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }

  private BLEIssuesSolver_(Context context, Object rootFragment) {
    context_ = context;
    rootFragment_ = rootFragment;
  }

  private void init_() {
    context = context_;
    afterInject();
  }

  @Override
  protected void turnOffBLE() {
    // Posted with no delay; the caller returns before the adapter is disabled.
    UiThreadExecutor.runTask("", new Runnable() {
      @Override
      public void run() {
        BLEIssuesSolver_.super.turnOffBLE();
      }
    }, 0L);
  }
}
