/*
 * Subclass that posts disableEditMode and setSaveButtonName to the main thread, where the parent
 * changes the action bar. Its factories each build a new instance holding a context and an
 * optional root fragment.
 */
package com.alvafen.app.common;

import android.content.Context;

import org.androidannotations.api.UiThreadExecutor;

public final class HelpSaveCancelHelper_
  extends HelpSaveCancelHelper
{

  private Context context_;
  private Object rootFragment_;

  private HelpSaveCancelHelper_(Context context) {
    context_ = context;
    init_();
  }

  public static HelpSaveCancelHelper_ getInstance_(Context context) {
    return new HelpSaveCancelHelper_(context);
  }

  @Override
  public void disableEditMode() {
    // The parent's action bar reset is posted to the main thread, so callers on any thread may use
    // it.
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        HelpSaveCancelHelper_.super.disableEditMode();
      }
    }
    , 0);
  }

  @Override
  public void setSaveButtonName(final String name, final boolean backImage) {
    // Parameters are final so the posted runnable can capture them; this call returns before the
    // toolbar is rebuilt.
    UiThreadExecutor.runTask("", new Runnable() {


      @Override
      public void run() {
        HelpSaveCancelHelper_.super.setSaveButtonName(name, backImage);
      }
    }
    , 0);
  }

  private HelpSaveCancelHelper_(Context context, Object rootFragment) {
    context_ = context;
    rootFragment_ = rootFragment;
    init_();
  }

  public static HelpSaveCancelHelper_ getInstance_(Context context, Object rootFragment) {
    return new HelpSaveCancelHelper_(context, rootFragment);
  }

  private void init_() {
  }

  public void rebind(Context context) {
    context_ = context;
    init_();
  }

}
