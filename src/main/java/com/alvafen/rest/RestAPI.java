/*
 * Declares the main server API as AndroidAnnotations REST methods: each maps one HTTP verb and
 * path template to a call, @Path parameters fill the placeholder of the same name, and @Body
 * parameters become the request body. The @Rest annotation fixes the converters, the two
 * interceptors and the request factory that every call shares; RestAPI_ implements these methods
 * on one RestTemplate.
 */
package com.alvafen.rest;

import com.alvafen.app.FCMToken;

import org.androidannotations.rest.spring.annotations.Body;
import org.androidannotations.rest.spring.annotations.Delete;
import org.androidannotations.rest.spring.annotations.Get;
import org.androidannotations.rest.spring.annotations.Path;
import org.androidannotations.rest.spring.annotations.Post;
import org.androidannotations.rest.spring.annotations.Put;
import org.androidannotations.rest.spring.annotations.Rest;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

/**
 * Interceptors run in the order listed, so the Authorization header is already on the request when
 * the request/response logging interceptor receives it.
 */
@Rest(rootUrl="https://api.avi-on.com",
        converters={ FormHttpMessageConverter.class, AvionHttpMessageConverter.class, StringHttpMessageConverter.class},
        interceptors={MyAuthInterceptor.class, ReqResLoggingInterceptor.class},
        requestFactory = AviOnRequestFactory.class)
public interface RestAPI
{
    // Exposes the shared template, so a caller can change converters, interceptors or the error
    // handler for every later call.
    RestTemplate getRestTemplate();

    @Post("/locations/{pid}/changes")
    PushChangesResponse pushChanges(@Body PushChanges changes, @Path long pid);

    // Parameter order differs from placeholder order; binding is by name, so renaming a parameter
    // without changing the template breaks the call.
    @Get("/locations/{pid}/changes?updated_at={updatedAt}&page={page}&more={more}")
    LocationsChangeResponse getChanges(@Path long updatedAt, @Path String page, @Path long pid, @Path int more);

    @Get( "/locations/{pid}/avids" )
    AvidRequestResponse getAvidsRanges(@Path long pid);

    @Post( "/locations/{pid}/avids")
    AvidRequestResponse requestMoreRanges(@Body AvidRangeRequestBody body, @Path long pid);

    @Post("/changes/regenerate")
    LocationsChangeResponse regenerateChanges();

    // The type=OTA query part is fixed in the template; only firmId varies.
    @Get("/firmwares/{firmId}/download?type=OTA")
    FirmwareImage getFirmwareImageURL(@Path int firmId);

    @Put("/user")
    void changeEmail(@Body ChangeEmailRequest request);

    @Post("/user/resend")
    void resendValidationEmail();

    @Put("/locations/{locationAvid}/{entityType}/{entityId}/upload")
    LocationsChangeResponse sendImage(@Path long locationAvid, @Path String entityType,
                                      @Path long entityId, @Body ImageChange change);

    @Get("/user")
    FetchUserResponse fetchUser();

    // PUT on /sessions is the one request MyAuthInterceptor sends with the refresh token instead
    // of the authentication token; changing the verb or path here changes which token is sent.
    @Put("/sessions")
    CreateSessionResponse updateSession();

    @Delete("/sessions")
    void deleteSession();

    // POST and DELETE on /sessions get the ordinary Token header, or keep one the caller already
    // set.
    @Post("/sessions")
    CreateSessionResponse createSession(@Body CreateSession createSession);

    @Post("/phone")
    CreatePhoneResponse createPhone(@Body CreatePhone createPhoneRequest);

    @Get("/products")
    Products getAllProducts();

    @Post("/phone/confirmation")
    void validatePhone(@Body ValidatePhone validatePhoneRequest);

    @Post("/users")
    CreateUserResponse createUser(@Body CreateUser createUserRequest);

    @Post("/push_notifications/token")
    void sendPushNotificationToken(@Body FCMToken token);

    @Post( "/push_notifications/test")
    void firePushNotificationTest();

    @Post( "/locations/{pid}/products_cache")
    void refreshProductsCache(@Path long pid);

    @Post("/rating_info")
    void updateRatingInfo(@Body RatingInfo newRatingInfo);

    @Get("/rating_info")
    RatingResponse getRatingInfoAndConfiguration();

}
