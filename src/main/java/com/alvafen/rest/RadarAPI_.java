/*
 * Implements the RadarAPI calls on one RestTemplate aimed at the radar server address from build
 * config. The constructor fixes body conversion, the interceptor and the request factory once.
 * Each method then appends a path to rootUrl, fills any {UUID} placeholder from a map and calls
 * exchange, returning the parsed body when the call names a response type.
 */
package com.alvafen.rest;

import android.content.Context;

import com.alvafen.app.logger.LogData;
import com.alvafen.radar.RadarData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

public final class RadarAPI_
        implements RadarAPI
{

    public RadarAPI_(Context context) {
        // Field initializers run before this body, so restTemplate already exists. Clearing drops
        // the default converters, leaving form encoding first and Gson JSON second; Spring tries
        // converters in list order.
        restTemplate.getMessageConverters().clear();
        restTemplate.getMessageConverters().add(new FormHttpMessageConverter());
        restTemplate.getMessageConverters().add(new GsonHttpMessageConverter());
        restTemplate.setInterceptors(new ArrayList());
        // Only the authorization interceptor is attached, so radar requests carry the same
        // Authorization header as the main API but do not pass through the request/response
        // logging interceptor.
        restTemplate.getInterceptors().add(MyAuthInterceptor_.getInstance_(context));
        restTemplate.setRequestFactory(AviOnRequestFactory_.getInstance_(context));
    }

    @Override
    public RestTemplate getRestTemplate() {
        return restTemplate;
    }

    @Override
    public TrackEventResponse listTrackedEvents() {
        ResponseEntity<TrackEventResponse> responseEntity = restTemplate.exchange(rootUrl+"/track", HttpMethod.GET, null, TrackEventResponse.class);
        TrackEventResponse result = responseEntity.getBody();
        return result;
    }

    @Override
    public void sendLog(String uuid, List<LogData> logs) {
        HttpEntity<?> requestEntity;
        requestEntity = new HttpEntity<List<LogData>>(logs);
        Map<String, String> urlVariables = new HashMap<String, String>();
        urlVariables.put("UUID", uuid);
        // A null response type means no body is read; the {UUID} placeholder is filled from the
        // map entry whose key is UUID.
        restTemplate.exchange(rootUrl+"/logs?uuid={UUID}", HttpMethod.POST, requestEntity, null, urlVariables);
    }

    @Override
    public CreateTrackEventResponse trackEvent(String uuid, List<? extends RadarData> events) {
        HttpEntity<?> requestEntity;
        requestEntity = new HttpEntity<List<? extends RadarData>>(events);
        Map<String, String> urlVariables = new HashMap<String, String>();
        urlVariables.put("UUID", uuid);
        // The event list is written as JSON by the Gson converter, and the response is parsed into
        // CreateTrackEventResponse.
        ResponseEntity<CreateTrackEventResponse> responseEntity = restTemplate.exchange(rootUrl+"/track?uuid={UUID}", HttpMethod.POST, requestEntity, CreateTrackEventResponse.class, urlVariables);
        CreateTrackEventResponse result = responseEntity.getBody();
        return result;
    }

    private RestTemplate restTemplate = new RestTemplate();

    /**
     * URLs are joined by plain concatenation, so this value must not end in a slash that would
     * double the one each path starts with.
     */
    private String rootUrl = com.alvafen.BuildConfig.SERVER_RADAR_URL;

}
