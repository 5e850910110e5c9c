/*
 * Shows a live log of BLE messages addressed to one item and to the devices it reaches, with menu
 * actions to clear the log, email it as HTML or ping the targets. afterInject resolves itemLocator
 * and fills the id sets. afterViews then builds the header label and attaches the adapter and the
 * LiveData observer. Each accepted event is appended to pendingEvents and posted through
 * aviOnBleDataCollection, whose observer refreshes the list and scrolls to the newest entry.
 * pendingEvents is replaced, never mutated, and every write to it is synchronized on the LiveData
 * object.
 */
package com.alvafen.app.device.details

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.alvafen.R
import com.alvafen.app.AuthorizedAviOnActivity
import com.alvafen.app.ble.gateway.csr.command.Noun
import com.alvafen.app.ble.gateway.csr.command.Verb
import com.alvafen.app.ble.response.EmptyMessageResponse
import com.alvafen.app.device.list.DividerItemDecoration
import com.alvafen.app.device.list.LinearLayoutManagerWithSmoothScroller
import com.alvafen.bus.AviOnBleDataEvent
import com.alvafen.domain.Controller
import com.alvafen.domain.Group
import com.alvafen.domain.Item
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.Scene
import com.alvafen.domain.User
import com.alvafen.util.DateUtils
import com.google.common.collect.Lists
import com.google.common.collect.Sets
import org.androidannotations.annotations.AfterInject
import org.androidannotations.annotations.AfterViews
import org.androidannotations.annotations.Background
import org.androidannotations.annotations.EActivity
import org.androidannotations.annotations.Extra
import org.androidannotations.annotations.ViewById


/**
 * Needs at least two bytes, or the indexing throws. The first two bytes share one colored tag and
 * every later byte gets its own, each written as two-digit uppercase hex plus a colon. For 01 02
 * 0A the last tag ends "0A:</font>" and comes back as "0A</font>". With exactly two bytes, the
 * colon removed is the one after the second byte.
 */
fun enhanceBleDataToPrettyFormat(bleData: ByteArray): String {
    val coloredCode = "<font color='#EEDD11'>${String.format("%02X:", bleData[0])}${String.format("%02X:", bleData[1])}</font>"
    var coloredData = coloredCode

    bleData.drop(2).forEach {
        coloredData += "<font color='#0000EE'>${String.format("%02X:", it)}</font>"
    }

    // strip the trailing ":</font>" and close the last tag again
    return coloredData.dropLast(8)+"</font>"
}

/**
 * Byte 0 is looked up as a Verb code and byte 1 as a Noun code; Byte.toInt keeps the sign, so 0xFF
 * arrives as -1.
 */
fun getSenderVerbNounOnPrettyFormat(senderLong: Long, bleData: ByteArray): String {
    return "Sender: ${senderLong} / <font color='#EE1122'> VERB: ${Verb.fromCode(bleData[0].toInt())} </font> / <font color='#11EE22'>NOUN: ${Noun.fromCode(bleData[1].toInt())}</font>"
}

@EActivity(R.layout.activity_sniffer)
open class SnifferActivity : AuthorizedAviOnActivity(), LifecycleOwner
{
    @Extra
    protected lateinit var itemLocator: ItemLocator

    @ViewById(R.id.item)
    protected lateinit var itemLabelTw: TextView

    @ViewById(R.id.list)
    protected lateinit var recyclerView: RecyclerView

    @ViewById(R.id.empty)
    protected lateinit var emptyText: TextView

    // Holds the list the UI shows. pendingEvents is the working copy because postValue applies
    // later on the main thread, so appending to value directly could drop events posted in
    // between.
    private val aviOnBleDataCollection: MutableLiveData<List<AviOnBleDataEvent>> = MutableLiveData()
    private var pendingEvents: List<AviOnBleDataEvent> = Lists.newArrayList()

    // Message targets accepted by onEvent; the other three sets keep the expanded ids per item
    // type for the header label and for sendPings.
    private val listenIdsCollection = Sets.newHashSet<Long>()
    private val groupIdsCollection = Sets.newHashSet<Long>()
    private val sceneIdsCollection = Sets.newHashSet<Long>()
    private val controllerIdsCollection = Sets.newHashSet<Long>()

    private lateinit var snifferListAdapter: SnifferListAdapter
    private lateinit var linearLayoutManagerWithSmoothScroller: LinearLayoutManagerWithSmoothScroller
    private lateinit var dividerItemDecoration: DividerItemDecoration


