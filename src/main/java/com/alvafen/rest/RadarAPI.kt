/*
 * REST client contract for the Radar service: AndroidAnnotations supplies the implementation,
 * which sends requests through the named request factory, applies MyAuthInterceptor to each call
 * and converts bodies with the form or Gson converters.
 */
package com.alvafen.rest

import com.alvafen.app.logger.LogData
import com.alvafen.radar.RadarData
import org.androidannotations.rest.spring.annotations.Body
import org.androidannotations.rest.spring.annotations.Get
import org.androidannotations.rest.spring.annotations.Path
import org.androidannotations.rest.spring.annotations.Post
import org.androidannotations.rest.spring.annotations.Rest
import org.springframework.http.converter.FormHttpMessageConverter
import org.springframework.http.converter.json.GsonHttpMessageConverter
import org.springframework.web.client.RestTemplate

@Rest(rootUrl = "https://radar.example",
        converters = arrayOf(FormHttpMessageConverter::class,
                GsonHttpMessageConverter::class),
        interceptors = arrayOf(MyAuthInterceptor::class),
        requestFactory = AviOnRequestFactory::class)
interface RadarAPI {

    /**
     * The device UUID goes in the query string, and the event list is serialized into the JSON
     * body.
     */
    @Post("/track?uuid={UUID}")
    fun trackEvent(@Path UUID: String, @Body events: List<RadarData>): CreateTrackEventResponse

    @Get("/track")
    fun listTrackedEvents(): TrackEventResponse

    @Post("/logs?uuid={UUID}")
    fun sendLog(@Path UUID: String, @Body logs: List<LogData>)


    fun getRestTemplate(): RestTemplate

}
