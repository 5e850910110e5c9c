/*
 * Maps exceptions from server calls onto ServerIssues categories. getAllChangesErrorCause picks a
 * branch by exception type, passing an AvionServerIssue's genericError or an HTTP status exception
 * to getServerIssues, and treating socket timeouts as no response and anything else as
 * GENERIC_ERROR.
 */
package com.alvafen.app.login

import com.alvafen.app.login.errors.AvionServerIssue
import java.net.SocketTimeoutException
import org.springframework.http.HttpStatus
import org.springframework.web.client.HttpStatusCodeException

class ServerIssuesHandler {

    companion object {
        fun getAllChangesErrorCause(ex: Exception): ServerIssues {
            return if (ex is AvionServerIssue) {
                getServerIssues(ex.genericError)
            } else if (ex is HttpStatusCodeException) {
                getServerIssues(ex)
            } else if (ex is SocketTimeoutException) {
                ServerIssues.NO_RESPONDING
            } else {
                ServerIssues.GENERIC_ERROR
            }
        }

        fun getServerIssues(exception: HttpStatusCodeException): ServerIssues {
            // Only three statuses get their own category: a 504 gives NO_RESPONDING, while a 500
            // or a 404 falls through to GENERIC_ERROR.
            return when (exception.statusCode) {
                HttpStatus.GATEWAY_TIMEOUT -> ServerIssues.NO_RESPONDING
                HttpStatus.UNAUTHORIZED -> ServerIssues.UNAUTHORIZED
                HttpStatus.TOO_MANY_REQUESTS -> ServerIssues.TOO_MANY_REQUEST
                else -> ServerIssues.GENERIC_ERROR
            }
        }
    }
}
