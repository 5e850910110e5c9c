/*
 * Declares an exception with a fixed message for locked change pushes.
 */
package com.alvafen.util

class PushChangesLockedException : Exception("Push changes locked exception")
