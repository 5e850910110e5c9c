/*
 * Drives the phone registration screen: the user picks a country, types a number and submits, and
 * the screen shows progress, field errors or moves on. Input is checked through
 * PhoneRegisterViewModel, which sends the request on a background thread when validation passes
 * and reports back through the PhoneRegisterView callbacks. Each callback hops to the UI thread
 * before it touches views. The chosen country arrives as a PhoneCodeEvent and is kept in
 * selectedPhoneCode, which supplies the code that is sent.
 */
package com.alvafen.app.validation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvafen.R;
import com.alvafen.app.AviOnActivity;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.device.DashboardActivity_;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.session.LogoutRunner;
import com.alvafen.bus.PhoneCodeEvent;
import com.alvafen.domain.Credentials;
import com.alvafen.domain.PhoneCode;
import com.alvafen.domain.User;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.persistence.UserManager;
import com.alvafen.util.FontUtils;
import com.alvafen.util.ViewUtils;
import com.alvafen.utilities.misc.KeyboardUtils;

import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * A screen for registering the user's phone number.
 */
@EActivity(R.layout.activity_phone_register)
public class PhoneRegisterActivity extends AviOnActivity implements Subscriber, PhoneRegisterView {

	private final String TAG = PhoneRegisterActivity.class.getName();

	/**
	 * Set only by onEvent. While it is null, attemptRegisterPhone submits an empty code, so
	 * validation reports the country code as required.
	 */
	private PhoneCode selectedPhoneCode;

	// UI references.
	@ViewById(R.id.subtitle)
	protected TextView subtitle;

	@ViewById(R.id.phone_register_spinner)
	protected LinearLayout mPhoneRegisterSpinner;

	@ViewById(R.id.phone_register_form)
	protected View mPhoneRegisterForm;

	@ViewById(R.id.logout_not_now)
	protected TextView mLogoutNotNowButton;

	@ViewById(R.id.country_code)
	protected EditText mCountryCode;

	@ViewById(R.id.phone_number)
	protected EditText mPhoneNumber;

	@ViewById(R.id.verify)
	protected TextView mVerifyButton;

	// The business logic of this activity.
	@Bean
	protected PhoneRegisterViewModel phoneRegisterViewModel;
	// The current Session this user is running.
	@Bean
	protected AviOnSession session;

	@Bean
	protected LogoutRunner logoutRunner;

	/**
	 * Registered in onStart and unregistered in onStop, so PhoneCodeEvents reach onEvent only
	 * while the screen is started.
	 */
	private EventManager eventManager = new EventManager();

	@AfterInject
	public void afterInject() {
		// Gives the view model its callback target before any view exists; validation and request
		// results all come back through this activity.
		phoneRegisterViewModel.setView(this);
	}

