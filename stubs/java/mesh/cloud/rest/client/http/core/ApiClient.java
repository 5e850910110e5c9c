// Stand-in for mesh.cloud.rest.client.http.core.ApiClient (the mesh vendor's cloud REST client): sends JSON requests over HTTP on a worker thread and hands each answer to a callback.
package mesh.cloud.rest.client.http.core;

import android.util.Log;

import com.calterex.internal.mesh.client.api.ApiException;
import com.calterex.internal.mesh.client.api.config.ApiConfig;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ApiClient {
    private static final String TAG = "ApiClient";
    private static final ApiClient INSTANCE = new ApiClient();
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    private final AtomicInteger nextRequestId = new AtomicInteger(1);
    final ExecutorService executor = Executors.newCachedThreadPool();

    public interface Callback {
        void onComplete(ApiResponse apiResponse) throws ApiException;
    }

    public static class ApiResponse {
        public final int statusCode;
        public final int requestId;
        public final String body;
        public final String errorBody;

        ApiResponse(int statusCode, int requestId, String body, String errorBody) {
            this.statusCode = statusCode;
            this.requestId = requestId;
            this.body = body;
            this.errorBody = errorBody;
        }
    }

    public static ApiClient getInstance() {
        return INSTANCE;
    }

    public String escapeString(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /** Reads JSON with snake_case keys into cls (the callers name no container type). */
    public static Object deserialize(String json, String containerType, Class<?> cls) throws ApiException {
        try {
            return GSON.fromJson(json, cls);
        } catch (JsonParseException e) {
            throw new ApiException(500, e.getMessage());
        }
    }

    /** Starts the request and returns its request id; the callback gets the answer. */
    public Integer invokeAPI(String basePath, String path, String method, Map<String, String> queryParams, Object body,
            Map<String, String> headerParams, String contentType, Callback callback) throws ApiException {
        StringBuilder url = new StringBuilder(basePath).append(path);
        String separator = "?";
        for (Map.Entry<String, String> param : queryParams.entrySet()) {
            url.append(separator).append(escapeString(param.getKey())).append('=').append(escapeString(param.getValue()));
            separator = "&";
        }
        try {
            new URL(url.toString());
        } catch (IOException e) {
            throw new ApiException(400, e.getMessage());
        }
        final int requestId = nextRequestId.getAndIncrement();
        final String json = body == null ? null : GSON.toJson(body);
        executor.execute(() -> complete(callback, request(url.toString(), method, json, headerParams, contentType, requestId)));
        return requestId;
    }

    void complete(Callback callback, ApiResponse response) {
        try {
            callback.onComplete(response);
        } catch (ApiException e) {
            Log.e(TAG, "request " + response.requestId + " failed: " + e.getMessage());
        }
    }

    /** Runs one HTTP exchange on the calling thread; a connection failure gives status 0. */
    ApiResponse request(String url, String method, String json, Map<String, String> headerParams, String contentType,
            int requestId) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(ApiConfig.getTimeout());
            connection.setReadTimeout(ApiConfig.getTimeout());
            for (Map.Entry<String, String> header : headerParams.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (json != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            String text = read(ok ? connection.getInputStream() : connection.getErrorStream());
            return new ApiResponse(status, requestId, ok ? text : null, ok ? null : text);
        } catch (IOException e) {
            return new ApiResponse(0, requestId, null, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return null;
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.size() == 0 ? null : out.toString("UTF-8");
        }
    }
}
