/*
 * Decides which HTTP responses count as errors and turns an error body into an exception. A parsed
 * server error becomes HttpResponseErrorException carrying the status code; an empty or unreadable
 * body becomes a generic RestClientException. RestTemplate calls hasError first and handleError
 * only when it returns true.
 */
package com.alvafen.rest;

import android.util.Log;

import com.alvafen.util.StringUtils;
import com.google.common.io.CharStreams;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStreamReader;

import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.RestClientException;

public class ResponseErrorHandler implements org.springframework.web.client.ResponseErrorHandler
{

    @SuppressWarnings("all")
    private void unknownError() {
        throw new RestClientException("Unknown error");
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void handleError(final ClientHttpResponse response) throws IOException {
        // Reads the raw error body and parses it by hand
        final String body = CharStreams.toString(new InputStreamReader(response.getBody()));

        if (StringUtils.isNullOrEmpty(body)) {

            Log.e(ResponseErrorHandler.class.getSimpleName(),
                    "Empty body with status: " + response.getStatusText());
            // A null or empty body leaves nothing to parse, so the status text is logged and the
            // generic exception thrown.
            unknownError();
        }

        final Gson gson = new GsonBuilder().create();
        ServerErrorResponse errorResponse = null;
        try {
            errorResponse = gson.fromJson(body, ServerErrorResponse.class);
        } catch (final Exception exception) {
            unknownError();
        }
        // A body that parses but has no error field, such as {}, is also treated as unknown.
        if (errorResponse == null || errorResponse.getError() == null) {
            unknownError();
        }
        throw new HttpResponseErrorException(response.getStatusCode(), errorResponse);
    }

    @Override
    public boolean hasError(final ClientHttpResponse response) throws IOException {
        final int rawStatusCode = response.getRawStatusCode();
        // Anything outside 200 to 299 is an error, including 1xx and 3xx: 304 returns true, 204
        // returns false.
        return rawStatusCode < 200 || rawStatusCode >= 300;
    }

}
