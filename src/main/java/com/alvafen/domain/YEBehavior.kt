package com.alvafen.domain

/**
 * Constants of the YE sensor behaviours (delay on, delay off, quiet mode) that [Behavior] carries.
 */
class YEBehavior {

    companion object {
        /** Quiet mode durations are kept in milliseconds; this turns them into seconds. */
        const val MS_DIMMING_CONVERSION = 0.001
    }
}
