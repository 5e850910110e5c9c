/*
 * Spring REST interceptor, kept as one shared instance, that repeats requests to the products path
 * until the response carries the cache timestamp header; requests to other paths run once.
 */
package com.alvafen.rest

import com.alvafen.utilities.misc.ThreadUtils
import org.androidannotations.annotations.EBean
import org.springframework.http.HttpRequest
import org.springframework.http.client.ClientHttpRequestExecution
import org.springframework.http.client.ClientHttpRequestInterceptor
import org.springframework.http.client.ClientHttpResponse

@EBean(scope = EBean.Scope.Singleton)
open class CachedProductsInterceptor : ClientHttpRequestInterceptor {

    override fun intercept(request: HttpRequest, body: ByteArray, execution: ClientHttpRequestExecution): ClientHttpResponse {
        var response = execution.execute(request, body)

        val requestUri = request.uri
        if (PRODUCTS_PATH == requestUri.path) {
            var i = 0
            // There are at most three retries, so the worst case is four requests and 15 s of
            // sleep, after which the last response is returned even if it still lacks the header.
            while (!response.headers.containsKey(HEADER_CACHED_AT) && i < 3) {
                response.close()
                ThreadUtils.sleepInMillis(DELAY_GET_PRODUCTS)
                response = execution.execute(request, body)
                i++
            }
        }

        return response
    }

    companion object {

        const val PRODUCTS_PATH = "/products"
        const val DELAY_GET_PRODUCTS: Long = 5000 // 5 sec
        const val HEADER_CACHED_AT = "x-product-cached-at"
    }
}
