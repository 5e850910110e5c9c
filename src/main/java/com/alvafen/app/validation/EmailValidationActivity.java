/*
 * Screen that asks the user to verify their email address. It picks one of five layouts of the
 * same views from three inputs: whether a mail was sent, whether the user is new, and the
 * credential flags. It acts as the view for EmailValidationViewModel: send asks for a resend,
 * polling is paused in onPause and re-checked in onResumeFragments, and callbacks either change
 * the screen or move on. A validated or skipped check leads to phone validation or the dashboard,
 * and an EmailChangedEvent marks the mail as sent.
 */
package com.alvafen.app.validation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnActivity;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.device.DashboardActivity_;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.session.LogoutRunner;
import com.alvafen.bus.EmailChangedEvent;
import com.alvafen.domain.Credentials;
import com.alvafen.domain.User;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.persistence.UserManager;
import com.alvafen.util.FontUtils;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@SuppressWarnings("deprecation")
@EActivity(R.layout.email_activity_validation)
public class EmailValidationActivity extends AviOnActivity implements EmailValidationView, Subscriber {

	private final String TAG = EmailValidationActivity.class.getName();
	/**
	 * Registered in onCreate and unregistered in onDestroy, so EmailChangedEvent reaches only a
	 * live screen.
	 */
	private EventManager eventManager = new EventManager();
	@Bean
	protected EmailValidationViewModel viewModel;
	@Bean
	protected AviOnSession session;
	@Bean
	protected LogoutRunner logoutRunner;

	@Extra
	protected boolean isNewUser = false;

	@ViewById
	protected TextView title;

	@ViewById(R.id.main_text)
	protected TextView mainText;

	@ViewById
	protected TextView send;

	@ViewById
	protected TextView wrong;

	@ViewById(R.id.logout_not_now)
	protected TextView logoutNotNow;

	@ViewById(R.id.progress_status)
	protected View mProgressStatusView;

	@ViewById
	protected View container;

	/**
	 * Survives recreation through the saved-instance bundle, unlike emailValidated, which resets
	 * to false.
	 */
	@InstanceState
	protected boolean emailSent = false;

	private boolean emailValidated = false;

	@AfterInject
	public void afterInject() {
		// Must run before any view-model call, because the view model reports results back to this
		// view.
		viewModel.setView(this);
		viewModel.setVerificationType(ValidationViewModel.VerificationType.EMAIL);

	}

	@SuppressWarnings("unused")
	@AfterViews
	public void afterViews() {
		FontUtils.applyFont(title, FontUtils.Fonts.LIGHT);
		FontUtils.applyFont(mainText, FontUtils.Fonts.LIGHT);


		// validationFlow reads the already-showed flag before it is set here. A new user with
		// mandatory verification therefore gets the first screen once, and the returning screen on
		// later visits.
		validationFlow();
		User.getInstance().getCredentials().setEmailMandatoryVerificationAlreadyShowed(true);
	}

