/*
 * Holds an error description and numeric code, both fixed once at construction.
 */
package com.alvafen.app.login

class BaseLoginError(errorDescription: String, errorCode: Int) {
    val errorDescription : String
    val errorCode : Int

    init {
        this.errorDescription = errorDescription
        this.errorCode = errorCode
    }
}