    private fun checkEmptyList()
    {
        // A null value counts as non-empty and hides the placeholder.
        emptyText.visibility = if (aviOnBleDataCollection.value?.isEmpty() == true) View.VISIBLE else View.GONE
    }

    private fun isBleMessageForMe(bleTarget: Long): Boolean
    {
        return listenIdsCollection.contains(bleTarget)
    }

    // Collects the BLE ids whose messages belong to the shown item (group devices, scene members, controller targets)
    private fun loadIdsToListen()
    {
        // Runs from afterInject, so the sets are filled before afterViews prints them.
        val item = session.currentLocation.findItem(itemLocator)

        when (item?.typeTag)
        {
            Item.Tag.GROUP      ->
                groupIdsCollection.addAll((item as Group).devices.map { it.aviId })

            Item.Tag.SCENE      ->
                for (sceneMember in (item as Scene).members)
                {
                    when (sceneMember.operableItem.typeTag)
                    {
                        // Scene members that are groups are expanded to their device ids; any
                        // other member contributes its own aviId.
                        Item.Tag.GROUP -> sceneIdsCollection.addAll((sceneMember.operableItem as Group).devices.map { it.aviId })
                        else           -> sceneIdsCollection.add(sceneMember.operableItem.aviId)
                    }
                }

            Item.Tag.CONTROLLER ->
            {
                val membersCollection = Lists.newArrayList<Item>()
                val controller = item as Controller

                // A controller's targets are its operable item plus each controlled action target
                // that findItem resolves to a present value; unresolved targets are skipped.
                val controllerOperableItem = controller.operableItem
                if (controllerOperableItem != null)
                {
                    membersCollection.add(controllerOperableItem)
                }

                for (controlledAction in controller.controlledActions)
                {
                    val optionalTarget = session.currentLocation.findItem(controlledAction.target)
                    if (optionalTarget?.isPresent == true)
                    {
                        val actionTarget = optionalTarget.get()
                        membersCollection.add(actionTarget)
                    }
                }

                // Each target is expanded as above: groups to devices, scenes to members with
                // member groups expanded one more level, and anything else to its own id.
                for (operableItem in membersCollection)
                {
                    when (operableItem.typeTag)
                    {
                        Item.Tag.GROUP -> controllerIdsCollection.addAll((operableItem as Group).devices.map { it.aviId })

                        Item.Tag.SCENE ->
                            for (sceneMember in (operableItem as Scene).members)
                            {
                                when (sceneMember.operableItem.typeTag)
                                {
                                    Item.Tag.GROUP -> controllerIdsCollection.addAll((sceneMember.operableItem as Group).devices.map { it.aviId })
                                    else           -> controllerIdsCollection.add(sceneMember.operableItem.aviId)
                                }
                            }

                        else           -> controllerIdsCollection.add(operableItem.aviId)
                    }
                }
            }
            else -> {}
        }

        // The item's own id is always listened to. A locator that resolves to null makes !! throw
        // here, so the item must exist in the current location. The sets drop ids already present.
        listenIdsCollection.add(item!!.aviId)
        listenIdsCollection.addAll(groupIdsCollection)
        listenIdsCollection.addAll(sceneIdsCollection)
        listenIdsCollection.addAll(controllerIdsCollection)
    }

    private fun populateAdapter()
    {
        // With this activity as owner, updates arrive only while it is started, and the initial
        // empty list is delivered on start, which shows the placeholder.
        aviOnBleDataCollection.observe(this, Observer { aviOnBleDataEvents ->
            if (aviOnBleDataEvents != null)
            {
                snifferListAdapter.setItems(aviOnBleDataEvents)
                snifferListAdapter.notifyDataSetChanged()
                // Keeps the newest event, at the end of the list, in view.
                recyclerView.scrollToPosition(snifferListAdapter.itemCount - 1)
                checkEmptyList()
            }
        })
    }

    // AndroidAnnotations runs this before afterViews, so the adapter, layout manager and divider
    // exist when the views are wired.
    @AfterInject
    protected fun afterInject()
    {
        // Starts non-null so that readers of the value see an empty list before any event arrives.
        aviOnBleDataCollection.value = Lists.newArrayList()
        val items = Lists.newArrayList<AviOnBleDataEvent>()
        snifferListAdapter = SnifferListAdapter(items)
        linearLayoutManagerWithSmoothScroller = LinearLayoutManagerWithSmoothScroller(activity)
        val drawable = resources.getDrawable(R.drawable.divider_list)
        dividerItemDecoration = DividerItemDecoration(drawable)
        loadIdsToListen()
    }

