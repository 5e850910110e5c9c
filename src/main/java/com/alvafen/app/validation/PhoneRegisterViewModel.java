/*
 * Validates the phone form, sends the registration request and turns failures into per-field error
 * messages for the screen. validatePhoneInfo must succeed before createPhone, because it stores
 * the normalized code and number that createPhone sends. Results go to the PhoneRegisterView set
 * through setView, and the error callbacks expect that view to read getErrors afterwards.
 */
package com.alvafen.app.validation;

import android.content.Context;
import android.text.TextUtils;

import com.alvafen.R;
import com.alvafen.rest.CreatePhone;
import com.alvafen.rest.CreatePhoneResponse;
import com.alvafen.rest.HttpResponseErrorException;
import com.alvafen.rest.ResponseErrorHandler;
import com.alvafen.rest.RestAPI;
import com.google.common.collect.Maps;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.rest.spring.annotations.RestService;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.ResourceAccessException;

/**
 * Phone Register View Model
 */
@EBean
public class PhoneRegisterViewModel {

	private static final String K_PLUS_SIGN = "+";
	private static final String K_HYPHEN_CHAR = "-";

	public enum PhoneRegisterField {
		COUNTRY_CODE, PHONE_NUMBER, NO_CONNECTION, CANNOT_VERIFY
	}

	private PhoneRegisterView view;

	@RootContext
	public Context context;

	/**
	 * Keeps insertion order, so errors are read back in the order they were added; cleared at the
	 * start of each validation.
	 */
	Map<PhoneRegisterField, String> errors = Maps.newLinkedHashMap();

	@RestService
	protected RestAPI myRestClient;

	private String countryCode;
	private String phoneNumber;

	/**
	 * Set view instance
	 *
	 * @param view
	 */
	public void setView(PhoneRegisterView view) {
		this.view = view;
	}

	@AfterInject
	protected void afterInject() {
		// Installs ResponseErrorHandler on the REST client's template in place of the template's
		// default error handling.
		myRestClient.getRestTemplate().setErrorHandler(new ResponseErrorHandler());
	}

	@Background
	public void createPhone() {
		try {
			view.onPhoneRegisterStarted();
			// Sends the values stored by the last successful validatePhoneInfo; both stay null if
			// validation never passed.
			CreatePhoneResponse createPhoneResponse = myRestClient.createPhone(new CreatePhone(countryCode, phoneNumber));
			view.onPhoneRegisterEnded(createPhoneResponse.isCountryCodeValid());
		} catch (ResourceAccessException exception) {
			noConnection();
		} catch (HttpResponseErrorException exception) {
			onPhoneRegisterError(exception);
		} catch (HttpClientErrorException exception) {
			view.onUnexpectedError();
		}
	}

	public Map<PhoneRegisterField, String> getErrors() {
		return this.errors;
	}

  /**
   * Validate information regarding phone data inserted to be verified
   */
  public Boolean validatePhoneInfo(String countryCode, String phoneNumber) {
    errors.clear();
    // Hyphens are stripped before the emptiness check, so a number made only of hyphens counts as
    // missing.
    String sanitisedNumber = phoneNumber.replace(K_HYPHEN_CHAR, "");

    if (TextUtils.isEmpty(countryCode)) {
      errors.put(PhoneRegisterField.COUNTRY_CODE, context.getString(R.string.error_field_required));
    }

    if (TextUtils.isEmpty(sanitisedNumber)) {
      errors.put(PhoneRegisterField.PHONE_NUMBER, context.getString(R.string.error_field_required));
    }

    if (errors.isEmpty()) {
      // Example: country code "34" and number "600-12-34" are stored as "+34" and "6001234"; a
      // code that already starts with + is kept as is.
      this.countryCode = countryCode.startsWith(K_PLUS_SIGN) ? countryCode : K_PLUS_SIGN + countryCode;
      this.phoneNumber = sanitisedNumber;
      return Boolean.TRUE;
    } else {
      view.onPhoneRegisterError();
    }

    return Boolean.FALSE;
  }

  /**
   * Process error
   *
   * @param exception
   */
  private void onPhoneRegisterError(HttpResponseErrorException exception) {
    // Only the country_code and phone_number keys map to fields; any other key adds no message but
    // still triggers the error callback.
    for (String fieldName : exception.getError().getError().keySet()) {
      PhoneRegisterField phoneField = null;

      if (fieldName.equals("country_code")) {
        phoneField = PhoneRegisterField.COUNTRY_CODE;
      } else if (fieldName.equals("phone_number")) {
        phoneField = PhoneRegisterField.PHONE_NUMBER;
      }
			if (phoneField != null) {
        Iterator<String> iterator = ((List<String>) exception.getError().getError().get(fieldName)).iterator();
        String errorMessage = "";

        while (iterator.hasNext()) {
          // Messages are joined with the platform line separator and the last separator is cut
          // off, so ["too short", "invalid"] becomes two lines.
          errorMessage += iterator.next() + System.getProperty("line.separator");
        }

        errorMessage = errorMessage.substring(0, errorMessage.lastIndexOf(System.getProperty("line.separator")));
        errors.put(phoneField, errorMessage);
      }

      view.onPhoneRegisterError();
    }
	}

	private void noConnection() {
		// Added without clearing the map, so any field errors left from before stay alongside this
		// one.
		errors.put(PhoneRegisterField.NO_CONNECTION, context.getString(R.string.no_connection));
		view.onPhoneRegisterError();
	}
}
