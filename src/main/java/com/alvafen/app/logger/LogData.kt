package com.alvafen.app.logger

import com.google.gson.annotations.SerializedName

/**
 * One uploaded log file: the whole text of the file, or null when it could not be read.
 */
data class LogData(@SerializedName("logs") val logs: String?)
