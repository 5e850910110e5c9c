/*
 * Times each outgoing REST call made through the Spring request chain, then records it as an
 * analytics event and a debug log line before handing the response back unchanged. The interceptor
 * is a singleton bean whose application and request factory fields are injected before it is used.
 * Device, app and mesh details come from those two fields, while the retry count is looked up from
 * the changes service by path and method.
 */
package com.alvafen.rest

import android.util.Log
import com.alvafen.app.AviOnApplication
import com.alvafen.util.analytics.ApiCallEvent
import java.util.Date
import org.androidannotations.annotations.App
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean
import org.springframework.http.HttpRequest
import org.springframework.http.client.ClientHttpRequestExecution
import org.springframework.http.client.ClientHttpRequestInterceptor
import org.springframework.http.client.ClientHttpResponse

@EBean(scope = EBean.Scope.Singleton)
open class ReqResLoggingInterceptor : ClientHttpRequestInterceptor {

    @App
    lateinit var application: AviOnApplication

    @Bean
    lateinit var requestFactory: AviOnRequestFactory

    override fun intercept(
            request: HttpRequest,
            body: ByteArray,
            execution: ClientHttpRequestExecution
    ): ClientHttpResponse {
        // Wall-clock times bracket only execute, so the duration covers the downstream call; if
        // execute throws, no event is logged and the exception reaches the caller.
        val timeStart = Date().time
        val response = execution.execute(request, body)
        val timeEnd = Date().time
        val apiCallEvent = ApiCallEvent(
                id = requestFactory.ANDROID_ID,
                osVersion = requestFactory.ANDROID_VERSION,
                phoneModel = requestFactory.ANDROID_MODEL,
                appVersion = application.versionName,
                appBranding = requestFactory.BRANDING.removePrefix("; "),
                apiMethod = request.method.name,
                apiPath = request.uri.path,
                apiCode = response.rawStatusCode,
                apiResponseTime = (timeEnd - timeStart),
                apiRetry = getRetries(request.uri.path, request.method.name),
                phoneBleMesh = application.bleService.isMeshActive,
                userToken = ""
        )
        AviOnApplication.logEvent(apiCallEvent, application)
        Log.d(TAG, apiCallEvent.toString())
        return response
    }

    /**
     * Picks a retry counter by request: the exact path /products first, then any path ending in
     * /changes, split by GET or POST; any other call, such as a PUT to /changes, reports 0.
     */
    private fun getRetries(path: String, method: String): Int {
        return if (path == "/products") {
            application.changesService.getProductsRetryCount
        } else if (path.endsWith("/changes") && method == "GET") {
            application.changesService.getAllChangesRetryCount
        } else if (path.endsWith("/changes") && method == "POST") {
            application.changesService.changesExecutor.pendingChangesHighestRetry
        } else {
            0
        }
    }

    companion object {
        private val TAG = ReqResLoggingInterceptor::class.java.simpleName
    }
}
