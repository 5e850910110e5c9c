/*
 * Immutable value pairing a name with a link string; equality compares both fields.
 */
package com.alvafen.domain

data class ExternalLinkConfiguration(
    val name: String,
    val link: String
)
