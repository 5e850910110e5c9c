package com.alvafen.rest;

import android.util.Log;

import java.io.IOException;

import org.androidannotations.annotations.EBean;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * Stands in for MyAuthInterceptor on the login client: login and sign-up carry their credentials
 * in the body, so no Authorization header is added.
 */
@EBean(scope = EBean.Scope.Singleton)
public class LoginInterceptor implements ClientHttpRequestInterceptor {

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        Log.i("API", request.getURI().toString());
        return execution.execute(request, body);
    }
}
