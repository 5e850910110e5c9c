/*
 * Generated subclass that builds the RabGateway singleton on first request, keeps the application
 * context, and then fills in the injected application and session fields through init. Later calls
 * return the stored instance.
 */
package com.alvafen.app.ble.gateway.rab;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RabGateway_
  extends RabGateway
{

  private static RabGateway_ instance_;
  private Context context_;
  private Object rootFragment_;

  private RabGateway_(Context context) {
    context_ = context;
  }

  private RabGateway_(Context context, Object rootFragment) {
    context_ = context;
    rootFragment_ = rootFragment;
  }

  public static RabGateway_ getInstance_(Context context) {
    if (instance_ == null) {
      // The current view notifier is set aside while the bean is built and initialised and
      // restored afterwards, so construction happens with no notifier in place.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      // It stores the application context, so the singleton does not hold on to whichever Activity
      // or other context made the first call.
      instance_ = new RabGateway_(context.getApplicationContext());
      instance_.init();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }

  private void init() {
    application = AviOnApplication_.getInstance();
    session = AviOnSession_.getInstance_(context_);
  }

}
