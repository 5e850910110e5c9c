/*
 * Models a loading, successful or failed result; out lets subtypes widen.
 */
package com.alvafen.util

sealed class Resource<out T> {
    class Loading<out T> : Resource<T>()
    data class Success<out T>(val data: T) : Resource<T>()
    data class Failure<out T>(val throwable: Throwable) : Resource<T>()
}
