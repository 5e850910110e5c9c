/*
 * Shared contract for behavior mode enums, which expose their label text through mode.
 */
package com.alvafen.domain

interface BehaviorMode {
    val mode: String
}
