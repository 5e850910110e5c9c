/*
 * Shows a dialog that compares a device item's installed firmware with its product's main
 * firmware, and lets the user download a newer image, start an over-the-air install or refresh the
 * product list. An integer state drives everything: setViewType derives it from the hardware
 * descriptor, clicks and background results change it, and updateView maps it to widget visibility
 * and labels. afterInject resolves the item and descriptor that setViewType in onCreate needs, and
 * afterViews draws the first view. Download and product refresh run in background methods that
 * report back on the UI thread, and an UpdatedProductsEvent re-derives the state.
 */
package com.alvafen.app.common

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.alvafen.R
import com.alvafen.app.AviOnSession
import com.alvafen.app.login.ServerIssues
import com.alvafen.app.ota.OTAHelperKT
import com.alvafen.app.workers.FirmwareWorker
import com.alvafen.bus.UpdatedProductsEvent
import com.alvafen.domain.Firmware
import com.alvafen.domain.HardwareDescriptor
import com.alvafen.domain.HardwareDescriptorable
import com.alvafen.domain.Item
import com.alvafen.domain.ItemLocator
import com.alvafen.event.EventManager
import com.alvafen.event.Subscriber
import com.alvafen.persistence.ProductsManager
import com.alvafen.rest.RestAPI
import com.alvafen.utilities.misc.ThreadUtils

import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Background
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.Click
import org.androidannotations.annotations.EFragment
import org.androidannotations.annotations.FragmentArg
import org.androidannotations.annotations.UiThread
import org.androidannotations.annotations.ViewById
import org.androidannotations.rest.spring.annotations.RestService

@EFragment(R.layout.firmware_status_dialog_layout)
open class FirmwareStatusDialog : DialogFragment(), Subscriber {
    /**
     * Only read in afterInject, to build firmwareDownloader.
     */
    @RestService
    @JvmField
    protected var restClient: RestAPI? = null

    /**
     * Fragment argument used to look up the item in the session's current location.
     */
    @FragmentArg
    @JvmField
    protected var itemLocator: ItemLocator? = null

    @Bean
    protected lateinit var session: AviOnSession

    @Bean
    @JvmField
    protected var productsManager: ProductsManager? = null

    @ViewById(R.id.main_action_button)
    lateinit var mainActionButton: Button

    @ViewById(R.id.dismiss_button)
    lateinit var dismissButton: Button

    @ViewById(R.id.refresh_button)
    lateinit var refreshButton: Button

    @ViewById(com.alvafen.R.id.message)
    lateinit var message: TextView

    @ViewById(R.id.spinner)
    lateinit var spinner: ProgressBar

    @ViewById(R.id.current_fw_title)
    lateinit var currentFWTitle: TextView

    @ViewById(R.id.current_fw_value)
    lateinit var currentFWValue: TextView

    @ViewById(R.id.latest_fw_title)
    lateinit var latestFWTitle: TextView

    @ViewById(R.id.latest_fw_value)
    lateinit var latestFWValue: TextView

    /**
     * Stays null without a locator, and the descriptor also stays null when the item is not
     * HardwareDescriptorable; setViewType then leaves the state unchanged.
     */
    private var item: Item? = null
    private var hardwareDescriptor: HardwareDescriptor? = null
    /**
     * Set by setViewType whenever the product has a main firmware; when null, downloadFirmware
     * reports failure without calling the downloader.
     */
    private var latestFirmware: Firmware? = null
    /**
     * Registered in onCreate and unregistered in onDetach; it delivers UpdatedProductsEvent to
     * onEventMainThread.
     */
    private val eventManager: EventManager = EventManager()
    private lateinit var firmwareDownloader: FirmwareWorker.FirmwareDownloader

    /**
     * Starts as INSTALLED and stays so if no descriptor is found, so the dialog then shows the
     * success message with Dismiss as main action.
     */
    private var state = INSTALLED

    /**
     * Switches to DOWNLOADING and redraws before the background download starts, so the spinner
     * appears at once.
     */
    private fun downloadButtonClick() {
        state = DOWNLOADING
        updateView()
        downloadFirmware()
    }

    /**
     * GONE rather than INVISIBLE, so hidden widgets take no layout space.
     */
    private fun getVisibilityForState(vararg stateList: Int): Int = if (stateIs(*stateList)) View.VISIBLE else View.GONE

    private fun installButtonClick() {
        item?.let {
            OTAHelperKT.startOTA(it, activity!!)
        }
    }

