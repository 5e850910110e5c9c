/*
 * Handles an add-device screen: it finds nearby mesh devices and claims the selected ones one at a
 * time. Discovery bundles reach onDiscover and fill founds, keyed by UUID. BLE scan hits in
 * bleAviOnCallback fill in signal strength, and the filter, sort and selection methods decide what
 * the view lists and what claim() will process. For each selected item, a claim picks an ID from
 * avidsRangesManager, adds the item locally and pings that ID over BLE. If the ID is free, it
 * creates the item on the server through changesService; once onCreate reports the creation, it
 * sends the BLE claim under a timeout. onClaim, onClaimTimeout or a rollback then moves the shared
 * iterator on. The state in itemToClaim, aviIdCandidate, claiming and cancelRequested is shared by
 * all of these callbacks, so only one item is in flight at a time.
 */
package com.alvafen.app.device.add

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.os.Bundle
import android.os.Handler
import android.os.ParcelUuid

import com.alvafen.R
import com.alvafen.app.AviOnApplication
import com.alvafen.app.PermissionsManager
import com.alvafen.app.ble.BLEAviOnCallback
import com.alvafen.app.ble.BluetoothLeServiceActionParam
import com.alvafen.app.ble.Bridge.BLEApiResolver
import com.alvafen.app.ble.gateway.csr.InvalidMACAddressException
import com.alvafen.app.ble.gateway.csr.MACAddressSanitizer
import com.alvafen.app.ble.response.AcknowledgeMessageResponse
import com.alvafen.app.ble.response.MessageResponse
import com.alvafen.app.ble.response.MessageResponseCallback
import com.alvafen.app.ble.response.MessageResponseCode
import com.alvafen.app.changes.AvidsRangesManager
import com.alvafen.app.changes.ChangesExecutor
import com.alvafen.app.changes.ChangesListener
import com.alvafen.app.changes.RangeType
import com.alvafen.app.common.HardwareDescriptorUtils
import com.alvafen.app.common.MMSensorMessagingHelper
import com.alvafen.app.common.ReclaimHelper
import com.alvafen.app.common.ViewModel
import com.alvafen.app.logger.AviOnLogger
import com.alvafen.app.settings.model.ActionLiveData
import com.alvafen.domain.Controller
import com.alvafen.domain.ControllerConfiguration
import com.alvafen.domain.Device
import com.alvafen.domain.HardwareDescriptorable
import com.alvafen.domain.HardwareDescriptorableFactory
import com.alvafen.domain.Item
import com.alvafen.domain.MeshStatus
import com.alvafen.domain.Product
import com.alvafen.domain.Rab
import com.alvafen.domain.User
import com.alvafen.persistence.ProductsManager
import com.alvafen.rest.PushChanges
import com.alvafen.rest.RestAPI
import com.alvafen.util.DateUtils
import com.alvafen.util.Resource
import com.google.common.base.Optional
import com.google.common.base.Predicates
import com.google.common.collect.Maps
import com.google.common.collect.FluentIterable
import com.google.common.collect.Sets
import com.google.common.collect.Lists

import java.util.ConcurrentModificationException
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.Background
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EBean
import org.androidannotations.annotations.res.StringRes
import org.androidannotations.rest.spring.annotations.RestService

@EBean
open class AddNewDeviceFragmentViewModel : ViewModel() {

    companion object {
        internal val TAG = AddNewDeviceFragmentViewModel::class.java.simpleName

        /**
         * setSelectedFilter drops battery items whose lastDateSeen is older than this many seconds
         * when the battery filter is applied.
         */
        private const val BATTERY_DEVICE_AVAILABLE_MAX_TIME_IN_SECONDS = 45

        /**
         * scan(true) posts itemsNotFoundRunnable after this many milliseconds, and cancelScan
         * removes it.
         */
        private const val SCAN_NOT_FOUND_PERIOD = 7500L  // milliseconds

        /**
         * claimDevice schedules ClaimTimerTask after 105 * 1000 = 105000 ms; onClaim and
         * onClaimError cancel both the timer and any posted timeout.
         */
        private const val AVION_CLAIM_TIMEOUT_IN_SECONDS = 105L

        /**
         * onDiscover takes this many trailing MAC characters, upper-cased, as the name prefix for
         * installers.
         */
        private const val LAST_FOUR = 4
    }

    @RestService
    @JvmField
    protected var myRestClient: RestAPI? = null

    @Bean
    lateinit var productsManager: ProductsManager
    @Bean
    lateinit var bleApiResolver: BLEApiResolver
    @Bean
    lateinit var hardwareDescriptorUtils: HardwareDescriptorUtils
    @Bean
    internal lateinit var mmsensorMessagingHelper: MMSensorMessagingHelper
    @Bean
    lateinit var reclaimHelper: ReclaimHelper
    @Bean
    lateinit var permissionsManager: PermissionsManager

    @Bean
    lateinit var avidsRangesManager: AvidsRangesManager
    @StringRes(R.string.unrecognized)
    protected lateinit var unrecognizedString: String

