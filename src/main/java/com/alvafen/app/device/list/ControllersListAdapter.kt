/*
 * Shows a device's controllers and Rab items in two expandable sections, "configuration required"
 * first and "configured" second. Everything is kept in one flat list, with the not-configured
 * items at the front and the configured items after them. The two counters mark where each section
 * starts and ends. Adding, updating and removing items keep that split and the sort order, then
 * report positions to the base adapter. Each item row fills in its status text, OTA warning and an
 * optional "last seen" label that refreshes every second; the caller supplies click handling and
 * other decisions through Callback.
 */
package com.alvafen.app.device.list

import android.content.Context
import android.os.CountDownTimer
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView

import com.alvafen.R
import com.alvafen.app.ota.OTAHelperKT
import com.alvafen.domain.Controller
import com.alvafen.domain.ControllerConfiguration.Type.SCENE_CONTROLLER
import com.alvafen.domain.ControllerConfiguration.Type.TIME_KEEPER
import com.alvafen.domain.HardwareDescriptorable
import com.alvafen.domain.Item
import com.alvafen.domain.Rab
import com.alvafen.domain.RemoteStatus.CONFIGURING
import com.alvafen.util.AnimationUtils
import com.alvafen.util.PictureMapper
import com.alvafen.util.ViewUtils

/**
 * The optional SparseIntArray is passed straight to the base adapter, so header expanded states
 * from before can be restored.
 */
class ControllersListAdapter(previousExpandedHeaderState: SparseIntArray? = null) : ExpandableSectionsAdapter(previousExpandedHeaderState) {
    companion object {
        private const val SECTION_NOT_CONFIGURED = 101
        private const val SECTION_CONFIGURED = 102

        /**
         * The booleans are in the same order as initializeSections, not-configured first, so each
         * state lines up with its header.
         */
        fun previousHeadersExpandedStates(notConfiguredIsExpanded: Boolean, configuredIsExpanded: Boolean) = generateHeadersExpandedStateArray(booleanArrayOf(
            notConfiguredIsExpanded,
            configuredIsExpanded
        ))

    }

    /**
     * Can be null: every use goes through a safe call, and without it the list falls back to id
     * ordering, hides the scan button and skips the OTA warning check.
     */
    var callback: Callback? = null

    /**
     * Invariant: indices 0 until notConfiguredCount hold not-configured items and the rest hold
     * configured ones. notConfiguredCount + configuredCount must equal the list size.
     */
    private var controllersList = mutableListOf<Item>()

    private var notConfiguredCount: Int = 0
    private var configuredCount: Int = 0
    /**
     * Passed to OTAHelperKT whenever a row checks for DFU or OTA warnings.
     */
    var isControllerUpgradingAvailable: Boolean = false
    /**
     * When true, each bound row shows the item's lastSeen text and refreshes it every second.
     */
    var isInstaller: Boolean = false

    /**
     * Section ids that are not known report zero children.
     */
    override fun getChildCount(section: Int) = when (section) {
        SECTION_NOT_CONFIGURED -> notConfiguredCount
        SECTION_CONFIGURED -> configuredCount
        else -> 0
    }

    override fun getSectionTitle(section: Int, context: Context) = when (section) {
        SECTION_NOT_CONFIGURED -> context.getString(R.string.configuration_required)
        SECTION_CONFIGURED -> context.getString(R.string.configured_controllers)
        else -> ""
    }

    override fun initializeSections() = listOf(SECTION_NOT_CONFIGURED, SECTION_CONFIGURED)

