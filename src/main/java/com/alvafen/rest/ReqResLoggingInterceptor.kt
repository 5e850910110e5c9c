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
        val timeStart = Date().time
        val response = execution.execute(request, body)
        val timeEnd = Date().time
        val apiCallEvent = ApiCallEvent(
                androidId = requestFactory.ANDROID_ID,
                androidVersion = requestFactory.ANDROID_VERSION,
                androidModel = requestFactory.ANDROID_MODEL,
                androidName = application.versionName,
                androidBranding = requestFactory.BRANDING.removeSuffix("; "),
                httpVerb = request.method.name,
                uri = request.uri.path,
                httpStatus = response.rawStatusCode,
                latency = (timeEnd - timeStart),
                retries = getRetries(request.uri.path, request.method.name),
                isBleMeshActive = application.bleService.isMeshActive,
                bearerToken = request.headers.authorization
        )
        AviOnApplication.logEvent(apiCallEvent, application)
        Log.d(TAG, apiCallEvent.toString())
        return response
    }

    private fun getRetries(path: String, method: String): Int {
        return if (path == "/products") {
            application.changesService.getProductsRetryCount
        } else if (path == "/changes" && method == "GET") {
            application.changesService.getAllChangesRetryCount
        } else if (path == "/changes" && method == "POST") {
            application.changesService.changesExecutor.getPendingChangesHighestRetry()
        } else {
            0
        }
    }

    companion object {
        private val TAG = ReqResLoggingInterceptor::class.java.simpleName
    }
}