	@AfterViews
	public void afterViews() {
		FontUtils.applyFont(FontUtils.Fonts.LIGHT, subtitle, mCountryCode, mPhoneNumber);
		// Use custom hints for the input fields
		ViewUtils.customHint(mCountryCode, getString(R.string.phone_register_hint_country));
		ViewUtils.customHint(mPhoneNumber, getString(R.string.phone_register_verify));

		mPhoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// Submits the form like the verify button when the keyboard action carries the
				// verify id or Enter arrives as IME_NULL; returning true consumes the event.
				if (id == R.id.verify || id == EditorInfo.IME_NULL) {
					attemptRegisterPhone();
					return true;
				}
				return false;
			}
		});

		mVerifyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptRegisterPhone();
			}
		});

		mLogoutNotNowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				KeyboardUtils.dismissKeyboard(PhoneRegisterActivity.this, mCountryCode);
				gotoDashboard();
			}
		});

		// When verification is mandatory, this replaces the not-now listener set above, because a
		// view keeps only its last click listener. The user can then log out but cannot skip to
		// the dashboard.
		if (User.getInstance().getCredentials().isPhoneMandatoryVerification()) {
			mLogoutNotNowButton.setText(R.string.logout);
			mLogoutNotNowButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AviOnLogger.d(TAG, "Logging out");
					logoutRunner.logout();
				}
			});

		}

		mCountryCode.requestFocus();
	}

	/**
	 * Attempts to register the phone specified by the register form. If there
	 * are form errors (missing fields), the errors are presented and no actual
	 * register attempt is made.
	 */
	public void attemptRegisterPhone() {
		// Reset errors.
		mCountryCode.setError(null);
		mPhoneNumber.setError(null);

		// Example: with no country picked, countryCode is empty, and validatePhoneInfo fails with
		// a required error on the country field, reported through onPhoneRegisterError.
		String countryCode = selectedPhoneCode != null ? selectedPhoneCode.getFormattedCode() : "";
		String phoneNumber = mPhoneNumber.getText().toString();

		boolean ok = phoneRegisterViewModel.validatePhoneInfo(countryCode, phoneNumber);

		if (ok) {
			KeyboardUtils.dismissKeyboard(PhoneRegisterActivity.this, mCountryCode);
			registerPhoneInBackground();
		}
	}

	@Background
	protected void registerPhoneInBackground() {
		phoneRegisterViewModel.createPhone();
	}

	private void gotoPhoneValidation() {
		PhoneValidationActivity_.intent(PhoneRegisterActivity.this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
		finish();
	}

	private void gotoDashboard() {
		// Records phone verification as NO and saves the user before starting the session's
		// services. The dashboard then replaces this screen through CLEAR_TOP and finish.
		User.getInstance().getCredentials().setPhoneVerification(Credentials.Verification.NO);
		UserManager.saveCurrentUser();
		session.initializeServices();
		DashboardActivity_.intent(PhoneRegisterActivity.this).flags(Intent.FLAG_ACTIVITY_CLEAR_TOP).start();
		finish();
	}

	private void processErrors() {
		Map<PhoneRegisterViewModel.PhoneRegisterField, String> errors = phoneRegisterViewModel.getErrors();
		EditText errorField;

		// While the app is in the background nothing is shown; the errors stay in the view model
		// map until the next validation clears them.
		if (AviOnApplication.getInstance().isOnBackground()) {
			return;
		}

		// The map keeps insertion order and each field error requests focus, so the last listed
		// field ends up focused. Example: if both inputs are empty, COUNTRY_CODE and then
		// PHONE_NUMBER get errors, and the phone number field holds focus.
		for (PhoneRegisterViewModel.PhoneRegisterField phoneField : errors.keySet()) {
			errorField = null;
			switch (phoneField) {
				case COUNTRY_CODE:
					errorField = mCountryCode;
					break;
				case PHONE_NUMBER:
					errorField = mPhoneNumber;
					break;
				// A connection error belongs to no field, so it is shown as a toast. A field with
				// no case here, such as CANNOT_VERIFY, leaves errorField null and is skipped.
				case NO_CONNECTION:
					Toast.makeText(this, errors.get(phoneField), Toast.LENGTH_SHORT).show();
			}

			if (errorField != null) {
				errorField.setError(errors.get(phoneField));
				errorField.requestFocus();
			}
		}
	}

	@Click(R.id.country_code)
	protected void codeClick() {
		// Opens the country picker with the field's current text, which after a pick is the
		// country name; TAG also serves as the dialog's fragment tag.
		PhoneCodeDialog_.builder().selectedCountry(mCountryCode.getText().toString()).build().show(getFragmentManager(), TAG);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		eventManager.register(this);
	}

	@Override
	protected void onStop() {
		eventManager.unregister(this);
		super.onStop();
	}

	/**
	 * Shows the country name in the field but stores the whole PhoneCode, whose formatted code is
	 * what gets submitted.
	 */
	public void onEvent(PhoneCodeEvent phoneCodeEvent) {
		mCountryCode.setText(phoneCodeEvent.getPhoneCode().getCountry());
		selectedPhoneCode = phoneCodeEvent.getPhoneCode();
	}

	@Override
	public void onPhoneRegisterStarted() {
		// Called from the background request thread, so the view change is posted to the UI
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setInProgress(true);
			}
		});
	}

	@Override
	public void onPhoneRegisterEnded(final boolean validationRequired) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setInProgress(false);

				// The flag is the response's isCountryCodeValid value as passed by createPhone.
				// True opens phone validation; false goes to the dashboard and marks verification
				// as skipped.
				if (validationRequired) {
					gotoPhoneValidation();
				} else {
					gotoDashboard();
				}
			}
		});
	}

	@Override
	public void onPhoneRegisterError() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Also reached on the UI thread from validatePhoneInfo, where runOnUiThread runs
				// the task at once; processErrors then reads the view model's current error map.
				setInProgress(false);
				processErrors();
			}
		});
	}

	@Override
	public void onUnexpectedError() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setInProgress(false);
				Toast.makeText(PhoneRegisterActivity.this, getString(R.string.generic_error), Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	/**
	 * Fades the progress UI and the phone register form in or out.
	 */
	private void setInProgress(final boolean inProgress) {
		// Spinner and form fade in opposite directions over the platform's short animation time.
		// The view fading in is made visible first; the view fading out is hidden in its end listener.
		int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
		if (inProgress) {
			mPhoneRegisterSpinner.setVisibility(View.VISIBLE);
		} else {
			mPhoneRegisterForm.setVisibility(View.VISIBLE);
		}

		mPhoneRegisterSpinner.animate().setDuration(shortAnimTime).alpha(inProgress ? 1 : 0)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						mPhoneRegisterSpinner.setVisibility(inProgress ? View.VISIBLE : View.GONE);
					}
				});

		mPhoneRegisterForm.animate().setDuration(shortAnimTime).alpha(inProgress ? 0 : 1)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						mPhoneRegisterForm.setVisibility(inProgress ? View.GONE : View.VISIBLE);
					}
				});
	}


}
