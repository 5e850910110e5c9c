/*
 * Request body that carries only a type string for an avid range request.
 */
package com.alvafen.rest

class AvidRangeRequestBody(val type: String)
