/*
 * Keeps the active location's inclusive min/max ID bounds for devices and groups in a singleton,
 * fetches new bounds through the REST client and picks the next free ID. Public reads first call
 * setupRanges, which copies the first and last entry of the stored range lists into the four
 * fields. Both request methods run under the lock: they post Loading, write the fetched lists into
 * the user's location, persist the user, refresh the fields, post the outcome and release the lock
 * in finally. A bound of -1 marks a range type as used up.
 */
package com.alvafen.app.changes

import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.settings.model.ActionLiveData
import com.alvafen.domain.User
import com.alvafen.net.RemoteExecutor
import com.alvafen.persistence.UserManager
import com.alvafen.rest.AvidRangeRequestBody
import com.alvafen.rest.RestAPI
import com.alvafen.util.Resource
import org.androidannotations.annotations.EBean
import org.androidannotations.rest.spring.annotations.RestService
import org.springframework.web.client.RestTemplate

@EBean(scope = EBean.Scope.Singleton)
open class AvidsRangesManager : RemoteExecutor() {

    /**
     * Fallback bounds, kept until setupRanges finds stored lists; areDefaultRanges compares
     * against these exact literals, so a change here must be matched there.
     */
    var deviceMinRange = 32896
    var deviceMaxRange = 65407
    var groupMinRange = 256
    var groupMaxRange = 24575


    /**
     * Filled in by AndroidAnnotations; getRestTemplate dereferences it with !!, and when it is
     * null the request methods post nothing after Loading.
     */
    @RestService
    @JvmField
    protected var myRestClient: RestAPI? = null

    /////////////////////////////////////////////////////////////////////////
    /////                          GET RANGES                           /////
    /////////////////////////////////////////////////////////////////////////

    fun getMinRange(rangeType: RangeType, user: User): Int {
        // The refresh means the result is the stored list's first entry whenever one exists.
        setupRanges(user)
        return when (rangeType) {
            RangeType.DEVICE -> {
                deviceMinRange
            }
            RangeType.GROUP -> {
                groupMinRange
            }
        }
    }

    /**
     * With default bounds the location's own generator picks the ID, otherwise the highest
     * in-range ID plus one is used; areDefaultRanges reads the fields as the last setupRanges left
     * them.
     */
    fun getNextID(rangeType: RangeType): Long {
        return if (areDefaultRanges(rangeType)) {
             when (rangeType) {
                RangeType.GROUP -> {
                    session.currentLocation.getNextGroupId(
                        this,
                        User.getInstance()
                    )
                }
                RangeType.DEVICE -> {
                    session.currentLocation.getNextDeviceId(
                        this,
                        User.getInstance()
                    )
                }
            }
        } else {
            getNextAvidWithRange(rangeType)
        }
    }

    /**
     * Only non-empty lists in the reply replace stored ones, so a reply with just a device range
     * keeps the group range. If the lock is held the call only logs; an empty avids list makes
     * first() throw, which posts Failure.
     */
    fun requestMoreRanges(rangeType: RangeType, avidsRangesObtained: ActionLiveData<Resource<Boolean>>) {
        AviOnLogger.d(TAG, "requestiong new ranges..")
        try {
            if (!isLocked()) {
                lock()
                avidsRangesObtained.postValue(Resource.Loading())

                val response =
                    myRestClient?.requestMoreRanges(
                        AvidRangeRequestBody(rangeType.range_type), User.getInstance().activeLocation.pid
                    )

                if (response != null) {
                    if (response.avids.first().device_avids_range.isNotEmpty()) {
                        User.getInstance().activeLocation.rangeAvidsDto?.device =
                            response.avids.first().device_avids_range
                    }
                    if (response.avids.first().group_avids_range.isNotEmpty()) {
                        User.getInstance().activeLocation.rangeAvidsDto?.group =
                            response.avids.first().group_avids_range
                    }

                    val user = User.getInstance()
                    setupRanges(user)
                    UserManager.saveCurrentUser()

                    // Success carries false when either refreshed bound of this type is -1.
                    if (hasMoreAvids(rangeType)) {
                        avidsRangesObtained.postValue(Resource.Success(true))
                    } else {
                        avidsRangesObtained.postValue(Resource.Success(false))
                    }
                }
            } else {
                AviOnLogger.d(TAG, "request new ranges aborted")
            }

        } catch (e: Exception) {
            AviOnLogger.d(TAG, "request new ranges made exception")
            avidsRangesObtained.postValue(Resource.Failure(Throwable("There was an error, try again late")))
        } finally {
            // Runs whether the request succeeded, failed or was skipped.
            unlockIfNeeded()
        }
    }