	@Click(R.id.logout_not_now)
	public void logoutNotNow() {
		// Null credentials or mandatory verification fall through to the logout branch. Only
		// optional verification lets the user skip it.
		if (User.getInstance().getCredentials() != null && !User.getInstance().getCredentials().isEmailMandatoryVerification()) {
			//No Email Verification Mandatory
			User.getInstance().getCredentials().setEmailVerification(Credentials.Verification.NO.name());
			UserManager.saveCurrentUser();
			checkForPhoneValidationFlow();
		} else {
			AviOnLogger.d(TAG, "Logging out");
			logoutRunner.logoutLocalAfterCrash();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		eventManager.register(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		eventManager.unregister(this);
	}

	@SuppressWarnings("unused")
	public void onEvent(EmailChangedEvent event) {
		// Sent after the address is changed elsewhere; the screen switches to the mail-sent
		// layout.
		emailSent = true;
		validationFlow();

	}

	@Override
	protected void onPause() {
		super.onPause();
		viewModel.pausePolling();
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		// Re-checks validation whenever the screen returns, for example after the user follows the
		// mail link in another app.
		viewModel.checkIfValidated();
	}

	@UiThread
	@Override
	public void onValidationEmailResentFail() {
		showMessage(R.string.resend_email_error);
		showProgress(false);
	}

	@UiThread
	@Override
	public void onValidationEmailResentSuccess() {
		emailSent = true;
		setEmailSentScreen();
		showProgress(false);
	}

	@UiThread
	@Override
	public void onValidationSuccess() {
		emailValidated = true;
		checkForPhoneValidationFlow();
	}

	@Click
	public void send() {
		viewModel.resendValidationEmail(User.getInstance().getEmail());
		// The progress view stays up until a resend callback hides it.
		showProgress(true);
	}

	@UiThread
	protected void setEmailSentScreen() {
		title.setText(R.string.email_validation_email_sent);
		mainText.setText(getString(R.string.email_validation_email_sent_detail, User.getInstance().getEmail()));
		send.setVisibility(View.INVISIBLE);
		wrong.setVisibility(View.INVISIBLE);
		logoutNotNow.setVisibility(View.INVISIBLE);
	}

	@UiThread
	protected void setMandatoryScreen() {
		title.setText(R.string.welcome);
		mainText.setText(getString(R.string.security_email_sent));
		send.setVisibility(View.VISIBLE);
		wrong.setVisibility(View.VISIBLE);
		logoutNotNow.setVisibility(View.VISIBLE);
		logoutNotNow.setText(getString(R.string.not_user_logout, User.getInstance().getEmail()));
	}

	@UiThread
	protected void setNewUserMandatoryFirstScreen() {
		title.setText(R.string.welcome);
		mainText.setText(getString(R.string.security_email_sent));
		send.setVisibility(View.INVISIBLE);
		wrong.setVisibility(View.INVISIBLE);
		logoutNotNow.setVisibility(View.INVISIBLE);
	}

	@UiThread
	protected void setNewUserMandatoryReturningScreen() {
		title.setText(R.string.welcome);
		mainText.setText(getString(R.string.security_email_sent));

		send.setVisibility(View.VISIBLE);
		wrong.setVisibility(View.VISIBLE);
		logoutNotNow.setVisibility(View.VISIBLE);
		logoutNotNow.setText(getString(R.string.not_user_logout, User.getInstance().getEmail()));
	}

	@UiThread
	protected void setOptionalScreen() {
		title.setText(R.string.be_secure);
		mainText.setText(R.string.secure_account);
		send.setText(R.string.send_verification_mail);
		logoutNotNow.setText(R.string.not_now);

		send.setVisibility(View.VISIBLE);
		wrong.setVisibility(View.VISIBLE);
		logoutNotNow.setVisibility(View.VISIBLE);
	}

	protected void validationFlow() {
		// Branch order matters. A sent mail always wins, and the returning case must come before
		// the first-screen case. Example: a new user with mandatory verification who has not yet
		// been shown this screen gets the first screen, with all three buttons hidden.
		if (emailSent) {
			setEmailSentScreen();

		} else if (isNewUser && User.getInstance().getCredentials().isEmailMandatoryVerification() && User.getInstance().getCredentials().isEmailMandatoryVerificationAlreadyShowed()) {
			setNewUserMandatoryReturningScreen();

		} else if (isNewUser && User.getInstance().getCredentials().isEmailMandatoryVerification()) {
			setNewUserMandatoryFirstScreen();

		} else if (User.getInstance().getCredentials().isEmailMandatoryVerification()) {
			setMandatoryScreen();

		} else {
			setOptionalScreen();
		}
	}

	private void checkForPhoneValidationFlow() {
		if (viewModel.needPhoneVerification()) {
			gotoPhoneValidation();
		} else {
			gotoDashboard();
		}
	}

	private void gotoDashboard() {
		// emailValidated is set only by onValidationSuccess, so the skip path saves the user
		// without marking the email verified.
		if (emailValidated) {
			User.getInstance().getCredentials().setEmailVerified(true);
		}
		UserManager.saveCurrentUser();
		// Location and session services are started before the dashboard opens.
		aviOnApplication.getLocationService().start();
		session.initializeServices();

		DashboardActivity_.intent(this)
		.flags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
		.start();

		// Finishing removes this screen, so back navigation from the dashboard does not return
		// here.
		finish();
	}

	private void gotoPhoneValidation() {
		PhoneRegisterActivity_.intent(this)
		.flags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
		.start();
		finish();
	}

	private void showProgress(final boolean show) {
		int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
		// Cross-fades the progress view against the content. Visibility switches only when each
		// fade ends, so both stay visible during the animation.
		mProgressStatusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mProgressStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});
		container.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				container.setVisibility(show ? View.GONE : View.VISIBLE);
			}
		});
	}

	@Click
	public void wrong() {
		// Unlike the other exits, this does not finish, so the change-email screen opens on top of
		// this one.
		ChangeEmailActivity_.intent(this)
		.flags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
		.start();
	}
}
