/*
 * Holds one lighting controller's settings as Gson fields, where only members marked @Expose are
 * serialized, with a Type that decides which fields apply. updateMSControlTime derives
 * msControlTime from initialDelay and caps it by type, and for MC_WONG_SENSOR by firmware through
 * supportExtendedMSControlTime. copyConfigurationFrom copies only the fields that belong to this
 * instance's own type. setReadAt stamps read_at, which needFirstRead checks. duration,
 * motionSensitivity and isActive are aliases that share storage with initialDelay, sensitivity and
 * isOn.
 */
package com.alvafen.domain

import com.alvafen.app.changes.ChangesListener
import com.alvafen.app.changes.ChangesService
import com.alvafen.app.common.HardwareDescriptorUtils
import com.alvafen.persistence.FaultyIntAdapter
import com.google.gson.annotations.Expose
import com.google.gson.annotations.JsonAdapter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

open class ControllerConfiguration {

	/**
	 * The raw alsValue times four, so the default 204 gives 816.
	 */
	fun getAlsUserValue() = getAlsAsUserValue(alsValue)

	@Expose
	open var alsMode: Int = 0
	@Expose
	open var backgroundColor: Long = 0

	@Expose
	open var backgroundColorIndex: Int = 0

	@Expose
	var cct: Int = 0

	@Expose
	open var finalDimming: Int = 0
	@Expose
	open var initialDimming: Int = 0
	@Expose
	open var intensity: Int = 0

	@Expose
	open var is3rdPartyOn: Boolean = false

	@Expose
	var isDuskToDawnActive: Boolean = false

	@Expose
	var isEvent2Active: Boolean = false

	@Expose
	var isPresetMode: Boolean = false

	@Expose
	open var isToneOn: Boolean = false

	@Expose
	open var motionOperationMode: Int = 0

	@Expose
	open var parent: RelatedItem? = null

	@Expose
	open var read_at: String? = null

	@Expose
	open var refreshPeriod: Int = 0

	@Expose
	open var rtcConfigured: Boolean = false

	@Expose
	var scInvalidState: Boolean = false

	@JsonAdapter(FaultyIntAdapter::class)
	@Expose
	var sensitivityPreset: Int = 0

	@Expose
	open var sensorModel: Int? = null

	@Expose
	var standByDim: Int = 0

	@Expose
	var standByDuration: Int = 0

	@Expose
	var standbyCCT: Int = 0

	// A third-party sensor also switches the third-party flag
	@Expose
	open var thirdPartySensor: Boolean = false
		set(value) {
			// Assigning false also clears is3rdPartyOn. Gson writes fields by reflection and does
			// not call this setter, so deserialized data keeps both flags as stored.
			field = value
			is3rdPartyOn = value
		}

	@Expose
	open var initialDelay = DEFAULT_TIME_DELAY1

	@Expose
	open var finalDelay = DEFAULT_TIME_DELAY2

	@Expose
	open var sensitivity = -1

	@Expose
	open var occupancyMode = OccupancyMode.FULL_DIM_RANGE_FIX_DIM.code

	@Expose
	open var alsValue = DEFAULT_ALS

	@Expose
	open var alsControlTime = FIVE_SECONDS

	@Expose
	open var isOn = true

	@Expose
	var photocell = DEFAULT_PHOTOCELL

	@Expose
	var scPresetsDimPercentage = DEFAULT_SC_PRESETS_DIM_PERCENTAGE

	@Expose
	var scClassicDimPercentage = DEFAULT_SC_CLASSIC_DIM_PERCENTAGE

	@Expose
	protected var configuration: MutableMap<String, String> = HashMap()

	@Expose
	var type = Type.GENERIC

	@Expose
	var msControlTime = DEFAULT_CONTROL_TIME

	@Expose
	var durationSensitivity = 0

	@Expose
	var passiveInfrared = 0

	/**
	 * Reads and writes go to initialDelay, so the two names can never disagree. Only the backing
	 * field is serialized.
	 */
	var duration: Int
		get() = initialDelay
		set(value) {
			initialDelay = value
		}

	var motionSensitivity: Int
		get() = sensitivity
		set(value) {
			sensitivity = value
		}

	var isActive: Boolean
		get() = isOn
		set(value) {
			isOn = value
		}

	fun needFirstRead(): Boolean {
		// True only for an MC_WONG_SENSOR whose read_at is null, empty or whitespace. Every other
		// type returns false.
		if (type == Type.MC_WONG_SENSOR && read_at.isNullOrBlank()) return true
		return false
	}

	fun setReadAt(service: ChangesService? = null, item: Item) {
		// The timestamp uses the device's default time zone, and Z appends a numeric offset such
		// as -0500.
		val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
		read_at = format.format(Date(System.currentTimeMillis()))
		// The service and the global listener are notified only when a service is passed. With
		// null, only read_at changes.
		service?.let { s ->
			s.itemUpdated(item)
			ChangesListener.getInstance().notifyChanges(item)
		}
	}

	/**
	 * @return `true` if the sensor type supports MS control times from 5s to 30 minutes
	 */
	fun supportExtendedMSControlTime(
		utils: HardwareDescriptorUtils? = null,
	): Boolean = when (type) {
		Type.MC_WONG_SENSOR -> {
			// With no utils the version passed on is null.
			val avianFirmwareVersion = utils?.avionFirmware
			Firmware.isCandidateVersionNewer(avianFirmwareVersion, EXTENDED_TIME_MCWONG_MIN_FIRMWARE)
		}
		Type.AVI_ON_SENSOR -> true
		else -> false
	}