    /**
     * A linked set keeps insertion order, so claim() walks items in the order they were selected.
     * claimCurrentItem iterates this set directly, so changing it mid-run can raise
     * ConcurrentModificationException, which ends the run.
     */
    var selectedItems: MutableSet<ItemToClaim<*>> = Sets.newLinkedHashSet()
    /**
     * onDiscover skips a UUID that is already a key, so the first discovery of a device wins. The
     * key is null when the bundle carried no UUID.
     */
    var founds: MutableMap<UUID?, ItemToClaim<*>> = Maps.newHashMap()
    private var isCancelled = false
    /**
     * abortCurrentItemAndCancel sets this, and it is checked before each ID check, after each ping
     * and before moving to the next item.
     */
    var cancelRequested = false
    /**
     * True while a claim run is active. checkDeviceIdCandidate clears it when no usable ID exists,
     * and onClaim only finishes an item while it is still true.
     */
    var claiming = false
    /**
     * 0 means no ID has been tried yet for the current item. onCreate and onCreateError only act
     * on events whose entity ID equals this value.
     */
    private var aviIdCandidate: Long = 0
    var itemToClaim: ItemToClaim<*>? = null
    /**
     * A 1-based position of the current item, reported through view.onClaimUpdate.
     */
    private var currentItemNumber: Int = 0
    /**
     * Kept so the asynchronous continuations, continueClaimingProcess and rollbackLocalModel,
     * resume the same pass over selectedItems.
     */
    private var itemToClaimIterator: Iterator<ItemToClaim<*>>? = null
    /**
     * Decides which founds entries descriptorables, getItemsFoundsSize and selectAllItems include.
     */
    private var powerFilter: PowerFilter = PowerFilter.AC
    var sortOption = SortOptions.NAME

    var isBatteryDeviceFound = false

    /**
     * Passed to every range request in updateDeviceRanges, so observers learn whether more IDs
     * could be obtained.
     */
    val avidsRangesObtained = ActionLiveData<Resource<Boolean>>()
    val showRenameDialog = ActionLiveData<Item>()

    lateinit var view: AddNewDeviceFragmentViewModelContext

    /**
     * claimDevice replaces both the timer and the task each time, because a cancelled
     * java.util.Timer cannot schedule again.
     */
    private var claimTimer = Timer()
    private var claimTimerTask: AddNewDeviceFragmentViewModel.ClaimTimerTask = ClaimTimerTask()

    /**
     * The no-argument Handler binds to the looper of the thread that builds this object; claim
     * timeouts and the not-found notice run there.
     */
    private val mHandler = Handler()

