/*
 * Spring request interceptor that runs each request, logs its method, path and raw status code,
 * and keeps the latest response's headers for getHeaders. As a singleton it holds only the headers
 * of the most recent response across all requests.
 */
package com.alvafen.rest;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.androidannotations.annotations.EBean;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

@EBean(scope = EBean.Scope.Singleton)
public class LoggingInterceptor implements ClientHttpRequestInterceptor {

    private HttpHeaders headers;

    public LoggingInterceptor() {
    }

    /**
     * Reads the stream to its end into memory and returns its lines joined with no separator,
     * using the platform default charset; an IOException gives an empty string. Example: the body
     * "a\nb" becomes "ab".
     */
    private String stringOf(InputStream inputStream) {
        try {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) > -1) {
                result.write(buffer, 0, length);
            }
            result.flush();

            InputStream inputMark = new ByteArrayInputStream(result.toByteArray());
            inputMark.mark(Integer.MAX_VALUE);

            BufferedReader r = new BufferedReader(new InputStreamReader(inputMark));
            StringBuilder total = new StringBuilder();
            for (String line; (line = r.readLine()) != null; ) {
                total.append(line);
            }
            // Mark and reset act on the in-memory copy, so the stream passed in stays fully
            // consumed.
            inputMark.reset();

            return total.toString();
        } catch (IOException e) {
            return "";
        }
    }

    public HttpHeaders getHeaders() {
        return headers;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        // The request runs first, so a request that throws is not logged and does not change the
        // saved headers.
        ClientHttpResponse response = execution.execute(request, body);
        // Overwritten on every call, so getHeaders returns the headers of the last completed
        // request, whoever made it.
        headers = response.getHeaders();
        // Only the URI path is logged, without host or query string.
        Log.d("REST RESPONSE", request.getMethod() + " " + request.getURI().getPath() + " -> " + response.getRawStatusCode());
        return response;
    }

}
