/*
 * Outcomes of a server check; login and registration succeed only on NONE.
 */
package com.alvafen.app.login

enum class ServerIssues {
    CHANGES_ERROR,
    PRODUCTS_ERROR,
    GENERIC_ERROR,
    NONE,
    NO_RESPONDING,
    TOO_MANY_REQUEST,
    UNAUTHORIZED
}
