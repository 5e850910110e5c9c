/*
 * Lazily builds one process-wide FileLoggerExecutor bound to the application context, fills its
 * session, permissions manager, context and radar REST client fields, then calls afterInject().
 * LogType.SERVER reaches it through getInstance_.
 */
package com.alvafen.app.logger;

import android.content.Context;

import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.rest.RadarAPI_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FileLoggerExecutor_ extends FileLoggerExecutor {
  /**
   * Built on the first getInstance_ call and reused afterward, so any context passed on later
   * calls is ignored.
   */
  private static FileLoggerExecutor_ instance_;
  private Context context_;
  private Object rootFragment_;

  private FileLoggerExecutor_(Context context) {
    context_ = context;
  }

  private FileLoggerExecutor_(Context context, Object rootFragment) {
    context_ = context;
    rootFragment_ = rootFragment;
  }

  public static FileLoggerExecutor_ getInstance_(Context context) {
    if (instance_ == null) {
      // The current view-change notifier is cleared while the object is built and restored
      // afterward, so nothing created in init_ registers with whatever notifier was active at the
      // time.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      // The application context is kept rather than the caller's, so the singleton does not hold
      // on to an Activity.
      instance_ = new FileLoggerExecutor_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }

  private void init_() {
    session = AviOnSession_.getInstance_(context_);
    permissionsManager = PermissionsManager_.getInstance_(context_);
    context = context_;
    context = context_;
    radarRestClient = new RadarAPI_(context_);
    // Runs only once every field above has been assigned.
    afterInject();
  }
}
