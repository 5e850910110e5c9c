/*
 * Every getInstance_ call constructs a new LoginRegisterViewModel and injects the application,
 * login interceptor, notifications manager, locations manager, context and a fresh REST client,
 * then calls afterInject(). rebind repeats that whole injection against a new context.
 */
package com.alvafen.app.login;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnNotificationsManager_;
import com.alvafen.persistence.LocationsManager_;
import com.alvafen.rest.LoginInterceptor_;
import com.alvafen.rest.RestAPI_;

public final class LoginRegisterViewModel_ extends LoginRegisterViewModel {
  private Context context_;
  private Object rootFragment_;

  private LoginRegisterViewModel_(Context context) {
    context_ = context;
    init_();
  }

  private LoginRegisterViewModel_(Context context, Object rootFragment) {
    context_ = context;
    rootFragment_ = rootFragment;
    init_();
  }

  /**
   * No caching, so two calls return two independent instances.
   */
  public static LoginRegisterViewModel_ getInstance_(Context context) {
    return new LoginRegisterViewModel_(context);
  }

  public static LoginRegisterViewModel_ getInstance_(Context context, Object rootFragment) {
    return new LoginRegisterViewModel_(context, rootFragment);
  }

  private void init_() {
    aviOnApplication = AviOnApplication_.getInstance();
    loginInterceptor = LoginInterceptor_.getInstance_(context_);
    aviOnNotificationsManager = AviOnNotificationsManager_.getInstance_(context_);
    locationsManager = LocationsManager_.getInstance_(context_);
    context = context_;
    myRestClient = new RestAPI_(context_);
    afterInject();
  }

  /**
   * Re-runs init_, so every injected field is reassigned, including a new RestAPI_ client, and
   * afterInject runs again; rootFragment_ is left as it was.
   */
  public void rebind(Context context) {
    context_ = context;
    init_();
  }
}
