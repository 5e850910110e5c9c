/*
 * Three kinds of change to a behavior, with no values or lookup helpers attached.
 */
package com.alvafen.domain

enum class BehaviorChange {
    CREATED,
    MODIFIED,
    DELETED
}