	/**
	 * Computes the MS control time from the configuration's delay and stores it in [msControlTime].
	 * Without a delay, [DEFAULT_CONTROL_TIME] is returned and nothing is stored.
	 * The control time is kept within 5s to 4min, or 5s to 30min where
	 * [supportExtendedMSControlTime] applies.
	 */
	fun updateMSControlTime(utils: HardwareDescriptorUtils?): Int {
		// A zero delay returns the default without storing it, so msControlTime keeps its previous
		// value.
		if (initialDelay == 0) return DEFAULT_CONTROL_TIME

		// Try to make control time be half the delay time
		var controlTime = initialDelay / 2

		// ... but ensure control time is within the supported range
		val controlTimeMaxValueSeconds = when (type) {
			// Example: an AVI_ON_SENSOR with a 7200 delay gets 3600, which is capped to 1800. An
			// MC_WONG_SENSOR without extended support and a 600 delay gets 300, which is capped to
			// 240.
			Type.AVI_ON_SENSOR -> THIRTY_MIN
			Type.MC_WONG_SENSOR -> if (supportExtendedMSControlTime(utils)) THIRTY_MIN else FOUR_MIN
			else -> FOUR_MIN
		}
		if (controlTime > controlTimeMaxValueSeconds) {
			controlTime = controlTimeMaxValueSeconds
		} else if (controlTime < FIVE_SECONDS) {
			controlTime = FIVE_SECONDS
		}

		// The clamped value is both stored and returned.
		return controlTime.also { msControlTime = it }
	}

	fun copyConfigurationFrom(configuration: ControllerConfiguration?) {
		// A null source leaves this object unchanged. The copied subset depends on this object's
		// type, not the source's, and GENERIC and TIME_KEEPER copy nothing.
		configuration?.let {
			when (type) {
				Type.MC_WONG_SENSOR, Type.AVI_ON_SENSOR -> {
					isOn = configuration.isOn
					is3rdPartyOn = configuration.is3rdPartyOn
					initialDimming = configuration.initialDimming
					initialDelay = configuration.initialDelay
					finalDimming = configuration.finalDimming
					finalDelay = configuration.finalDelay
					sensitivity = configuration.sensitivity
					photocell = configuration.photocell
					motionOperationMode = configuration.motionOperationMode
					occupancyMode = configuration.occupancyMode
					alsMode = configuration.alsMode
					alsValue = configuration.alsValue
					durationSensitivity = configuration.durationSensitivity
					passiveInfrared = configuration.passiveInfrared
					read_at = configuration.read_at
				}

				Type.ECO_SENSOR -> {
					// isActive and duration are aliases of the source's isOn and initialDelay.
					isOn = configuration.isActive
					initialDelay = configuration.duration
					initialDimming = configuration.initialDimming
					cct = configuration.cct
					standbyCCT = configuration.standbyCCT
					standByDim = configuration.standByDim
					standByDuration = configuration.standByDuration
					isDuskToDawnActive = configuration.isDuskToDawnActive
					sensitivity = configuration.sensitivity
					photocell = configuration.photocell
					isEvent2Active = configuration.isEvent2Active
				}

				Type.CREE_BACKLIGHT -> {
					backgroundColor = configuration.backgroundColor
					backgroundColorIndex = configuration.backgroundColorIndex
					intensity = configuration.intensity
					isOn = configuration.isOn
					isToneOn = configuration.isToneOn
				}

				Type.SCENE_CONTROLLER -> {
					isPresetMode = configuration.isPresetMode
					// IntArray assignment shares the source's array, so later element changes
					// through either object show in both.
					scPresetsDimPercentage = configuration.scPresetsDimPercentage
					scClassicDimPercentage = configuration.scClassicDimPercentage
				}

				else -> {}
			}
		}
	}

	/**
	 * Selects the copy subset in copyConfigurationFrom and the control-time cap in
	 * updateMSControlTime.
	 */
	enum class Type {
		GENERIC,
		MC_WONG_SENSOR,
		ECO_SENSOR,
		CREE_BACKLIGHT,
		SCENE_CONTROLLER,
		AVI_ON_SENSOR,
		TIME_KEEPER
	}

	companion object {

		const val FIVE_SECONDS = 5

		/**
		 * Delay defaults and the control times are in seconds: 300 is five minutes and 150 is half
		 * the default initial delay.
		 */
		val DEFAULT_TIME_DELAY1 = 300 // 5 min

		val DEFAULT_TIME_DELAY2 = 120 // 2 min

		val DEFAULT_CONTROL_TIME = 150 // 2.5 min

		/** Default max. control time (4 min) */
		const val FOUR_MIN = 240

		/** Extended max. control time (30 min) */
		const val THIRTY_MIN = 1800

		val DEFAULT_ALS = 204

		/**
		 * Minimum firmware version required for extended MS control times on the MC Wong.
		 */
		const val EXTENDED_TIME_MCWONG_MIN_FIRMWARE = "1.13.1"

		/** Default photocell */
		val DEFAULT_PHOTOCELL = 255

		/**
		 * One percentage per preset slot, four slots.
		 */
		val DEFAULT_SC_PRESETS_DIM_PERCENTAGE = intArrayOf(100, 75, 50, 25)

		val DEFAULT_SC_CLASSIC_DIM_PERCENTAGE = intArrayOf(100, 100, 100, 100)

		/**
		 * Plain scaling with no clamping, so the result is always a multiple of four.
		 */
		fun getAlsAsUserValue(alsValue: Int): Int {
			return alsValue * 4
		}
	}
}