    /**
     * Posts the same Success(false) that requestMoreRanges gives for a used-up range.
     */
    fun noMoreIdsAvailable(avidsRangesObtained: ActionLiveData<Resource<Boolean>>) {
        avidsRangesObtained.postValue(Resource.Success(false))
    }

    /**
     * Unlike requestMoreRanges, both lists are replaced even when empty, and Success(true) is
     * posted without checking hasMoreAvids.
     */
    fun requestRanges(avidsRangesObtained: ActionLiveData<Resource<Boolean>>) {
        AviOnLogger.d(TAG, "requestiong new ranges..")
        try {
            if (!isLocked()) {
                lock()
                avidsRangesObtained.postValue(Resource.Loading())

                val avidsRanges =
                    myRestClient?.getAvidsRanges(User.getInstance().activeLocation.pid)

                if (avidsRanges != null) {
                    // With a null rangeAvidsDto both assignments are skipped and setupRanges keeps
                    // the previous bounds.
                    User.getInstance().activeLocation.rangeAvidsDto?.device =
                        avidsRanges.avids.first().device_avids_range
                    User.getInstance().activeLocation.rangeAvidsDto?.group =
                        avidsRanges.avids.first().group_avids_range

                    UserManager.saveCurrentUser()

                    setupRanges(User.getInstance())

                    avidsRangesObtained.postValue(
                        Resource.Success(true)
                    )
                }
            } else {
                AviOnLogger.d(TAG, "request new ranges aborted")
            }

        } catch (e: Exception) {
            AviOnLogger.d(TAG, "request new ranges made exception")
            avidsRangesObtained.postValue(Resource.Failure(Throwable("There was an error, try again late")))
        } finally {
            unlockIfNeeded()
        }

    }

    /**
     * Returns one above the highest ID inside the current bounds, or the minimum when none fall
     * inside. Example: group bounds 256..24575 with IDs 300 and 30000 drop 30000 and return 301.
     */
    private fun getNextAvidWithRange(type: RangeType): Long {
        when (type) {
            RangeType.GROUP -> {
                if (session.currentLocation.groups.isEmpty()) {
                    return getMinRange(
                        RangeType.GROUP,
                        User.getInstance()
                    ).toLong()
                } else {
                    var biggestId = 0L

                    session.currentLocation.groups.filter {
                        groupMinRange <= it.aviId && groupMaxRange >= it.aviId
                    }.forEach {
                        if (it.aviId > biggestId) {
                            biggestId = it.aviId
                        }
                    }

                    return if (biggestId == 0L) {
                        groupMinRange.toLong()
                    } else {
                        biggestId.plus(1)
                    }
                }
            }
            RangeType.DEVICE -> {
                // Controllers, devices and rabs share one ID range: the minimum is used only when
                // all three are empty, otherwise the maximum across all three.
                if (session.currentLocation.devices.isEmpty() && session.currentLocation.controllers.isEmpty() && session.currentLocation.rabs.isEmpty()) {
                    return getMinRange(
                        RangeType.DEVICE,
                        User.getInstance()
                    ).toLong()
                } else {
                    var biggestId = 0L

                    session.currentLocation.controllers
                        .filter {
                            deviceMinRange <= it.aviId && deviceMaxRange >= it.aviId
                        }
                        .forEach {
                            if (it.aviId > biggestId) {
                                biggestId = it.aviId
                            }
                        }

                    session.currentLocation.devices
                        .filter {
                            deviceMinRange <= it.aviId && deviceMaxRange >= it.aviId
                        }
                        .forEach {
                            if (it.aviId > biggestId) {
                                biggestId = it.aviId
                            }
                        }

                    session.currentLocation.rabs
                        .filter {
                            deviceMinRange <= it.aviId && deviceMaxRange >= it.aviId
                        }
                        .forEach {
                            if (it.aviId > biggestId) {
                                biggestId = it.aviId
                            }
                        }

                    return if (biggestId == 0L) {
                        deviceMinRange.toLong()
                    } else {
                        biggestId.plus(1)
                    }
                }
            }
        }
        return 0L
    }

