/*
 * Subclasses PhoneRegisterViewModel to supply its context and REST client and to run createPhone
 * on a background executor. Every getInstance_ call builds a fresh instance. init_ assigns the
 * context, creates a new REST client and runs afterInject; rebind repeats this with a new context.
 */
package com.alvafen.app.validation;

import android.content.Context;

import com.alvafen.rest.RestAPI_;

import org.androidannotations.api.BackgroundExecutor;

public final class PhoneRegisterViewModel_ extends PhoneRegisterViewModel {
	private Context context_;

	private Object rootFragment_;

	private PhoneRegisterViewModel_(Context context) {
		context_ = context;
		init_();
	}

	@Override
	public void createPhone() {
		// The request runs off the calling thread, and any throwable reaches the default uncaught
		// exception handler.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
			@Override
			public void execute() {
				try {
					PhoneRegisterViewModel_.super.createPhone();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	public static PhoneRegisterViewModel_ getInstance_(Context context) {
		return new PhoneRegisterViewModel_(context);
	}

	private PhoneRegisterViewModel_(Context context, Object rootFragment) {
		context_ = context;
		rootFragment_ = rootFragment;
		init_();
	}

	public static PhoneRegisterViewModel_ getInstance_(Context context, Object rootFragment) {
		return new PhoneRegisterViewModel_(context, rootFragment);
	}

	private void init_() {
		context = context_;
		myRestClient = new RestAPI_(context_);
		afterInject();
	}

	public void rebind(Context context) {
		context_ = context;
		init_();
	}
}
