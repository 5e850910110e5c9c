/*
 * Holds one lazily created FavoriteManager for the whole process, bound to the application context
 * rather than the caller's context. getInstance_ builds it on the first call and returns the same
 * object on every later call.
 */
package com.alvafen.app.favorites;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FavoriteManager_ extends FavoriteManager {
  private Context context;
  private Object rootFragment;

  private static FavoriteManager_ instance;

  private FavoriteManager_(Context context) {
    super();
    this.context = context;
  }

  private FavoriteManager_(Context context, Object rootFragment) {
    super();
    this.context = context;
    this.rootFragment = rootFragment;
  }

  private void init() {
  }

  public static FavoriteManager_ getInstance_(Context context) {
    if (instance == null) {
      // The current view-change notifier is swapped for null while the bean is built and init
      // runs, then put back, so construction runs without the caller's notifier in place.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      instance = new FavoriteManager_(context.getApplicationContext());
      instance.init();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance;
  }

}