    @AfterViews
    fun afterViews()
    {
        val item = session.currentLocation.findItem(itemLocator)

        if (item != null)
        {
            // Header shows the identifier, the name and, for composite items, the member count and
            // the expanded id set.
            var txt = item.identifier + " " + item.name
            when (item.typeTag)
            {
                Item.Tag.GROUP      -> txt += " / devices: " + (item as Group).devices.size + " -> " + groupIdsCollection
                Item.Tag.SCENE      -> txt += " / members: " + (item as Scene).members.size + " -> " + sceneIdsCollection
                Item.Tag.CONTROLLER -> txt += " / actions: " + (item as Controller).controlledActions.size + " -> " + controllerIdsCollection
                else                ->
                    listenIdsCollection.add(item.aviId)
            }

            itemLabelTw.text = txt
        }

        recyclerView.adapter = snifferListAdapter
        recyclerView.layoutManager = linearLayoutManagerWithSmoothScroller
        recyclerView.addItemDecoration(dividerItemDecoration)
        populateAdapter()
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setActionBarTitle(getString(R.string.menu_sniffer))
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean
    {
        menuInflater.inflate(R.menu.menu_activity_sniffer, menu)
        return super.onCreateOptionsMenu(menu)
    }

    // Events for other targets are dropped. plus builds a new list, so a list already handed to
    // LiveData is never changed. The lock keeps an append and a clear from each working from a
    // stale pendingEvents and overwriting the other.
    fun onEvent(aviOnBleDataEvent: AviOnBleDataEvent)
    {
        if (isBleMessageForMe(aviOnBleDataEvent.bleTarget))
        {
            synchronized(aviOnBleDataCollection)
            {
                pendingEvents = pendingEvents.plus(aviOnBleDataEvent)
                aviOnBleDataCollection.postValue(pendingEvents)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        when (item.itemId)
        {
            android.R.id.home ->
                finish()

            R.id.menu_clear   ->
                synchronized(aviOnBleDataCollection)
                {
                    // The empty list goes through the same observer, which empties the adapter and
                    // shows the placeholder.
                    pendingEvents = Lists.newArrayList()
                    aviOnBleDataCollection.postValue(pendingEvents)
                }

            R.id.menu_email   ->
            {
                // The body uses the LiveData value, which can lag pendingEvents by posts not yet
                // applied. Each entry is the time, the sender/verb/noun line and the byte dump,
                // joined with the default comma separator and converted with Html.fromHtml.
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "text/html"
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(User.getInstance().email))
                intent.putExtra(Intent.EXTRA_SUBJECT, "Events for ${itemLocator.key}")
                intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(
                        "<html><body>" + aviOnBleDataCollection.value?.joinToString(transform = { c ->
                            "<p> ${DateUtils.get().formatDate(c.date, "HH:mm:ss")} ::: ${getSenderVerbNounOnPrettyFormat(c.bleTarget, c.bleData)} ::: ${enhanceBleDataToPrettyFormat(c.bleData)} </p>"
                        }) + "</body></html>"))
                try
                {
                    // If no activity can handle the intent, the exception is caught and a short
                    // toast is shown.
                    startActivity(Intent.createChooser(intent, "Send by Email (share)"))
                }
                catch (ex: ActivityNotFoundException)
                {
                    Toast.makeText(this,
                                   "There are no email clients installed.",
                                   Toast.LENGTH_SHORT).show()
                }

            }

            R.id.menu_ping    ->
                sendPings()

            else              ->
                return super.onOptionsItemSelected(item)
        }
        // Every handled item returns true; only the else branch defers to the superclass.
        return true
    }

    // @Background runs this off the main thread, so the 200 ms sleeps do not block the UI; a group
    // of five devices waits about one second before its last ping. Controllers and other items get
    // a single ping to itemLocator.key rather than to the expanded ids. Nothing is sent when the
    // item is not found.
    @Background
    open fun sendPings()
    {
        val item = session.currentLocation.findItem(itemLocator)
        if (item != null)
        {
            when (item.typeTag)
            {
                Item.Tag.GROUP      ->
                    for (id in groupIdsCollection)
                    {
                        Thread.sleep(200)
                        bleService.ping(id, EmptyMessageResponse())
                    }

                Item.Tag.SCENE      ->
                    for (id in sceneIdsCollection)
                    {
                        Thread.sleep(200)
                        bleService.ping(id, EmptyMessageResponse())
                    }

                Item.Tag.CONTROLLER ->
                    bleService.ping(itemLocator.key, EmptyMessageResponse())

                else                ->
                    bleService.ping(itemLocator.key, EmptyMessageResponse())
            }
        }
    }
}
