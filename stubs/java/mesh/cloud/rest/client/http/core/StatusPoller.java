// Stand-in for mesh.cloud.rest.client.http.core.StatusPoller (the mesh vendor's cloud REST client): polls a request's status link until its data is complete.
package mesh.cloud.rest.client.http.core;

import com.calterex.internal.mesh.client.api.config.ApiConfig;
import com.calterex.internal.mesh.client.api.model.ResponseLink;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Map;

public class StatusPoller {
    private static final StatusPoller INSTANCE = new StatusPoller();
    private static final long POLL_INTERVAL_MS = 1000;

    public static StatusPoller getInstance() {
        return INSTANCE;
    }

    /**
     * GETs the link's status URL up to ApiConfig.getMaxRetries() times. A pending answer is asked
     * again; any other answer goes to the callback, and polling goes on after a completed one only
     * when multiple responses were requested.
     */
    public void pollStatus(ApiClient client, String basePath, String accept, Map<String, String> headerParams,
            Boolean multiple, ResponseLink link, int requestId, ApiClient.Callback callback) {
        String statusUrl = link == null ? null : link.getStatusUrl();
        if (statusUrl == null) {
            return;
        }
        String url = statusUrl.startsWith("http") ? statusUrl : basePath + statusUrl;
        client.executor.execute(() -> {
            for (int attempt = 0; attempt < ApiConfig.getMaxRetries(); attempt++) {
                ApiClient.ApiResponse response = client.request(url, "GET", null, headerParams, accept, requestId);
                boolean pending = response.statusCode == 200 && isPending(response.body);
                if (!pending) {
                    client.complete(callback, response);
                    if (response.statusCode != 200 || !Boolean.TRUE.equals(multiple)) {
                        return;
                    }
                }
                try {
                    Thread.sleep(POLL_INTERVAL_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
    }

    private static boolean isPending(String body) {
        try {
            JsonElement status = new JsonParser().parse(body).getAsJsonObject().get("status");
            return status != null && "Pending".equals(status.getAsString());
        } catch (RuntimeException e) {
            return false;
        }
    }
}