    override fun createHeaderViewHolder(parent: ViewGroup): HeaderViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_controller_list_header, parent, false)
        return ControllerListHeaderViewHolder(view)
    }

    override fun createItemViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_list_controller, parent, false)
        return ControllerViewHolder(view)
    }

    /**
     * dataIndex is an index into controllersList, which works only because the list keeps the same
     * section order as the headers.
     */
    override fun bindItemViewHolder(holder: RecyclerView.ViewHolder, viewType: ViewType) {
        (holder as ControllerViewHolder).bind(controllersList[viewType.dataIndex])
    }

    /**
     * Replaces all data in one step. partition keeps the input order inside each half, so items
     * set here are not sorted, unlike those added through addItem.
     */
    fun setRabsAndControllers(rabsAndControllers: List<Item>) {
        controllersList.clear()
        // partition puts matches in first, so first holds the configured items and second holds
        // the ones needing configuration.
        rabsAndControllers.partition { isConfigured(it) }.also {
            val configured = it.first
            val notConfigured = it.second
            controllersList.addAll(notConfigured)
            controllersList.addAll(configured)
            configuredCount = configured.size
            notConfiguredCount = notConfigured.size
        }
        // The total counts both item rows and one header row per section, e.g. 5 items and 2
        // sections give 7 view types.
        updateViewTypes(controllersList.size + sectionsList.size)
        notifyDataSetChanged()
    }

    /**
     * Inserts the item inside its own section at the sorted position, then adjusts the count of
     * the section it joined.
     */
    fun addItem(item: Item) {
        val position = if (isConfigured(item)) {
            getNewPosition(item, notConfiguredCount until controllersList.size)
        } else {
            getNewPosition(item, 0 until notConfiguredCount)
        }
        controllersList.add(position, item)
        if (isConfigured(item)) {
            configuredCount++
        } else {
            notConfiguredCount++
        }
        onItemAdded(position)
    }

    /**
     * Scans the range in order and returns the first index whose item sorts after the new one. If
     * none does, it returns the slot just past the range. For an empty range such as 3 until 3,
     * last is 2, so the result is 3, the section's start.
     */
    private fun getNewPosition(item: Item, range: IntRange): Int {
        // The comparator is chosen again on every call, so a change in callback's answer changes
        // where later items land.
        val comparator = if (callback?.isSortByNameAvailable() == true) {
            OrderByNameAZ()
        } else {
            OrderByGreaterId()
        }
        for (i in range) {
            val controller = controllersList[i]
            if (comparator.compare(item, controller) < 0) {
                return i
            }
        }
        return range.last + 1
    }

    /**
     * Finds the stored entry with indexOf, which relies on Item equality. It overwrites the entry,
     * moves it if its configured state no longer matches the section it sits in, and reports the
     * update at its final index.
     */
    fun onItemUpdated(item: Item) {
        val position = controllersList.indexOf(item)
        if (position >= 0) {
            controllersList[position] = item
            when {
                (notConfiguredCount > position && position >= 0) && isConfigured(item) -> {
                    moveItemToSection(item, SECTION_CONFIGURED)
                }
                (notConfiguredCount <= position && controllersList.size > position) && !isConfigured(item) -> {
                    moveItemToSection(item, SECTION_NOT_CONFIGURED)
                }
            }
            // The index is looked up again because moveItemToSection may have moved the item.
            onItemUpdated(controllersList.indexOf(item))
        }
    }

    /**
     * Returns false and changes nothing if no stored item has that aviId.
     */
    fun onItemUpdatedById(aviId: Long): Boolean {
        val itemToUpdate = controllersList.firstOrNull { it.aviId == aviId }
        itemToUpdate?.let {
            onItemUpdated(it)
            return true
        }
        return false
    }

    /**
     * Rabs use their own isConfigured flag, controllers use isControllerAndConfigured, and any
     * other Item type always counts as not configured.
     */
    private fun isConfigured(item: Item): Boolean {
        return isControllerAndConfigured(item) || (item is Rab && item.isConfigured)
    }

    /**
     * A scene controller needs a valid state and at least one controlled action. A time keeper
     * needs its RTC configured. Any other controller type needs an operable item.
     */
    private fun isControllerAndConfigured(item: Item): Boolean {
        val controller = item as? Controller
        return controller?.let {
            return@let when (it.controllerConfiguration.type) {
                SCENE_CONTROLLER -> {
                    !it.controllerConfiguration.scInvalidState && it.controlledActions.isNotEmpty()
                }

                TIME_KEEPER -> {
                    it.controllerConfiguration.rtcConfigured
                }
                else -> it.hasOperableItem()
            }
        } ?: false
    }

    /**
     * The target slot is computed while the item is still in the list. For the configured section,
     * the scan starts at the old boundary, which leaves out the item's own old index.
     */
    private fun moveItemToSection(item: Item, section: Int) {
        val oldPosition = controllersList.indexOf(item)
        var newPosition = -1
        if (section == SECTION_NOT_CONFIGURED) {
            // The old index is at or past notConfiguredCount, so it lies above the new slot and
            // needs no shift.
            newPosition = getNewPosition(item, 0 until notConfiguredCount)
            configuredCount -= 1
            notConfiguredCount += 1
        } else if (section == SECTION_CONFIGURED) {
            newPosition = getNewPosition(item, notConfiguredCount until controllersList.size)
            configuredCount += 1
            notConfiguredCount -= 1
        }
        // Removing the item moves every later entry down by one. Example: with 3 not-configured
        // and 2 configured items, moving index 1 to configured scans 3..4; if the result is 4, it
        // becomes 3 after removal.
        controllersList.remove(item)
        if (oldPosition < newPosition) {
            newPosition -= 1
        }
        controllersList.add(newPosition, item)
        // Tells the base adapter the row moved between the two positions in the flat list.
        moveRowToSection(oldPosition, newPosition)
    }

    /**
     * Which counter to lower is decided from the item's current state, so this assumes the stored
     * item still sits in the section that state implies.
     */
    fun removeItem(aviId: Long) {
        controllersList.firstOrNull { it.aviId == aviId }?.let {
            val position = controllersList.indexOf(it)
            controllersList.remove(it)
            if (isConfigured(it)) {
                configuredCount -= 1
            } else {
                notConfiguredCount -= 1
            }
            onItemRemoved(position)
        }
    }

    /**
     * Holders are reused, so bind resets the warning, arrow, click listener and status color each
     * time before applying item-specific state.
     */
    inner class ControllerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val thumbnail = itemView.findViewById<ImageView>(R.id.thumbnail)
        private val thumbnailProgress = itemView.findViewById<ProgressBar>(R.id.thumbnail_progress)
        private val warning = itemView.findViewById<ImageView>(R.id.warning)
        private val controllerName = itemView.findViewById<AppCompatTextView>(R.id.controller_name)
        private val status = itemView.findViewById<AppCompatTextView>(R.id.status)
        private val arrow = itemView.findViewById<ImageView>(R.id.arrow_right)
        private val lastSeen = itemView.findViewById<AppCompatTextView>(R.id.last_seen)

        private var lastSeenCountDownTimer: CountDownTimer? = null

        fun bind(item: Item) {
            PictureMapper.setImage(
                null,
                thumbnail,
                thumbnailProgress,
                item.picture,
                item.pictureLastUpdate
            )
            // checkOTAU may clear this listener later in bind, so the order of these steps
            // matters.
            itemView.setOnClickListener { callback?.onItemClick(item) }
            warning.visibility = GONE
            arrow.visibility = VISIBLE
            warning.setOnClickListener { callback?.onOTAUClicked(item) }
            status.setTextColor(ContextCompat.getColor(itemView.context, R.color.grey_3))
            controllerName.text = item.name
            checkLastSeen(item)
            if (item is Controller) {
                checkControlling(item)
                checkOTAU(item)
            } else if (item is Rab) {
                // Online and offline text shows the SSID when one is configured, or the Ethernet
                // wording otherwise. A Rab that is neither online, offline nor configuring is
                // labelled as needing configuration.
                item.run {
                    when {
                        isOnline -> {
                            status.text = if (hasSSIDConfigured()) {
                                itemView.context?.getString(R.string.online_wifi, ssid)
                            } else {
                                itemView.context?.getString(R.string.online_ethernet)
                            }
                        }
                        isOffline -> {
                            status.text = if (hasSSIDConfigured()) {
                                itemView.context?.getString(R.string.offline_wifi, ssid)
                            } else {
                                itemView.context?.getString(R.string.offline_ethernet)
                            }
                        }
                        CONFIGURING == hardwareDescriptor.remoteStatus -> {
                            status.setText(R.string.configuration_in_process)
                        }
                        else -> {
                            setConfigurationRequiredLabel()
                        }
                    }
                }
            }
        }

        /**
         * A DFU warning comes first. Otherwise the OTAU LiveData is watched for a single value,
         * and the observer removes itself after the first callback, whatever value it carries. The
         * whole check is skipped when there is no callback or the BLE service is in safe mode.
         */
        private fun checkOTAU(item: Item) {
            if (item is HardwareDescriptorable && callback != null && !callback!!.isBLEServiceOnSafeMode()) {
                if (OTAHelperKT.hasDFUWarning(
                        item.hardwareDescriptor,
                        isControllerUpgradingAvailable
                    )
                ) {
                    warning.setImageResource(R.drawable.ota_dfu_alert)
                    ViewUtils.enableDisableView(warning, true)
                    AnimationUtils.increase(warning)
                } else {
                    val observe = OTAHelperKT.hasOTAUWarning(
                        item.hardwareDescriptor,
                        isControllerUpgradingAvailable
                    )
                    observe.observeForever(object :
                        Observer<Boolean> {
                        override fun onChanged(hasWarning: Boolean?) {
                            if (hasWarning == true) {
                                warning.setImageResource(R.drawable.ota_alert)
                                ViewUtils.enableDisableView(warning, true)
                                AnimationUtils.increase(warning)
                            }
                            observe.removeObserver(this)
                        }
                    })
                }
            }
            // Runs after the warning check and after bind's click setup, so a pending mandatory
            // OTA overrides the row's normal click.
            if (item is HardwareDescriptorable
                    && item.hardwareDescriptor.mandatoryOta != null) {
                //hide arrow and block click
                arrow.visibility = GONE
                itemView.setOnClickListener(null)
            }
        }

        /**
         * Any earlier timer is cancelled first, so a reused holder never keeps two timers updating
         * the same label.
         */
        private fun checkLastSeen(item: Item) {
            stopLastSeenTimer()
            if (isInstaller) {
                lastSeen.visibility = VISIBLE
                lastSeen.text = item.lastSeen
                val countDownTimer: CountDownTimer =
                    object : CountDownTimer(Long.MAX_VALUE, 1000) {
                        override fun onTick(millisUntilFinished: Long) {
                            try {
                                lastSeen.text = item.lastSeen
                            } catch (e: Exception) {
                                // If reading lastSeen throws, the timer stops itself rather than
                                // keep failing every second.
                                stopLastSeenTimer()
                            }
                        }

                        override fun onFinish() {
                        }
                    }
                countDownTimer.start()
                lastSeenCountDownTimer = countDownTimer
            }
        }

        /**
         * Status text follows the same rules as isControllerAndConfigured, so the label agrees
         * with the section the row is in.
         */
        private fun checkControlling(item: Controller) {
            if (SCENE_CONTROLLER == item.controllerConfiguration.type) {
                if (item.controllerConfiguration.scInvalidState) {
                    thumbnail.isActivated = false
                    status.text = itemView.context.getString(R.string.controller_on_invalid_state_configure_again)
                    status.setTextColor(ContextCompat.getColor(itemView.context, R.color.red))
                } else {
                    if (item.controlledActions.isNotEmpty()) {
                        thumbnail.isActivated = true
                        // Prefers the operable item's name, then asks callback to resolve a name
                        // from the action targets, and uses an empty string if both give nothing.
                        val targetName = item.operableItem?.name ?: callback?.findFirstControlledName(item.controlledActions.map { it.target }) ?: ""
                        if (item.controllerConfiguration.isPresetMode) {
                            status.text = "On preset mode controlling $targetName"
                        } else {
                            if (item.controlledActions.size == 1) {
                                status.text = "Controlling $targetName"
                            } else {
                                // The count leaves out the named target, e.g. three controlled
                                // actions give "and 2 more".
                                status.text = "Controlling $targetName and ${item.controlledActions.size - 1} more"
                            }
                        }
                    } else {
                        setConfigurationRequiredLabel()
                    }
                }
            } else if (TIME_KEEPER == item.controllerConfiguration.type) {
                if (item.controllerConfiguration.rtcConfigured) {
                    thumbnail.isActivated = true
                    val timeName = itemView.context.getString(
                        when (item.controllerConfiguration.refreshPeriod) {
                            1 -> R.string.one_min
                            2 -> R.string.five_min
                            3 -> R.string.thirty_min
                            4 -> R.string.one_hour
                            5 -> R.string.four_hours
                            6 -> R.string.twelve_hours
                            7 -> R.string.twenty_four_hours
                            else -> R.string.tap_to_configure
                        }
                    )
                    status.text = String.format(
                        itemView.context.getString(R.string.refresh_period_value),
                        timeName
                    )
                } else {
                    setConfigurationRequiredLabel()
                }
            } else if (item.hasOperableItem()) {
                thumbnail.isActivated = true
                // hasOperableItem was checked just above, and the !! depends on that check meaning
                // operableItem is not null.
                status.text = "Controlling ${item.operableItem!!.name}"
            } else {
                setConfigurationRequiredLabel()
            }
        }

        private fun setConfigurationRequiredLabel() {
            thumbnail.isActivated = false
            status.text = itemView.context.getString(R.string.configuration_required)
            status.setTextColor(
                ContextCompat.getColor(
                    itemView.context,
                    R.color.red
                )
            )
        }

        /**
         * Called both before a new timer starts and when the holder is recycled.
         */
        internal fun stopLastSeenTimer() {
            lastSeenCountDownTimer?.cancel()
            lastSeenCountDownTimer = null
        }

        fun recycle() {
            stopLastSeenTimer()
        }
    }

    protected inner class ControllerListHeaderViewHolder(itemView: View) : HeaderViewHolder(itemView) {
        val scanDevices = itemView.findViewById<Button>(R.id.scan_devices)

        override fun bind(position: Int, viewType: ViewType) {
            super.bind(position, viewType)
            // Only the not-configured header can show the scan button and set its click listener.
            if (sectionsList[viewType.dataIndex] == SECTION_NOT_CONFIGURED) {
                // The button shows only when a callback exists and its showScanDevices returns
                // true.
                scanDevices.visibility = if (callback != null && callback!!.showScanDevices()) VISIBLE else GONE
                scanDevices.setOnClickListener { callback?.onScanDevicesClick() }
            } else {
                scanDevices.visibility = GONE
                scanDevices.setOnClickListener(null)
            }
        }
    }

    /**
     * Stops the row's repeating timer before the base adapter handles the recycle, so detached
     * rows stop updating.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is ControllerViewHolder) {
            holder.recycle()
        }
        super.onViewRecycled(holder)
    }

    fun isEmpty() = controllersList.isEmpty()

    interface Callback {
        fun onItemClick(item: Item)
        fun onScanDevicesClick()
        fun showScanDevices(): Boolean
        fun onOTAUClicked(item: Item)
        // A null result makes the row fall back to an empty target name.
        fun findFirstControlledName(targets: List<Long>): String?
        fun isSortByNameAvailable(): Boolean
        // While this returns true, rows show no OTA or DFU warning.
        fun isBLEServiceOnSafeMode(): Boolean
    }
}
