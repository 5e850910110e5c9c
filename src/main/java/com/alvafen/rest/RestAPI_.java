/*
 * Implements every RestAPI method on one shared RestTemplate. The constructor sets converters,
 * interceptors and the request factory once; each method then appends its path template to
 * rootUrl, wraps any argument in an HttpEntity, fills {name} placeholders from a map keyed by
 * placeholder name, and calls exchange. Methods with a response type return the parsed body, the
 * others read none. No error handler is set here, so RestTemplate's default one decides which
 * statuses throw unless a caller replaces it through getRestTemplate.
 */
package com.alvafen.rest;

import android.content.Context;

import com.alvafen.app.FCMToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public final class RestAPI_
        implements RestAPI
{

    public RestAPI_(Context context) {
        // Clearing first drops RestTemplate's default converters, so only these three are tried,
        // in this order: the form converter for MultiValueMap bodies, then the custom converter,
        // then plain strings.
        restTemplate.getMessageConverters().clear();
        restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
        restTemplate.getMessageConverters().add(new AvionHttpMessageConverter());
        restTemplate.getMessageConverters().add(new StringHttpMessageConverter());
        // A fresh list replaces the template's own, and interceptors run in the order added: the
        // authorization interceptor sets its header before the logging interceptor receives the
        // request.
        restTemplate.setInterceptors(new ArrayList());
        restTemplate.getInterceptors().add(MyAuthInterceptor_.getInstance_(context));
        restTemplate.getInterceptors().add(ReqResLoggingInterceptor_.getInstance_(context));
        // Both interceptors and the request factory come from process-wide singletons, so every
        // RestAPI_ instance and the logging interceptor share them.
        restTemplate.setRequestFactory(AviOnRequestFactory_.getInstance_(context));
    }

    @Override
    public void changeEmail(ChangeEmailRequest request) {
        HttpEntity<?> requestEntity;
        requestEntity = new HttpEntity<ChangeEmailRequest>(request);
        // A null response type means no body is read; the call returns nothing and reports failure
        // only by exception.
        restTemplate.exchange(rootUrl+"/user", HttpMethod.PUT, requestEntity, null);
    }

    @Override
    public CreatePhoneResponse createPhone(CreatePhone createPhoneRequest) {
        HttpEntity<?> requestEntity;
        requestEntity = new HttpEntity<CreatePhone>(createPhoneRequest);
        ResponseEntity<CreatePhoneResponse> responseEntity = restTemplate.exchange(rootUrl+"/phone", HttpMethod.POST, requestEntity, CreatePhoneResponse.class);
        CreatePhoneResponse result = responseEntity.getBody();
        return result;
    }

    @Override
    public CreateSessionResponse createSession(CreateSession createSession) {
        HttpEntity<?> requestEntity;
        requestEntity = new HttpEntity<CreateSession>(createSession);
        ResponseEntity<CreateSessionResponse> responseEntity = restTemplate.exchange(rootUrl+"/sessions", HttpMethod.POST, requestEntity, CreateSessionResponse.class);
        CreateSessionResponse result = responseEntity.getBody();
        return result;
    }

    @Override
    public CreateUserResponse createUser(CreateUser createUserRequest) {
        HttpEntity<?> requestEntity;
        requestEntity = new HttpEntity<CreateUser>(createUserRequest);
        ResponseEntity<CreateUserResponse> responseEntity = restTemplate.exchange(rootUrl+"/users", HttpMethod.POST, requestEntity, CreateUserResponse.class);
        CreateUserResponse result = responseEntity.getBody();
        return result;
    }

    @Override
    public void deleteSession() {
        // DELETE with no entity sends no body; the interceptor still adds the Token header, since
        // only PUT /sessions takes the refresh token.
        restTemplate.exchange(rootUrl+"/sessions", HttpMethod.DELETE, null, null);
    }

    @Override
    public FetchUserResponse fetchUser() {
        ResponseEntity<FetchUserResponse> responseEntity = restTemplate.exchange(rootUrl+"/user", HttpMethod.GET, null, FetchUserResponse.class);
        FetchUserResponse result = responseEntity.getBody();
        return result;
    }

    @Override
    public void firePushNotificationTest() {
        MultiValueMap<String, Object> requestBody;
        HttpEntity<?> requestEntity;
        requestBody = new LinkedMultiValueMap<String, Object>();
        // The body is an empty MultiValueMap, which the form converter writes as an empty form
        // body.
        requestEntity = new HttpEntity<MultiValueMap>(requestBody);
        restTemplate.exchange(rootUrl+"/push_notifications/test", HttpMethod.POST, requestEntity, null);
    }

    @Override
    public Products getAllProducts() {
        // The returned Products carries both the product list and the credentials from the same
        // response.
        ResponseEntity<Products> responseEntity = restTemplate.exchange(rootUrl+"/products", HttpMethod.GET, null, Products.class);
        Products result = responseEntity.getBody();
        return result;
    }

    @Override
    public AvidRequestResponse getAvidsRanges(long pid) {
        Map<String, Long> urlVariables = new HashMap<String, Long>();
        urlVariables.put("pid", pid);
        // The pid entry fills {pid}; for pid 42 the request is GET rootUrl/locations/42/avids.
        ResponseEntity<AvidRequestResponse> responseEntity = restTemplate.exchange(rootUrl+"/locations/{pid}/avids", HttpMethod.GET, null, AvidRequestResponse.class, urlVariables);
        AvidRequestResponse result = responseEntity.getBody();
        return result;
    }

    @Override
    public LocationsChangeResponse getChanges(long updatedAt, String page, long pid, int more) {
        Map<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("more", more);
        urlVariables.put("pid", pid);
        urlVariables.put("page", page);
        urlVariables.put("updatedAt", updatedAt);
        // Each key names a placeholder: with updatedAt 0, page "2", pid 5 and more 1 the request
        // is GET rootUrl/locations/5/changes?updated_at=0&page=2&more=1.
        ResponseEntity<LocationsChangeResponse> responseEntity = restTemplate.exchange(rootUrl+"/locations/{pid}/changes?updated_at={updatedAt}&page={page}&more={more}", HttpMethod.GET, null, LocationsChangeResponse.class, urlVariables);
        LocationsChangeResponse result = responseEntity.getBody();
        return result;
    }

    @Override
    public FirmwareImage getFirmwareImageURL(int firmId) {
        Map<String, Integer> urlVariables = new HashMap<String, Integer>();
        urlVariables.put("firmId", firmId);
        // Only firmId is substituted; type=OTA is literal text in the URL.
        ResponseEntity<FirmwareImage> responseEntity = restTemplate.exchange(rootUrl+"/firmwares/{firmId}/download?type=OTA", HttpMethod.GET, null, FirmwareImage.class, urlVariables);
        FirmwareImage result = responseEntity.getBody();
        return result;
    }

    @Override
    public RatingResponse getRatingInfoAndConfiguration() {
        ResponseEntity<RatingResponse> responseEntity = restTemplate.exchange(rootUrl+"/rating_info", HttpMethod.GET, null, RatingResponse.class);
        RatingResponse result = responseEntity.getBody();
        return result;
    }

    @Override
    public RestTemplate getRestTemplate() {
        // Returns the live template, so changes made through it apply to every later call on this
        // instance.
        return restTemplate;
    }

    @Override
    public PushChangesResponse pushChanges(PushChanges changes, long pid) {
        HttpEntity<?> requestEntity;
        requestEntity = new HttpEntity<PushChanges>(changes);
        Map<String, Long> urlVariables = new HashMap<String, Long>();
        urlVariables.put("pid", pid);
        // The form and string converters cannot write a PushChanges, so this body depends on the
        // custom converter.
        ResponseEntity<PushChangesResponse> responseEntity = restTemplate.exchange(rootUrl+"/locations/{pid}/changes", HttpMethod.POST, requestEntity, PushChangesResponse.class, urlVariables);
        PushChangesResponse result = responseEntity.getBody();
        return result;
    }

    @Override
    public void refreshProductsCache(long pid) {
        MultiValueMap<String, Object> requestBody;
        HttpEntity<?> requestEntity;
        requestBody = new LinkedMultiValueMap<String, Object>();
        requestEntity = new HttpEntity<MultiValueMap>(requestBody);
        Map<String, Long> urlVariables = new HashMap<String, Long>();
        urlVariables.put("pid", pid);
        // POST with an empty form body and no response type: only the pid placeholder and the
        // response status matter.
        restTemplate.exchange(rootUrl+"/locations/{pid}/products_cache", HttpMethod.POST, requestEntity, null, urlVariables);
    }

    @Override
    public LocationsChangeResponse regenerateChanges() {
        MultiValueMap<String, Object> requestBody;
        HttpEntity<?> requestEntity;
        requestBody = new LinkedMultiValueMap<String, Object>();
        requestEntity = new HttpEntity<MultiValueMap>(requestBody);
        // Same empty form body as the other body-less POSTs, but the response is parsed into
        // LocationsChangeResponse.
        ResponseEntity<LocationsChangeResponse> responseEntity = restTemplate.exchange(rootUrl+"/changes/regenerate", HttpMethod.POST, requestEntity, LocationsChangeResponse.class);
        LocationsChangeResponse result = responseEntity.getBody();
        return result;
    }

    @Override
    public AvidRequestResponse requestMoreRanges(AvidRangeRequestBody body, long pid) {
        HttpEntity<?> requestEntity;
        requestEntity = new HttpEntity<AvidRangeRequestBody>(body);
        Map<String, Long> urlVariables = new HashMap<String, Long>();
        urlVariables.put("pid", pid);
        // Same path as getAvidsRanges; only the verb and the body differ.
        ResponseEntity<AvidRequestResponse> responseEntity = restTemplate.exchange(rootUrl+"/locations/{pid}/avids", HttpMethod.POST, requestEntity, AvidRequestResponse.class, urlVariables);
        AvidRequestResponse result = responseEntity.getBody();
        return result;
    }

    @Override
    public void resendValidationEmail() {
        MultiValueMap<String, Object> requestBody;
        HttpEntity<?> requestEntity;
        requestBody = new LinkedMultiValueMap<String, Object>();
        requestEntity = new HttpEntity<MultiValueMap>(requestBody);
        restTemplate.exchange(rootUrl+"/user/resend", HttpMethod.POST, requestEntity, null);
    }

    @Override
    public LocationsChangeResponse sendImage(long locationAvid, String entityType, long entityId, ImageChange change) {
        HttpEntity<?> requestEntity;
        requestEntity = new HttpEntity<ImageChange>(change);
        Map<String, Object> urlVariables = new HashMap<String, Object>();
        urlVariables.put("entityType", entityType);
        urlVariables.put("entityId", entityId);
        urlVariables.put("locationAvid", locationAvid);
        // Map keys match placeholder names, not parameter order: locationAvid 10, entityType
        // "devices" and entityId 3 give PUT rootUrl/locations/10/devices/3/upload.
        ResponseEntity<LocationsChangeResponse> responseEntity = restTemplate.exchange(rootUrl+"/locations/{locationAvid}/{entityType}/{entityId}/upload", HttpMethod.PUT, requestEntity, LocationsChangeResponse.class, urlVariables);
        LocationsChangeResponse result = responseEntity.getBody();
        return result;
    }

    @Override
    public void sendPushNotificationToken(FCMToken token) {
        HttpEntity<?> requestEntity;
        requestEntity = new HttpEntity<FCMToken>(token);
        restTemplate.exchange(rootUrl+"/push_notifications/token", HttpMethod.POST, requestEntity, null);
    }

    @Override
    public void updateRatingInfo(RatingInfo newRatingInfo) {
        HttpEntity<?> requestEntity;
        requestEntity = new HttpEntity<RatingInfo>(newRatingInfo);
        // POST to the same path that getRatingInfoAndConfiguration reads with GET; no response
        // body is read.
        restTemplate.exchange(rootUrl+"/rating_info", HttpMethod.POST, requestEntity, null);
    }

    @Override
    public CreateSessionResponse updateSession() {
        MultiValueMap<String, Object> requestBody;
        HttpEntity<?> requestEntity;
        requestBody = new LinkedMultiValueMap<String, Object>();
        requestEntity = new HttpEntity<MultiValueMap>(requestBody);
        // PUT /sessions with an empty form body; MyAuthInterceptor matches this exact verb and
        // path and attaches the refresh token instead of the authentication token.
        ResponseEntity<CreateSessionResponse> responseEntity = restTemplate.exchange(rootUrl+"/sessions", HttpMethod.PUT, requestEntity, CreateSessionResponse.class);
        CreateSessionResponse result = responseEntity.getBody();
        return result;
    }

    @Override
    public void validatePhone(ValidatePhone validatePhoneRequest) {
        HttpEntity<?> requestEntity;
        requestEntity = new HttpEntity<ValidatePhone>(validatePhoneRequest);
        restTemplate.exchange(rootUrl+"/phone/confirmation", HttpMethod.POST, requestEntity, null);
    }

    /**
     * One template per RestAPI_ instance, created before the constructor body runs.
     */
    private RestTemplate restTemplate = new RestTemplate();

    private String rootUrl = com.alvafen.BuildConfig.SERVER_URL;

}
