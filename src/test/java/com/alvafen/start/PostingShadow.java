package com.alvafen.start;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.springframework.http.HttpHeaders;
import org.springframework.http.client.ClientHttpResponse;

import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

/**
 * Host side: Android's HttpURLConnection hands a 401 answer to a POST back like any other status,
 * while the JVM's refuses one (HttpRetryException) once the body went out in fixed-length
 * streaming mode, which the REST template's simple request turns on. This sends the same request
 * with the body buffered by the connection, so the app sees the server's 401 as on a phone.
 */
@Implements(className = "org.springframework.http.client.SimpleBufferingClientHttpRequest", isInAndroidSdk = false)
public class PostingShadow {

    @RealObject
    private Object request;

    @Implementation
    protected ClientHttpResponse executeInternal(HttpHeaders headers, byte[] body) throws Exception {
        Field field = request.getClass().getDeclaredField("connection");
        field.setAccessible(true);
        HttpURLConnection connection = (HttpURLConnection) field.get(request);
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            for (String value : header.getValue()) {
                connection.addRequestProperty(header.getKey(), value);
            }
        }
        connection.connect();
        if (connection.getDoOutput()) {
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        Constructor<?> response = Class.forName("org.springframework.http.client.SimpleClientHttpResponse", true,
                request.getClass().getClassLoader()).getDeclaredConstructor(HttpURLConnection.class);
        response.setAccessible(true);
        return (ClientHttpResponse) response.newInstance(connection);
    }
}