    /**
     * Replaces transient states such as DOWNLOADING or REFRESHING_PRODUCTS with one computed from
     * current product data, then redraws.
     */
    private fun refresh() {
        setViewType()
        updateView()
    }

    private fun setViewType() {
        hardwareDescriptor?.let { descriptor ->
            descriptor.productOutdated()
            // A product with no main firmware is treated as up to date.
            val mainFirmware = descriptor.product.mainFirmware.orNull()
            when {
                mainFirmware == null -> state = UP_TO_DATE
                else -> {
                    latestFirmware = mainFirmware

                    when {
                        // Only a candidate newer than the installed version offers an update;
                        // equal or older counts as up to date.
                        Firmware.isCandidateVersionNewer(mainFirmware.version, descriptor.avionFirmware) -> {
                            when {
                                // When isAvailable() is true the install step is offered directly,
                                // otherwise the download step.
                                mainFirmware.isAvailable() -> state = AVAILABLE_TO_INSTALL
                                else -> state = AVAILABLE_TO_DOWNLOAD
                            }
                        }
                        else -> state = UP_TO_DATE
                    }
                }
            }
        }
    }

    private fun stateIs(vararg stateList: Int): Boolean = stateList.any { state == it }

    /**
     * Called from the background download; refresh runs first so the error text set afterwards is
     * not hidden again by updateView, which hides message in AVAILABLE_TO_DOWNLOAD.
     */
    @UiThread
    protected open fun onDownloadFinished(success: Boolean) {
        refresh()

        if (!success) {
            message.text = getString(R.string.fw_update_download_error)
            message.visibility = View.VISIBLE
        }
    }

    /**
     * Called when either step of getProducts fails; like onDownloadFinished, the message is shown
     * after refresh so it stays visible.
     */
    @UiThread
    protected open fun onProductsRefreshError() {
        refresh()

        message.text = getString(R.string.fw_update_products_error)
        message.visibility = View.VISIBLE
    }

    /**
     * Visibility is set first, then labels per state; the main action button is never hidden. For
     * example, AVAILABLE_TO_DOWNLOAD shows both firmware titles and values plus Refresh and
     * Dismiss, and hides message and spinner.
     */
    private fun updateView() {
        with(message) { visibility = getVisibilityForState(DOWNLOADING, AVAILABLE_TO_INSTALL, INSTALLED, REFRESHING_PRODUCTS) }
        with(spinner) { visibility = getVisibilityForState(DOWNLOADING, REFRESHING_PRODUCTS) }
        with(currentFWTitle) { visibility = getVisibilityForState(AVAILABLE_TO_DOWNLOAD, DOWNLOADING, UP_TO_DATE) }
        with(currentFWValue) { visibility = getVisibilityForState(AVAILABLE_TO_DOWNLOAD, DOWNLOADING, UP_TO_DATE) }
        with(latestFWTitle) { visibility = getVisibilityForState(AVAILABLE_TO_DOWNLOAD, DOWNLOADING) }
        with(latestFWValue) { visibility = getVisibilityForState(AVAILABLE_TO_DOWNLOAD, DOWNLOADING) }
        with(refreshButton) { visibility = getVisibilityForState(AVAILABLE_TO_DOWNLOAD, DOWNLOADING, AVAILABLE_TO_INSTALL, REFRESHING_PRODUCTS) }
        with(dismissButton) { visibility = getVisibilityForState(AVAILABLE_TO_DOWNLOAD, UP_TO_DATE, DOWNLOADING, AVAILABLE_TO_INSTALL, REFRESHING_PRODUCTS) }

        when (state) {
            AVAILABLE_TO_DOWNLOAD -> {
                mainActionButton.text = getString(R.string.download)
                dismissButton.text = getString(R.string.dismiss)
                // The latest version is read from the product again rather than from
                // latestFirmware.
                currentFWValue.text = hardwareDescriptor?.avionFirmware
                latestFWValue.text = hardwareDescriptor?.product?.mainFirmware?.orNull()?.version
            }
            AVAILABLE_TO_INSTALL -> {
                message.text = getString(R.string.fw_ready_to_install)
                mainActionButton.text = getString(R.string.install)
                dismissButton.text = getString(R.string.cancel)
            }
            UP_TO_DATE -> {
                mainActionButton.text = getString(R.string.refresh)
                dismissButton.text = getString(R.string.dismiss)

                // Up to date reuses the current-value field, filling the installed version into
                // the current_fw_latest template.
                val formatted = String.format(getString(R.string.current_fw_latest), hardwareDescriptor?.avionFirmware)
                currentFWValue.text = formatted
            }
            DOWNLOADING -> {
                message.text = getString(R.string.downloading_please_wait)
                mainActionButton.text = getString(R.string.download)
                dismissButton.text = getString(R.string.dismiss)
            }
            // Dismiss is hidden here, so its text is not set; the main button does the dismissing.
            INSTALLED -> {
                message.text = getString(R.string.firmware_successfully_installed)
                mainActionButton.text = getString(R.string.dismiss)
            }
            REFRESHING_PRODUCTS -> {
                message.text = getString(R.string.refreshing_please_wait)
                mainActionButton.text = getString(R.string.download)
                dismissButton.text = getString(R.string.dismiss)
            }
        }
    }