    /////////////////////////////////////////////////////////////////////////
    /////                            UTILS                              /////
    /////////////////////////////////////////////////////////////////////////



    fun isAvidInRange(avid: Long, user: User, rangeType: RangeType): Boolean {

        setupRanges(user)

        // A used-up range rejects every ID, even one lying between the stored bounds.
        if (!hasMoreAvids(rangeType)) {
            return false
        }

        return when (rangeType) {
            RangeType.DEVICE -> {
                // Both bounds are inclusive: with 32896..65407, 32896 and 65407 both count.
                deviceMinRange <= avid && avid <= deviceMaxRange
            }
            RangeType.GROUP -> {
                groupMinRange <= avid && avid <= groupMaxRange
            }
        }
    }

    /**
     * Also true when stored lists happen to hold exactly these values.
     */
    fun areDefaultRanges(rangeType: RangeType): Boolean {
        return when (rangeType) {
            RangeType.GROUP -> {
                groupMaxRange == 24575 &&
                        groupMinRange == 256
            }
            RangeType.DEVICE -> {
                deviceMaxRange == 65407 &&
                        deviceMinRange == 32896
            }
        }
    }

    /**
     * A -1 in either bound marks the type as used up; isAvidInRange and requestMoreRanges rely on
     * this.
     */
    fun hasMoreAvids(rangeType: RangeType): Boolean {
        return when (rangeType) {
            RangeType.GROUP -> {
                groupMinRange != -1 && groupMaxRange != -1
            }
            RangeType.DEVICE -> {
                deviceMinRange != -1 && deviceMaxRange != -1
            }
        }
    }

    /**
     * True when avid is not above the max and within the constant below it. Example: device max
     * 65407, avid 65400 gives 7, true; avid 65390 gives 17, false; avid above the max gives a
     * negative gap, false.
     */
    fun needNewRanges(avid: Long, user: User, rangeType: RangeType): Boolean {

        setupRanges(user)

        return when (rangeType) {
            RangeType.DEVICE -> {
                 (0 <= deviceMaxRange - avid && deviceMaxRange - avid <= MAX_LEFT_RANGES)
            }
            RangeType.GROUP -> {
                (0 <= groupMaxRange - avid && groupMaxRange - avid <= MAX_LEFT_GROUP_RANGES)
            }
        }
    }

    fun getMaxRange(rangeType: RangeType, user: User): Int {
        setupRanges(user)

        return when (rangeType) {
            RangeType.DEVICE -> {
                deviceMaxRange
            }
            RangeType.GROUP -> {
                groupMaxRange
            }
        }
    }

    /**
     * Takes each list's first entry as min and last as max, so a one-element list gives equal
     * bounds. A missing location, DTO or empty list leaves that field unchanged, and as the
     * manager is a singleton that value may come from an earlier location.
     */
    fun setupRanges(user: User) {

        user.activeLocation?.rangeAvidsDto?.device?.firstOrNull()
            ?.let { deviceMinRange = it }

        user.activeLocation?.rangeAvidsDto?.device?.lastOrNull()
            ?.let { deviceMaxRange = it }

        user.activeLocation?.rangeAvidsDto?.group?.firstOrNull()
            ?.let { groupMinRange = it }

        user.activeLocation?.rangeAvidsDto?.group?.lastOrNull()
            ?.let { groupMaxRange = it }


    }

    override fun getTag(): String {
        return TAG
    }

    companion object {
        private val TAG = AvidsRangesManager::class.java.simpleName
        /**
         * Gaps to the maximum at or below which needNewRanges reports true: 10 for devices, 2 for
         * groups.
         */
        const val MAX_LEFT_RANGES = 10
        const val MAX_LEFT_GROUP_RANGES = 2
    }

    override fun getRestTemplate(): RestTemplate {
        return myRestClient!!.restTemplate
    }
}
