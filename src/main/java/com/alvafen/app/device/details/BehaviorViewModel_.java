/*
 * Connects BehaviorViewModel to its dependencies and moves its data work off the calling thread.
 * Each getInstance_ call builds a new object, and its init_ resolves the application, session and
 * location service from the given context. initialize, refreshData and performDeletion then hand
 * the parent's logic to BackgroundExecutor and return without waiting.
 */
package com.alvafen.app.device.details;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.domain.IdLocator;
import com.alvafen.domain.ItemLocator;

import org.androidannotations.api.BackgroundExecutor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BehaviorViewModel_ extends BehaviorViewModel {
  private Context context_;

  private Object rootFragment_;

  private BehaviorViewModel_(Context context) {
    context_ = context;
    init_();
  }

  /**
   * No caching: every call returns a new view model, so callers never share one through this
   * method.
   */
  public static BehaviorViewModel_ getInstance_(Context context) {
    return new BehaviorViewModel_(context);
  }

  private void init_() {
    application = AviOnApplication_.getInstance();
    session = AviOnSession_.getInstance_(context_);
    locationService = LocationService_.getInstance_(context_);
  }

  /**
   * Returns before the parent's initialize has run; any Throwable it raises reaches the default
   * uncaught-exception handler.
   */
  @Override
  public void initialize(@NotNull final ItemLocator controllerLocator, @Nullable final IdLocator behaviorId) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
      @Override
      public void execute() {
        try {
          BehaviorViewModel_.super.initialize(controllerLocator, behaviorId);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  /**
   * The outcome can reach the caller only through result, since this method returns without
   * waiting for the work.
   */
  @Override
  public void performDeletion(@NotNull final MutableLiveData<Boolean> result) {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
      @Override
      public void execute() {
        try {
          BehaviorViewModel_.super.performDeletion(result);
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  /**
   * Replaces the context and re-resolves all three dependencies from it.
   */
  public void rebind(Context context) {
    context_ = context;
    init_();
  }

  /**
   * Has no serial key, so a refresh may overlap initialize or another refresh.
   */
  @Override
  public void refreshData() {
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
      @Override
      public void execute() {
        try {
          BehaviorViewModel_.super.refreshData();
        } catch (Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  public static BehaviorViewModel_ getInstance_(Context context, Object rootFragment) {
    return new BehaviorViewModel_(context, rootFragment);
  }

  private BehaviorViewModel_(Context context, Object rootFragment) {
    context_ = context;
    rootFragment_ = rootFragment;
    init_();
  }
}
