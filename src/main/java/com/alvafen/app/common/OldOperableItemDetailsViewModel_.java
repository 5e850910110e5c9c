/*
 * Wires this view model's collaborators from an Android Context, optionally with a root fragment,
 * and runs each background method on BackgroundExecutor. Instances come only from the getInstance_
 * factories, whose constructors call init_ to fill the inherited fields, and rebind repeats that
 * wiring with a new context while keeping the stored root fragment. Each overridden favourite or
 * removal method queues a task that calls the parent's implementation and hands any Throwable to
 * the thread's default uncaught exception handler.
 */
package com.alvafen.app.common;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnNotificationsCenter_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.device.details.OperableItemDetailsView;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.app.favorites.FavoriteManager_;
import com.alvafen.domain.OperableItem;
import com.alvafen.persistence.FirmwareManager_;

import org.androidannotations.api.BackgroundExecutor;

public final class OldOperableItemDetailsViewModel_<T extends OperableItem, V extends OperableItemDetailsView> extends OldOperableItemDetailsViewModel<T, V> {

	private Context context_;

	private Object rootFragment_;

	private OldOperableItemDetailsViewModel_(Context context) {
		context_ = context;
		init_();
	}

	public static <T extends OperableItem, V extends OperableItemDetailsView> OldOperableItemDetailsViewModel_<T, V> getInstance_(Context context_) {
		return new OldOperableItemDetailsViewModel_<T, V>(context_);
	}

	/**
	 * Assigns every injected field, including those of the base classes; the hardware descriptor
	 * utils, firmware manager and schedule helper also receive the root fragment, which stays null
	 * with the single-argument factory.
	 */
	private void init_() {
		application = AviOnApplication_.getInstance();
		session = AviOnSession_.getInstance_(context_);
		locationService = LocationService_.getInstance_(context_);
		hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_, rootFragment_);
		firmwareManager = FirmwareManager_.getInstance_(context_, rootFragment_);
		favoriteManager = FavoriteManager_.getInstance_(context_);
		scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(context_, rootFragment_);
		aviOnNotificationsCenter = AviOnNotificationsCenter_.getInstance_(context_);
	}

	public void addFavorite() {
		// Returns immediately and the parent logic runs later on an executor thread, so callers
		// cannot rely on the favourite being saved when this returns.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					OldOperableItemDetailsViewModel_.super.addFavorite();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	/**
	 * Keeps rootFragment_ and replaces every injected field with instances bound to the new
	 * context.
	 */
	public void rebind(Context context) {
		context_ = context;
		init_();
	}

	public void removeFavorite() {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					OldOperableItemDetailsViewModel_.super.removeFavorite();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	public void removeGroup(final boolean shouldDeleteFromController) {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					OldOperableItemDetailsViewModel_.super.removeGroup(shouldDeleteFromController);
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	public void removeScene() {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					OldOperableItemDetailsViewModel_.super.removeScene();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	public static <T extends OperableItem, V extends OperableItemDetailsView> OldOperableItemDetailsViewModel_<T, V> getInstance_(Context context_, Object rootFragment_) {
		return new OldOperableItemDetailsViewModel_<T, V>(context_, rootFragment_);
	}

	private OldOperableItemDetailsViewModel_(Context context, Object rootFragment) {
		context_ = context;
		rootFragment_ = rootFragment;
		init_();
	}
}
