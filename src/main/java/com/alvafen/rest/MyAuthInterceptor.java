/*
 * Adds an Authorization header to each outgoing Spring REST request from the current user's stored
 * credentials, then logs and forwards the request. The refresh token is used for PUT /sessions and
 * the authentication token everywhere else. Credentials are looked up on every call rather than
 * held, so one shared instance serves all requests.
 */
package com.alvafen.rest;

import android.util.Log;

import com.alvafen.domain.Credentials;
import com.alvafen.domain.User;

import java.io.IOException;

import org.androidannotations.annotations.EBean;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

@EBean(scope = EBean.Scope.Singleton)
public class MyAuthInterceptor implements ClientHttpRequestInterceptor
{

    private static final String AUTHORIZATION = "Authorization";

    public MyAuthInterceptor()
    {
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException
    {
        // Read per request, so a token changed between two calls is used by the next one.
        final User user = User.getInstance();
        final Credentials credentials = user.getCredentials();

        // The path excludes host and query and must match exactly: a PUT to /sessions matches,
        // while /sessions/ or a POST to /sessions does not. This branch adds its header without
        // checking for an existing one.
        if( request.getURI().getPath().equals( "/sessions" ) && request.getMethod().equals( HttpMethod.PUT ) ) {
            // End point is /sessions with PUT method -> add refresh token
            request.getHeaders().add( AUTHORIZATION, "RefreshToken " + credentials.getRefreshToken() );
        } else if( !request.getHeaders().containsKey( AUTHORIZATION ) ) {
            request.getHeaders().add( AUTHORIZATION, "Token " + credentials.getAuthenticationToken() );
        }
        // Only header names are logged so tokens never reach the log
        Log.i( "HEADER", request.getHeaders().keySet().toString() );
        Log.i( "API", request.getURI().toString() );
        // Headers must be in place before execute, which either sends the request or passes it to
        // the next interceptor.
        return execution.execute(request, body);
    }
}
