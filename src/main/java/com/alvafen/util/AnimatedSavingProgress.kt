/*
 * Holds the text and state of a saving-progress display, and its companion estimates how long the
 * remaining configuration messages will take at a fixed duration per message.
 */
package com.alvafen.util

import android.content.Context
import com.alvafen.R
import com.alvafen.domain.ControllerConfiguration

class AnimatedSavingProgress(
    var updateProgres: String = "",
    val remainingTime: String = "",
    var savingState: Int = 0
) {

    companion object {
        const val MESSSAGES_PER_SCHEDULE = 3
        const val TWO_MIN = 1000 * 60 * 2
        const val ONE_MIN = 1000 * 60
        val MESSAGE_DURATION_TIME_MILLIS = 1500

        /**
         * Multiplies the messages left by 1500 ms and picks a string: total 100 and current 10
         * give 135000 ms, which is at least two minutes, so the count passed is 135000 / 60 / 1000
         * = 2 by integer division; current above total gives a negative value and the
         * under-one-minute text.
         */
        fun getRemainingTime(current: Int, total: Int, context: Context): String {
            val remainingTimeMillis = (total - current) * MESSAGE_DURATION_TIME_MILLIS
            return when {
                remainingTimeMillis < ONE_MIN -> context.getString(R.string.less_one_min)
                remainingTimeMillis < TWO_MIN -> context.getString(R.string.less_two_min)
                remainingTimeMillis >= TWO_MIN -> context.getString(R.string.more_two_mins, (remainingTimeMillis / 60) / 1000)
                else -> "Error"
            }
        }


        /**
         * Counts fixed configuration messages by controller type plus three per schedule: an
         * MC_WONG_SENSOR with 2 schedules gives 11 + 6 = 17, an AVI_ON_SENSOR list has 13 entries,
         * and other types count schedules only.
         */
        fun getAllConfigurationMaxMessages(
            controllerConfiguration: ControllerConfiguration,
            schedulesGotMessagesCount: Int
        ): Int {
            val msgsConf: List<String> = when (controllerConfiguration.type) {
                ControllerConfiguration.Type.MC_WONG_SENSOR -> listOf(
                    "DIM1", "DIM2", "TIME1", "TIME2", "SENSIVITY",
                    "PHOTOCELL", "SENSOR_MODE", "OCCUPANCY", "ALS_MODE",
                    "MMS_ACTIE", "ASSOCIATED_DEVICE"
                )
                ControllerConfiguration.Type.AVI_ON_SENSOR -> listOf(
                    "DIM1", "DIM2", "TIME1", "TIME2", "SENSIVITY",
                    "PHOTOCELL", "SENSOR_MODE", "OCCUPANCY", "ALS_MODE",
                    "ALX_LUX", "GUEST_MMS" ,"SENSIVITY", "ASSOCIATED_DEVICE"
                )
                else -> listOf()
            }

            return msgsConf.size + (schedulesGotMessagesCount * MESSSAGES_PER_SCHEDULE)
        }
    }
}