    /**
     * Adds a hand-built product entry after a 1000 ms background delay, with idx as the UUID's
     * high bits. The RSSI is set to -9999, and any exception is only printed.
     */
    @Background(delay = 1000)
    open fun addUnknownTestItemMinDelay(idx: Long) {
        try {
            val testUUID = UUID(idx, 40001)
            val p = Product()
            p.productCode=99
            p.vendorCode=99
            p.features = arrayOf(Product.Feature.POWER.toString())
            p.microcontrollers=0;
            val testItem = ItemToClaim(HardwareDescriptorableFactory.create(p, testUUID, "ZZZZXXXXYYY"), ClaimStatus.DISCOVERED, "ZZZZXXXXYYY")
            testItem.hardwareDescriptor.currentRssi = -9999
            founds[testUUID] = testItem
            view.refresh()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Requires productsManager.find(1, 5) to be present, since Guava's Optional.get() throws when
     * it is absent. The name and MAC both end in idx, so repeated calls with different idx add
     * distinct entries.
     */
    @Background(delay = 500)
    open fun addTestItemACMinDelay(idx: Long) {
        val testUUID = UUID(idx, 1 + idx)
        val optProduct = productsManager.find(1, 5)
        val testItem = ItemToClaim(HardwareDescriptorableFactory.create(optProduct.get(), testUUID, "AAAABBB" + idx), ClaimStatus.DISCOVERED, "AAAABBB" + idx)
        founds[testUUID] = testItem
        view.refresh()
    }

    /**
     * Adds an entry for product (1, 28) after 2500 ms, and requires that product to exist for
     * get() to succeed.
     */
    @Background(delay = 2500)
    open fun addTestItemBatteryMinDelay(idx: Long) {
        val testUUID = UUID(idx, 50001)
        val optProduct = productsManager.find(1, 28)
        val testItem = ItemToClaim(HardwareDescriptorableFactory.create(optProduct.get(), testUUID, "DDDDEEEEFFFF"), ClaimStatus.DISCOVERED,"DDDDEEEEFFFF")
        founds[testUUID] = testItem
        view.refresh()
    }

    /**
     * Adds an entry with a fixed UUID parsed from a string and product (1, 5); calling it again
     * overwrites the same key.
     */
    @Background(delay = 2500)
    open fun addTestItemWithRealUUID() {
        val rootUUID = UUID.fromString("00000000-0000-1d00-0001-eeffccddaabb")

        val optProduct = productsManager.find(1, 5)
        val testItem = ItemToClaim(HardwareDescriptorableFactory.create(optProduct.get(), rootUUID, "eeffccddaabb"), ClaimStatus.DISCOVERED,"eeffccddaabb")
        founds[rootUUID] = testItem
        view.refresh()
    }

    /**
     * For each scan hit, it compares the sanitized address with every entry in descriptorables, so
     * only items passing the current power filter can match. The first hit fills in the RSSI of an
     * entry still at -999; later hits leave that value alone. An address the sanitizer rejects is
     * printed and skipped for that entry.
     */
    protected var bleAviOnCallback: BLEAviOnCallback = object : BLEAviOnCallback {
        override fun onScanResult(bluetoothD: BluetoothDevice?, rssi: Int, scanRecord: ByteArray?, result: ScanResult?) {
            AviOnLogger.v(TAG, "SCAN FOUND device ${bluetoothD?.address} rssi $rssi")
            // descriptorables builds a fresh list under a lock on each read, so this loop never
            // iterates founds itself.
            for (item in descriptorables) {
                AviOnLogger.v(TAG, "Descriptorables MAC: ${item.hardwareDescriptor.formattedMacAddress}")
                try {
                    val checkedMAC = MACAddressSanitizer.sanitizeAddressFromAnotherAddress(bluetoothD?.address)
                    if (item.hardwareDescriptor.compareMacAddress(checkedMAC)) {
                        if (founds[item.uuid]?.hardwareDescriptor?.currentRssi == -999) {
                            founds[item.uuid]?.hardwareDescriptor?.currentRssi = rssi
                            AviOnLogger.v(TAG, "Descriptorables MAC FOUND on SCAN ${bluetoothD?.address} rssi $rssi")
                            view.refresh()
                        }
                    }
                } catch (e: InvalidMACAddressException) {
                    e.printStackTrace()
                }
            }
        }

        override fun onScanFail(errorCode: Int) {
        }
    }

    @AfterInject
    protected fun afterInject() {
        bleApiResolver.init()
        bleApiResolver.setBleAviOnCallback(bleAviOnCallback)
    }

    /**
     * Must run before any method that touches view, since view is lateinit and reading it unset
     * throws UninitializedPropertyAccessException.
     */
    fun initialize(view: AddNewDeviceFragmentViewModelContext) {
        this.view = view
    }

    fun isReadyForClaiming(): Boolean {
        return !selectedItems.isEmpty()
    }

    /**
     * Runs in the background and does nothing when no item is selected. Otherwise it resets the
     * run flags and the counter, then starts on the first item.
     */
    @Background
    open fun claim() {
        if (isReadyForClaiming()) {
            AviOnLogger.d(TAG, "claim()")
            view.onClaimStart(selectedItems)
            val iterator = selectedItems.iterator()
            this.itemToClaimIterator = iterator
            this.cancelRequested = false
            this.isCancelled = false
            this.claiming = true
            this.currentItemNumber = 0
            claimCurrentItem(iterator)
        }
    }

    /**
     * Called by claim, rollbackLocalModel and continueClaimingProcess to move to the next item or
     * end the run. A cancel is only noticed while items remain; past the last item, the run simply
     * finishes. Any exception also ends the run through onClaimFinish.
     */
    private fun claimCurrentItem(iterator: Iterator<ItemToClaim<*>>) {
        try {
            if (iterator.hasNext()) {
                if (this.cancelRequested || !this.claiming) {
                    AviOnLogger.d(TAG, "claimCurrentItem cancelled")
                    this.isCancelled = true
                    this.claiming = false
                    view.onClaimFinish(selectedItems)
                } else {
                    itemToClaim = iterator.next()
                    AviOnLogger.d(TAG, "currentItemToClaim: ${itemToClaim?.item?.aviId}")
                    // Reset so checkDeviceIdCandidate fetches a fresh ID for this item instead of
                    // incrementing the previous item's ID.
                    this.aviIdCandidate = 0
                    currentItemNumber++
                    view.onClaimUpdate(currentItemNumber)
                    checkDeviceIdCandidate()
                }
            } else {
                AviOnLogger.d(TAG, "currentItemToClaim: no more items, total items: ${selectedItems.size}")
                this.claiming = false
                view.onClaimFinish(selectedItems)
            }
        } catch (e: ConcurrentModificationException) {
            AviOnLogger.d(TAG, "ConcurrentModificationException")
            e.printStackTrace()
            this.claiming = false
            view.onClaimFinish(selectedItems)

        } catch (e: Exception) {
            AviOnLogger.d(TAG, "Exception: ${e.toString()}")
            e.printStackTrace()
            this.claiming = false
            view.onClaimFinish(selectedItems)
        }
    }

    /**
     * The first call for an item takes getNextID(DEVICE). Each later call, made after a ping
     * showed the ID is taken, tries the next number: if 120 answered, 121 is tried. A claim is
     * only attempted when the ID lies in the user's range for the item's type and the device
     * ranges are not the defaults; otherwise claiming is cleared. updateDeviceRanges runs on every
     * non-cancelled path.
     */
    private fun checkDeviceIdCandidate() {
        AviOnLogger.d(TAG, "checkDeviceIdCandidate , cancel requested: ${this.cancelRequested}, claiming: ${this.claiming}")
        if (this.cancelRequested || !this.claiming) {
            // The rollback removes the local item and advances the iterator, and claimCurrentItem
            // then sees the cancel and finishes the run.
            rollbackLocalModel()
        } else {
            val currentUser = User.getInstance()

            avidsRangesManager.setupRanges(currentUser)

            if (aviIdCandidate != 0L) {
                aviIdCandidate++
            } else {
                aviIdCandidate = avidsRangesManager.getNextID(RangeType.DEVICE)
            }

            if (avidsRangesManager.isAvidInRange(aviIdCandidate, currentUser, getRangeType(itemToClaim))) {
                if (!avidsRangesManager.areDefaultRanges(RangeType.DEVICE)) {
                    claimAvailableAvid(aviIdCandidate)
                } else {
                    this.claiming = false
                }
            } else {
                this.claiming = false
            }
            updateDeviceRanges(aviIdCandidate)
        }
    }

    /**
     * The item is added locally under the candidate ID before the ping, so a taken ID must be
     * removed again before the next try. A SUCCESS reply means another device answers on that ID;
     * any other code is treated as a free ID and leads to server creation.
     */
    fun claimAvailableAvid(avIdCandidate: Long) {
        claiming = true
        aviIdCandidate = avIdCandidate
        AviOnLogger.d(TAG, "Check if device ${aviIdCandidate} is actually available")
        addDevice()
        val bleService = bleService
        bleService?.ping(aviIdCandidate, object : MessageResponseCallback<MessageResponse> {
            override fun onMessageEnd(response: MessageResponse, code: MessageResponseCode) {

                AviOnLogger.d(TAG, "checkDeviceIdCandidate PING, cancel requested: ${cancelRequested}, claiming: ${claiming}")
                if (cancelRequested || !claiming) {
                    rollbackLocalModel()
                } else {
                    if (MessageResponseCode.SUCCESS == code) {
                        AviOnLogger.d(TAG, "Device $aviIdCandidate already in use, check with another id")
                        removeLocalDevice()
                        checkDeviceIdCandidate()
                    } else {
                        AviOnLogger.d(TAG, "checkDeviceIdCandidate createDevice()")
                        createDevice()
                    }
                }
            }
        })
    }

    /**
     * It reports that no IDs are left when no more exist. With default ranges, it requests real
     * ranges. Otherwise it asks for more when the candidate is out of range or the manager says
     * new ranges are needed.
     */
    @Background
    open fun updateDeviceRanges(newAvidCandidate: Long) {
        val rangeType = RangeType.DEVICE
        if (!avidsRangesManager.hasMoreAvids(rangeType)) {
            avidsRangesManager.noMoreIdsAvailable(avidsRangesObtained)
        } else {
            if (avidsRangesManager.areDefaultRanges(rangeType)) {
                avidsRangesManager.requestRanges(avidsRangesObtained)
            } else if (!isAvidInRange(newAvidCandidate) || avidsRangesManager.needNewRanges(newAvidCandidate, User.getInstance(), rangeType)) {
                avidsRangesManager.requestMoreRanges(rangeType, avidsRangesObtained)
            }
        }
    }

    /**
     * Only an item tagged GROUP uses the group range; a null claim or any other tag uses DEVICE.
     */
    private fun getRangeType(claim: ItemToClaim<*>? = null): RangeType {
        return if (claim != null && Item.Tag.GROUP == claim.item.getTypeTag()) RangeType.GROUP else RangeType.DEVICE
    }

    /**
     * It gives the item the candidate ID and marks descriptorable items AVAILABLE. Controllers
     * also get their configuration type from reclaimHelper. save() runs even when itemToClaim is
     * null.
     */
    private fun addDevice() {
        this.itemToClaim?.let {
            it.item.aviId = aviIdCandidate
            if (it.item.isHardwareDescriptorable) {
                it.hardwareDescriptor.meshStatus = MeshStatus.AVAILABLE
                if (Item.Tag.CONTROLLER == it.item.getTypeTag()) {
                    reclaimHelper.setControllerConfigurationType(it.item as Controller)
                }
            }
            currentLocation.addItem(it.item)
        }
        save()
    }

    /**
     * Queues the item for creation through changesService and registers it for change notices. The
     * outcome returns in onCreate or onCreateError, matched by aviIdCandidate.
     */
    private fun createDevice() {
        AviOnLogger.d(TAG, "Creating new device with ID $aviIdCandidate")
        val aviOnApplication = AviOnApplication.getInstance()
        aviOnApplication.changesService.itemCreated(this.itemToClaim?.item)
        ChangesListener.getInstance().register(this.itemToClaim?.item)
    }

    /**
     * The cast throws if the current item is null or not HardwareDescriptorable. Discovery is
     * stopped before the BLE claim, and the timeout is armed after the claim is sent.
     */
    private fun claimDevice() {
        val claimItem = this.itemToClaim?.item as HardwareDescriptorable
        val claimItemUUID = claimItem.uuid
        AviOnLogger.d(TAG, "Claiming new device with ID $aviIdCandidate (uuid: $claimItemUUID)")

        scan(false)

        bleService?.claim(aviIdCandidate, claimItemUUID)

        claimTimer = Timer()
        claimTimerTask = ClaimTimerTask()
        claimTimer.schedule(claimTimerTask, AVION_CLAIM_TIMEOUT_IN_SECONDS * 1000)
    }

    /**
     * Reverses createDevice: it queues a delete for the same item and unregisters it from change
     * notices.
     */
    private fun revertCreateDeviceOnServer() {
        AviOnLogger.d(TAG, "Revert device creation of device $aviIdCandidate on the server")
        val aviOnApplication = AviOnApplication.getInstance()
        aviOnApplication.changesService.itemDeleted(this.itemToClaim?.item)
        ChangesListener.getInstance().unregister(this.itemToClaim?.item)
    }

    /**
     * Setting aviId back to 0 lets the item receive a fresh ID if it is claimed again.
     */
    private fun removeLocalDevice() {
        this.itemToClaim?.let {
            currentLocation.removeItem(it.item)
            it.item.aviId = 0
            save()
        }
    }

    /**
     * Called on cancel, on a server DELETE for the candidate ID and on a failed create. Besides
     * undoing the local add, it moves on to the next item.
     */
    fun rollbackLocalModel() {
        AviOnLogger.d(TAG, "Revert device creation of device $aviIdCandidate locally")
        removeLocalDevice()
        this.aviIdCandidate = 0
        this.itemToClaimIterator?.let {
            claimCurrentItem(it)
        }
    }

    /**
     * Only acts during a run. It sets the cancel flag, marks the current item ABORTED and reverts
     * its server creation; later steps see the flag and roll back.
     */
    fun abortCurrentItemAndCancel() {
        AviOnLogger.d(TAG, "abortCurrentItemAndCancel, claiming: " + this.claiming);
        if (this.claiming) {
            this.cancelRequested = true
            this.itemToClaim?.let { onClaimError(it.item.aviId, R.string.claim_error, ClaimStatus.ABORTED) }
        }
    }

    /**
     * A null bundle gives a null UUID, vendor 0, product 0 and an empty MAC. Products the manager
     * does not know are only listed for test accounts, labelled with their vendor and product
     * codes. view.refresh runs on every path except a duplicate.
     */
    fun onDiscover(bundle: Bundle?) {
        val uuid = bundle?.getParcelable<ParcelUuid>(BluetoothLeServiceActionParam.DEVICE_UUID)

        if (founds.containsKey(uuid?.getUuid())) {
            return
        }

        val vendor = bundle?.getInt(BluetoothLeServiceActionParam.VENDOR, 0) ?: 0
        val productID = bundle?.getInt(BluetoothLeServiceActionParam.PRODUCT_ID, 0) ?: 0
        val macAddress = bundle?.getString(BluetoothLeServiceActionParam.MAC_ADDRESS) ?: ""

        val optProduct = productsManager.find(vendor, productID)
        if (optProduct.isPresent()) {
            val device: ItemToClaim<*> =
                    if (optProduct.get() is Controller) {
                        ItemToClaim(HardwareDescriptorableFactory.create(optProduct.get(), uuid?.getUuid(), macAddress), ClaimStatus.DISCOVERED, macAddress)
                    } else if (optProduct.get() is Rab) {
                        ItemToClaim(HardwareDescriptorableFactory.create(optProduct.get(), uuid?.getUuid(), macAddress), ClaimStatus.DISCOVERED, macAddress)
                    } else {
                        ItemToClaim(HardwareDescriptorableFactory.create(optProduct.get(), uuid?.getUuid(), macAddress), ClaimStatus.DISCOVERED, macAddress)
                    }
            // Installers see the last four MAC characters, upper-cased, before the product name: a
            // MAC ending in ab12 gives "AB12-" followed by the name.
            device.item.setName(if (permissionsManager.isInstaller) macAddress.takeLast(LAST_FOUR).toUpperCase() + "-" + optProduct.get().name else optProduct.get().getName())
            device.item.setPictureURL(optProduct.get().pictureURL)
            try {
                // The device the BLE service last connected to gets RSSI 0, compared without
                // regard to case. A rejected address is printed and leaves the RSSI unchanged.
                val checkedMAC = MACAddressSanitizer.sanitizeAddressFromAnotherAddress(this.application.bleService.lastConnectedDeviceMACAddress)
                if (macAddress.equals(checkedMAC , true)) {
                    device.hardwareDescriptor.currentRssi = 0
                }
            } catch (e: InvalidMACAddressException) {
                e.printStackTrace()
            }
            if (device.hardwareDescriptor.product == null)
                device.hardwareDescriptor.currentRssi = -9999
            AviOnLogger.d(TAG, "onDiscover item " + uuid?.getUuid().toString())
            if (device.hardwareDescriptor.isBatteryPowered) {
                isBatteryDeviceFound = true
            }
            founds[uuid?.getUuid()] = device
        } else {
            val device = ItemToClaim(Device(), ClaimStatus.DISCOVERED, macAddress)
            (device.item as Device).setName(unrecognizedString)
            if (User.getInstance().credentials.isTestAccount) {
                (device.item as Device).setName("Vendor: $vendor | Product: $productID")
                founds[uuid?.getUuid()] = device
            }
        }
        view.refresh()
    }

    /**
     * Manage success or errors of claiming using ChangesService.
     */
    fun onCreate(bundle: Bundle?) {
        // The non-null cast throws if the bundle is null or has no action. The aviIdCandidate > 0
        // check ignores events that arrive after the candidate was reset to 0.
        val action = bundle?.getSerializable(ChangesExecutor.CHANGE_ACTION) as PushChanges.ChangesAction
        val entityId = bundle?.getLong(ChangesExecutor.CHANGE_ACTION_ENTITY_ID, 0) ?: 0

        if (entityId == aviIdCandidate && aviIdCandidate > 0) {
            if (action == PushChanges.ChangesAction.CREATE) {
                // The device was successfully created on the server
                AviOnLogger.d(TAG, "Device with ID $entityId created on server")
                claimDevice()
            } else if (action == PushChanges.ChangesAction.DELETE) {
                AviOnLogger.d(TAG, "Device with ID $entityId was removed from server because of an error during claiming process")
                rollbackLocalModel()
            }
        }
    }

    /**
     * Error trying to perform CRUD on REST API.
     */
    fun onCreateError(bundle: Bundle?) {
        // Only CREATE failures for the current candidate roll back; other actions and IDs are
        // ignored.
        val action = bundle?.getSerializable(ChangesExecutor.CHANGE_ACTION) as PushChanges.ChangesAction
        val entityId = bundle?.getLong(ChangesExecutor.CHANGE_ACTION_ENTITY_ID, 0) ?: 0

        if (action == PushChanges.ChangesAction.CREATE && entityId == aviIdCandidate) {
            AviOnLogger.d(TAG, "There was an error trying to create device $entityId on server")
            rollbackLocalModel()
        }
    }

    /**
     * Stops the claim timeout first. A positive ID during a run goes on to the firmware read and
     * post-claim setup. A positive ID after the run stopped is unclaimed over BLE. ID 0 is treated
     * as a server error.
     */
    fun onClaim(bundle: Bundle?) {
        claimTimer.cancel()
        mHandler.removeCallbacks(claimTimerTask.timeoutRunnable)
        val id = bundle?.getLong(BluetoothLeServiceActionParam.DEVICE_ID, 0) ?: 0
        if (id > 0) {
            if (claiming) {
                AviOnLogger.d(TAG, "Device with ID $id claimed, now fetching firmware version")
                getCurrentFirmwareVersionAfterClaim(itemToClaim?.item as HardwareDescriptorable)
                performPostClaimingAdditionalConfiguration(itemToClaim?.item as Item)
            } else {
                AviOnLogger.d(TAG, "Device with ID $id claimed, but operation was aborted, sending unclaim...")
                bleService?.unclaim(id)
            }
        } else {
            onClaimError(id, R.string.claim_error, ClaimStatus.SERVER_ERROR)
        }
    }

    /**
     * It does not advance the iterator itself. The item moves on only when the resulting delete
     * comes back to onCreate as a DELETE for the current candidate.
     */
    private fun onClaimError(id: Long, stringId: Int, status: ClaimStatus) {
        AviOnLogger.d(TAG, "There was an error trying to claim device $id")
        itemToClaim?.claimStatus = status
        claimTimer.cancel()
        mHandler.removeCallbacks(claimTimerTask.timeoutRunnable)
        revertCreateDeviceOnServer()
    }

    /**
     * Reports -1 as the ID when no item is being claimed.
     */
    fun onClaimTimeout() {
        val id = itemToClaim?.let { it.item.aviId } ?: -1L
        AviOnLogger.d(TAG, "onClaimTimeout device: $id")
        onClaimError(id, R.string.claim_timeout, ClaimStatus.BLE_TIMEOUT_ERROR)
    }

    /**
     * Firmware versions are read only from devices that are not battery powered.
     */
    private fun getCurrentFirmwareVersionAfterClaim(item: HardwareDescriptorable) {
        val hardwareDescriptor = item.hardwareDescriptor
        if (!hardwareDescriptor.isBatteryPowered) {
            bleService?.readAllMicrocontrollersVersion(item, GetCurrentFirmwareVersionAfterClaimCallback)
        }
    }

    /**
     * Sensor-config products first reset their sensitivity values and then continue. Controllers
     * configured as MC_WONG_SENSOR are sent a time and handed to SendTime2Callback. Everything
     * else continues at once.
     */
    private fun performPostClaimingAdditionalConfiguration(item: Item) {
        val hardwareDescriptor = (item as HardwareDescriptorable).hardwareDescriptor
        if (hardwareDescriptor.product.hasAviOnSensorConfig()) {
            mmsensorMessagingHelper.resetAvionSensorSensitivityValues(item.meshAviId, object : MessageResponseCallback<AcknowledgeMessageResponse> {
                override fun onMessageEnd(messageResponse: AcknowledgeMessageResponse, messageResponseCode: MessageResponseCode) {
                    continueClaimingProcess()
                }
            })
        } else if (Item.Tag.CONTROLLER == item.getTypeTag()) {
            val controller = item as Controller
            val controllerConfiguration = controller.controllerConfiguration
            if (ControllerConfiguration.Type.MC_WONG_SENSOR == controllerConfiguration.type) {
                AviOnLogger.d(TAG, "start performPostClaimingAdditionalConfiguration for McWong, avid: ${item.aviId}")

                hardwareDescriptorUtils.init(item)

                // Zero hours, five minutes and zero seconds.
                val (hours, minutes, seconds) = Triple(0, 5, 0)

                mmsensorMessagingHelper.sendTime1(controller, hours, minutes, seconds, SendTime2Callback(this, controller))
            } else {
                continueClaimingProcess()
            }
        } else {
            continueClaimingProcess()
        }
    }

    /**
     * Marks the current item CLAIM_OK and starts the next item, or ends the run.
     */
    fun continueClaimingProcess() {
        AviOnLogger.d(TAG, "continueClaimingProcess()")
        itemToClaim?.claimStatus = ClaimStatus.CLAIM_OK
        itemToClaimIterator?.let { claimCurrentItem(it) }
    }

    /**
     * Each enable posts another not-found notice after delay (7500 ms by default) without removing
     * an earlier one. A disable stops the connection scan but leaves that notice posted;
     * cancelScan removes it.
     */
    fun scan(enabled: Boolean, delay: Long = SCAN_NOT_FOUND_PERIOD) {
        AviOnLogger.d(TAG, "scan enabled:  $enabled")
        val bleService = bleService
        bleService?.discover(enabled)
        if (enabled) {
            mHandler.postDelayed(itemsNotFoundRunnable, delay)
            bleApiResolver.startConnectionScan()
        } else
            bleApiResolver.stopConnectionScan()
    }

    fun scan(enabled: Boolean) {
        scan(enabled, SCAN_NOT_FOUND_PERIOD)
    }

    fun restartScan() {
        scan(false)
        scan(true)
    }

    fun cancelScan() {
        mHandler.removeCallbacks(itemsNotFoundRunnable)
        scan(false)
    }

    /**
     * Empties both founds and selectedItems before scanning again. powerFilter, sortOption and
     * isBatteryDeviceFound are kept.
     */
    fun restart() {
        AviOnLogger.d(TAG, "restart")
        founds.clear()
        selectedItems.clear()
        restartScan()
        view.refresh()
    }

    /**
     * Uses the same filter as descriptorables, except that entries which are not
     * HardwareDescriptorable also count under AC.
     */
    fun getItemsFoundsSize(): Int {
        val result: MutableList<ItemToClaim<*>> = Lists.newArrayList()
        for (item in founds.values) {
            if (item.item.isHardwareDescriptorable) {
                if (PowerFilter.BATTERY == powerFilter && item.hardwareDescriptor.isBatteryPowered) {
                    result.add(item)
                } else if (PowerFilter.AC == powerFilter && !item.hardwareDescriptor.isBatteryPowered) {
                    result.add(item)
                }
            } else {
                if (PowerFilter.AC == powerFilter) {
                    result.add(item)
                }
            }
        }

        return result.size
    }

    /**
     * With NAME, items sort by ascending name. With PROXIMITY, second is compared to first, so a
     * stronger signal comes first: -40 sorts before -70.
     */
    val descriptorables: List<HardwareDescriptorable>
        @Synchronized
        get() {
            val result: MutableList<HardwareDescriptorable> = Lists.newArrayList()
            for (item in founds.values) {
                if (item.item.isHardwareDescriptorable) {
                    if (PowerFilter.BATTERY == powerFilter && item.hardwareDescriptor.isBatteryPowered) {
                        result.add(item.item as HardwareDescriptorable)
                    } else if (PowerFilter.AC == powerFilter && !item.hardwareDescriptor.isBatteryPowered) {
                        result.add(item.item as HardwareDescriptorable)
                    }
                }
            }

            result.sortWith(object : Comparator<HardwareDescriptorable> {
                override fun compare(first: HardwareDescriptorable, second: HardwareDescriptorable): Int {
                    if (SortOptions.NAME == sortOption) {
                        return first.getName().compareTo(second.getName())
                    } else {
                        return second.getHardwareDescriptor().currentRssi.compareTo(first.getHardwareDescriptor().currentRssi)
                    }
                }
            })

            return result
        }

    /**
     * Each cast throws if a selected entry's item is not HardwareDescriptorable.
     */
    val selectedDescriptorables: List<HardwareDescriptorable>
        get() {
            val result: MutableList<HardwareDescriptorable> = Lists.newArrayList()
            for (item in selectedItems) {
                result.add(item.item as HardwareDescriptorable)
            }
            return result
        }

    /**
     * Returns the founds map itself, not a copy. setSelectedFilter can replace founds, so a
     * reference taken earlier then points at the old map.
     */
    val itemsForClaiming: MutableMap<UUID?, ItemToClaim<*>>
        get() = founds

    /**
     * A filter change always clears the selection. With isBatteryFilterSelected, BATTERY keeps AC
     * items plus battery items seen within the last 45 s, and AC drops every battery item. Without
     * it, founds is left as it is.
     */
    fun setSelectedFilter(selectedPowerOption: PowerFilter, isBatteryFilterSelected: Boolean) {
        this.powerFilter = selectedPowerOption
        clearSelectedItems()
        if (isBatteryFilterSelected) {
            val filteredFounds: MutableMap<UUID?, ItemToClaim<*>> = Maps.newHashMap()
            for ((key, value) in founds) {
                var keep = false
                if (PowerFilter.BATTERY == powerFilter) {
                    if (!value.hardwareDescriptor.isBatteryPowered) {
                        keep = true
                    } else if (value.hardwareDescriptor.isBatteryPowered && !(DateUtils.get().isTimeElapsedSeconds(value.lastDateSeen, BATTERY_DEVICE_AVAILABLE_MAX_TIME_IN_SECONDS))) {
                        keep = true
                    }
                }
                if (PowerFilter.AC == powerFilter && !value.hardwareDescriptor.isBatteryPowered) {
                    keep = true
                }
                if (keep) {
                    filteredFounds[key] = value
                }
            }
            founds = filteredFounds
        }
        view.refresh()
    }

    fun clearSelectedItems() {
        AviOnLogger.d(TAG, "clearSelectedItems")
        selectedItems.clear()
    }

    /**
     * Only descriptorable entries with a product that match the current power filter are selected;
     * entries without a product never are.
     */
    fun selectAllItems() {
        AviOnLogger.d(TAG, "selectAllItems")
        selectedItems.clear()

        if (PowerFilter.BATTERY == powerFilter) {
            for (item in founds.values) {
                if (item?.let { it.item.isHardwareDescriptorable && it.hardwareDescriptor.product != null && item.hardwareDescriptor.isBatteryPowered }!!) {
                    selectedItems.add(item)
                }
            }
        } else {
            for (item in founds.values) {
                if (item?.let { it.item.isHardwareDescriptorable && it.hardwareDescriptor.product != null && !item.hardwareDescriptor.isBatteryPowered }!!) {
                    selectedItems.add(item)
                }
            }
        }
    }

    /**
     * Applies every change first and refreshes the view once at the end.
     */
    fun updateSelectedItems(itemList: List<ItemToClaim<*>>, isSelected: Boolean) {
        for (item in itemList) {
            updateSelectedItems(item, isSelected)
        }
        view.refresh()
    }

    /**
     * Matches by equality against founds, so items no longer there are ignored. A matched item's
     * status returns to DISCOVERED whether it is being selected or deselected.
     */
    private fun updateSelectedItems(item: ItemToClaim<*>, isSelected: Boolean) {
        val oItemFound: Optional<ItemToClaim<*>> = FluentIterable.from(founds.values).firstMatch(Predicates.equalTo(item))
        if (oItemFound.isPresent()) {
            val itemFound: ItemToClaim<*> = oItemFound.get()
            itemFound.claimStatus = ClaimStatus.DISCOVERED

            if (isSelected)
                selectedItems.add(itemFound)
            else
                selectedItems.remove(itemFound)
        }
    }

    /**
     * java.util.Timer runs this on its own thread, so onClaimTimeout is posted to mHandler.
     */
    private inner class ClaimTimerTask : TimerTask() {
        /**
         * A single Runnable instance is kept so onClaim and onClaimError can pass it to
         * removeCallbacks and drop a timeout that was already posted.
         */
        val timeoutRunnable = Runnable { onClaimTimeout() }

        override fun run() {
            AviOnLogger.d(AddNewDeviceFragmentViewModel.TAG, "executing avion app ClaimTimerTask, timeout seconds set on: ${AVION_CLAIM_TIMEOUT_IN_SECONDS}")
            mHandler.post(timeoutRunnable)
        }
    }

    /**
     * Posted by scan(true) and removed by cancelScan; if it runs, the view is told the scan found
     * nothing.
     */
    private val itemsNotFoundRunnable = object : Runnable {
        override fun run() {
            view.onScanFinishWithoutItems()
        }
    }

    /**
     * Always checks against the DEVICE range of the current user, whatever the item's type.
     */
    open fun isAvidInRange(avID: Long): Boolean {
        val user = User.getInstance()
        return avidsRangesManager.isAvidInRange(avID, user, RangeType.DEVICE)
    }

    enum class SortOptions {
        NAME, PROXIMITY
    }

    enum class PowerFilter {
        AC, BATTERY
    }
}