    // Lifecycle.
    @AfterInject
    fun afterInject() {
        // The downloader is only built when a REST client was injected.
        restClient?.let {
            firmwareDownloader = FirmwareWorker.FirmwareDownloader(it)
        }

        itemLocator?.let {
            item = session.currentLocation.findItem(it)
            hardwareDescriptor = (item as? HardwareDescriptorable)?.hardwareDescriptor
        }
    }

    @AfterViews
    fun afterViews() {
        // Views are bound only now, so this is the earliest point updateView can run.
        updateView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        eventManager.register(this)
        setViewType()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Themed dialog without title bar, cancelable by back press.
        var dialog = Dialog(activity!!, R.style.InfoDialogTheme)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)
        return dialog
    }

    override fun onDetach() {
        super.onDetach()
        eventManager.unregister(this)
    }

    // Clicks on page items.
    @Click(R.id.main_action_button)
    protected fun mainActionButtonClick() {
        // DOWNLOADING and REFRESHING_PRODUCTS have no branch, so the button does nothing while
        // background work runs.
        when (state) {
            INSTALLED -> dismissButtonClick()
            AVAILABLE_TO_DOWNLOAD -> downloadButtonClick()
            AVAILABLE_TO_INSTALL -> installButtonClick()
            UP_TO_DATE -> refreshButtonClick()
        }
    }

    @Click(R.id.dismiss_button)
    protected fun dismissButtonClick() {
        dismiss()
    }

    @Click(R.id.refresh_button)
    protected fun refreshButtonClick() {
        // Guard keeps a second getProducts from starting while one is in progress.
        if (state != REFRESHING_PRODUCTS) {
            state = REFRESHING_PRODUCTS
            updateView()
            getProducts()
        }
    }

    //  Event subscriptions.
    fun onEventMainThread(event: UpdatedProductsEvent) {
        // getProducts reports only failures, so leaving REFRESHING_PRODUCTS after success depends
        // on this event.
        refresh()
    }

    @Background
    protected open fun downloadFirmware() {
        // Stays false when there is no latest firmware to fetch.
        var success = false
        latestFirmware?.let {
            success = firmwareDownloader.getFirmware(it)
        }
        onDownloadFinished(success)
    }

    @Background
    protected open fun getProducts() {
        // Null when productsManager is missing; null is not NONE, so that case takes the error
        // path.
        val refreshCacheServerIssue = productsManager?.refreshProductsCache()

        when {
            refreshCacheServerIssue === ServerIssues.NONE -> {
                // Just refreshed the local products cache. Wait a little bit and then pull a fresh set from the server.
                ThreadUtils.sleepInMillis(5000L)

                // The server update runs only after the cache refresh succeeded; any result but
                // NONE shows the products error.
                val updateCacheServerIssue = productsManager?.updateCachedProductsFromServer()

                when (updateCacheServerIssue) {
                    ServerIssues.NONE -> {
                        // Do nothing, everything is fine.
                    }
                    else -> {
                        onProductsRefreshError()
                    }
                }
            }
            else -> {
                onProductsRefreshError()
            }
        }
    }

    /**
     * State codes; the code only compares them for equality, so their numeric order has no
     * meaning.
     */
    companion object {
        const val AVAILABLE_TO_DOWNLOAD = 1
        const val UP_TO_DATE = 2
        const val DOWNLOADING = 3
        const val AVAILABLE_TO_INSTALL = 4
        const val INSTALLED = 5
        const val REFRESHING_PRODUCTS = 6
    }
}
