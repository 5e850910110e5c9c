/*
 * View model that reports how many avids remain in the device or group range and asks the range
 * manager for more. Injected beans supply the range manager and the session. requestMoreAvids runs
 * off the caller's thread and gives avidsRangesObtained to the manager to receive the outcome.
 */
package com.alvafen.app.device

import com.alvafen.app.AviOnSession
import com.alvafen.app.changes.AvidsRangesManager
import com.alvafen.app.changes.RangeType
import com.alvafen.app.common.ViewModel
import com.alvafen.app.settings.model.ActionLiveData
import com.alvafen.domain.User
import com.alvafen.util.Resource
import org.androidannotations.annotations.Background
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean

@EBean
open class SettingsViewModel : ViewModel() {

    companion object {
        private val TAG = SettingsViewModel::class.java.simpleName
    }

    @Bean
    lateinit var avidsRangeManager: AvidsRangesManager

    @Bean
    lateinit var avionSession: AviOnSession

    val avidsRangesObtained: ActionLiveData<Resource<Boolean>> = ActionLiveData()

    fun getAvidsLeft(rangeType: RangeType): Long {
        val nextID = avidsRangeManager.getNextID(rangeType)
        val maxRange = when (rangeType) {
            RangeType.DEVICE -> avidsRangeManager.deviceMaxRange
            RangeType.GROUP -> avidsRangeManager.groupMaxRange
        }
        // The remaining count is max minus next ID, clamped at zero: max 100 and next 120 give
        // -20, which is returned as 0.
        val avidsLeft = maxRange.minus(nextID).toLong()
        return if (avidsLeft < 0) 0 else avidsLeft
    }

    fun getMaxRange(rangeType: RangeType, user: User) = avidsRangeManager.getMaxRange(rangeType, user)

    fun getMinRange(rangeType: RangeType, user: User) = avidsRangeManager.getMinRange(rangeType, user)

    @Background
    open fun requestMoreAvids(rangeType: RangeType) {
        avidsRangeManager.requestMoreRanges(rangeType, avidsRangesObtained)
    }
}
