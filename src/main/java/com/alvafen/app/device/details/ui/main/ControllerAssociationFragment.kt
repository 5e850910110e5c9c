package com.alvafen.app.device.details.ui.main

import android.content.Context
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alvafen.R
import com.alvafen.app.PermissionsManager
import com.alvafen.app.group.MembersActivity
import com.alvafen.app.session.MembersRunner
import com.alvafen.domain.Controller
import com.alvafen.domain.ControllerConfiguration
import com.alvafen.domain.ItemLocator
import com.alvafen.domain.OperableItem
import com.alvafen.util.MinMaxNumberTextChangedListener
import com.savvyapps.togglebuttonlayout.ToggleButtonLayout
import org.androidannotations.annotations.Bean
import org.androidannotations.annotations.EFragment

@EFragment
open class ControllerAssociationFragment : Fragment(), OnAssociationAdapterListener {

    /**
     * Injected view model that holds the filter type, the selected locator and the association
     * state; those three LiveData values are observed in onCreate.
     */
    @Bean
     lateinit var  controllerAssociationViewModel: ControllerAssociationViewModel
    /**
     * Set in onAttach only when the host context implements the interface; while it is null,
     * selection callbacks go nowhere.
     */
    var listener: OnControllerAssociationListener? = null
    private var itemLocator: ItemLocator? = null
    /**
     * Updated from two paths, the selectedLocator observer and the adapter's onSelectItem
     * callback. It is forwarded to the listener and its aviId is sent with every filter change.
     */
    var selectedItem: OperableItem? = null
    /**
     * A null value means no dim level is offered. In that case the scenes toggle and the
     * create_scene and change_dim menu items are hidden. The value comes from the arguments and is
     * replaced by the dim dialog.
     */
    var selectableDim: Int? = null
    /**
     * Non-null only when the arguments contain ARG_PRESELECTED_AVIID. In that case onCreate does
     * not post the controller's own locator as the starting selection.
     */
    private var preselectedAviId: Long? = null

    /**
     * Each getter looks the view up again through requireView, so using one before onCreateView or
     * after the view is destroyed throws IllegalStateException.
     */
    private val toggleButtonLayout: ToggleButtonLayout get() = requireView().findViewById(R.id.toggleButtonLayout)!!
    private val item_recycler_view: RecyclerView get() = requireView().findViewById(R.id.item_recycler_view)!!
    private val empty_state_view: View get() = requireView().findViewById(R.id.empty_state_view)!!
    private val empty_state_title: TextView get() = requireView().findViewById(R.id.empty_state_title)!!
    private val empty_state_description: TextView get() = requireView().findViewById(R.id.empty_state_description)!!

    @Bean
     lateinit var membersRunner: MembersRunner

    @Bean
     lateinit var permissionsManager: PermissionsManager

    enum class ControllerAssociationType{
        DEVICE,
        GROUP,
        SCENE
    }

    companion object {

        /**
         * Argument keys read in onCreate. The locator is read as a Serializable and used only if
         * it casts to ItemLocator.
         */
        val ARG_CONTROLLING_HARDWARE_LOCATOR = "CONTROLLING_HARDWARE_LOCATOR"
        val ARG_SELECTABLE_DIM = "ARG_SELECTABLE_DIM"
        val ARG_PRESELECTED_AVIID = "ARG_PRESELECTED_AVIID"

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without a dim value, scenes cannot be offered, so the scenes toggle is hidden before any
        // toggling happens.
        if (selectableDim == null) {
            toggleButtonLayout.toggles.firstOrNull { it.id == R.id.toggle_scenes }?.toggleView?.visibility = View.GONE
        }

        // isChecked is not read, so every toggle event triggers a refilter. For example,
        // toggle_groups maps to GROUP, and any id not listed here falls back to DEVICE.
        toggleButtonLayout.setOnToggledListener { it, toggle, isChecked ->
            val controllerAssociationType =  when (toggle.id) {
                R.id.toggle_groups -> ControllerAssociationType.GROUP
                R.id.toggle_scenes -> ControllerAssociationType.SCENE
                else -> ControllerAssociationType.DEVICE
            }

            // The controller is looked up again on each toggle. Its own locator and the current
            // selection's aviId go to the view model alongside the type.
            val controller =  controllerAssociationViewModel.getController(itemLocator)
            controllerAssociationViewModel.changeFilterOption( controllerAssociationType, controller?.operableItem?.locator,  selectedItem?.aviId )
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.base_association_fragment, container, false)
    }

    override fun onAttach(context: Context){
        super.onAttach(context)
        if (context is OnControllerAssociationListener) {
            listener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // Without a locator that casts to ItemLocator, no association state is requested at all.
        // The dim argument is still read either way.
        arguments?.let {
            (it.getSerializable(ARG_CONTROLLING_HARDWARE_LOCATOR) as? ItemLocator)?.let { locator ->
                itemLocator = locator
                // The preselected path asks the view model for state built around that aviId.
                // Otherwise the plain association state for the locator is requested.
                if (it.containsKey(ARG_PRESELECTED_AVIID)){
                    preselectedAviId = it.getLong(ARG_PRESELECTED_AVIID)
                    controllerAssociationViewModel.getAssociationStateForPreselected(locator, preselectedAviId ?: 0L)
                } else {
                    controllerAssociationViewModel.getAssociationState(locator)
                }
            }
            // getInt runs only when the key exists, so a missing dim stays null instead of turning
            // into 0.
            if (it.containsKey(ARG_SELECTABLE_DIM)) { selectableDim = it.getInt(ARG_SELECTABLE_DIM) }
        }

        // These observers are tied to the fragment's lifecycle and fire only once it is started,
        // which is after onViewCreated. So toggleButtonLayout and the other view lookups
        // exist by then.
        controllerAssociationViewModel.toggleTabSelectedType.observe(this, Observer {
            // Mirrors the view model's type back onto the toggles. DEVICE and any other value
            // select toggle_devices.
            toggleButtonLayout.setToggled(when(it){
                ControllerAssociationType.GROUP -> R.id.toggle_groups
                ControllerAssociationType.SCENE -> R.id.toggle_scenes
                else -> R.id.toggle_devices
            }, true)
        })

        // Null locators are skipped. A locator that is not found in currentLocationCopy still
        // sends a null item to the listener.
        controllerAssociationViewModel.selectedLocator.observe(this, Observer {
            it?.let { selectedLocator ->
                selectedItem = controllerAssociationViewModel.currentLocationCopy?.findOperableItem(selectedLocator)
                listener?.onSelectedItem(selectedItem)
            }
        })

        // With no preselection, the selection starts as the controller's own locator. postValue
        // delivers it later on the main thread, so the selectedLocator observer above still receives
        // it.
        if(preselectedAviId==null){
            // The controller's locator, or null if there is no controller, becomes the starting
            // selection.
            controllerAssociationViewModel.selectedLocator.postValue(controllerAssociationViewModel.getController(itemLocator)?.operableItem?.locator)
        }

        // A PopulatedState rebuilds the list and an EmptyState shows the placeholder for the
        // selected type. Other states change nothing.
        controllerAssociationViewModel.controllerAssociationState.observe(this, Observer {
            when(it){
                is PopulatedState -> initViews(it.controllerAssociateStateProps.list, it.controllerAssociateStateProps.currentAssociatedItem, it.controllerAssociateStateProps.selectedAviid, it.controllerAssociateStateProps.controller )
                is EmptyState -> showEmptyState(it.selectedType)
            }
        })
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_fragment_controller_association, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Group and scene creation is offered only for a SCENE_CONTROLLER. A missing controller
        // compares as null and yields false.
        val associationAvailable = ControllerConfiguration.Type.SCENE_CONTROLLER == controllerAssociationViewModel.getController(itemLocator)?.controllerConfiguration?.type

        // Example: a scene controller with selectableDim 50 and both permissions shows
        // create_group and create_scene. With selectableDim null, create_scene and change_dim are
        // hidden, while create_group still shows.
        menu.findItem(R.id.create_group)?.let { it.isVisible = associationAvailable && permissionsManager.isGroupCreateAvailable }
        menu.findItem(R.id.create_scene)?.let { it.isVisible = associationAvailable && selectableDim != null && permissionsManager.isScenesCreateAvailable }
        menu.findItem(R.id.change_dim)?.let { it.isVisible = selectableDim != null }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handled items return true to consume the event. Any other id is left to the superclass.
        when (item.itemId) {
            R.id.create_group -> membersRunner.startMembersChooser(MembersActivity.MembersType.GROUP, true)
            R.id.create_scene -> membersRunner.startMembersChooser(MembersActivity.MembersType.SCENE, true)
            R.id.change_dim -> showChangeDimAlert()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * The layout manager and adapter are created anew on each populated state, so no earlier
     * adapter state carries over.
     */
    private fun initViews(list: List<OperableItem>, currentAssociatedItem: OperableItem? = null, selectedAviid: Long?=null, controller: Controller? = null ){
        empty_state_view.visibility = View.GONE

            // The currently associated item is passed to the adapter separately and dropped from
            // the list. For example, aviIds [1, 2, 3] with current 2 gives [1, 3].
            if (currentAssociatedItem != null) {
                val listWithoutAssignedItem = list.filter { it.aviId != currentAssociatedItem.aviId }.toMutableList()
                item_recycler_view.visibility = View.VISIBLE
                item_recycler_view.layoutManager = LinearLayoutManager(activity)
                val controllerAssociateAdapterItem = ControllerAssociateAdapterItem(controller, listWithoutAssignedItem, currentAssociatedItem, selectedAviid)
                // The adapter receives this fragment as its listener, so taps inside it reach
                // onSelectItem.
                item_recycler_view.adapter = ControllerAsociationAdapter(itemListObject = controllerAssociateAdapterItem, list = listWithoutAssignedItem, hostDeviceLabel = item_recycler_view.context.getString(R.string.connected_to_device_sensor), updateOnControllerAssociationListener = this)

            } else{
                item_recycler_view.visibility = View.VISIBLE
                item_recycler_view.layoutManager = LinearLayoutManager(activity)
                // With no associated item, the full list is copied twice, once for the adapter
                // item and once for the adapter, so each holds its own mutable list.
                val controllerAssociateAdapterItem = ControllerAssociateAdapterItem(controller, list.toMutableList(), currentAssociatedItem, selectedAviid)
                item_recycler_view.adapter = ControllerAsociationAdapter(itemListObject = controllerAssociateAdapterItem, list = list.toMutableList(), hostDeviceLabel = item_recycler_view.context.getString(R.string.connected_to_device_sensor), updateOnControllerAssociationListener = this)
        }
    }

    /**
     * The list is hidden and the placeholder is shown, with text that depends on the selected
     * type.
     */
    private fun showEmptyState(selectedType: ControllerAssociationType){
        item_recycler_view.visibility = View.GONE
        empty_state_view.visibility = View.VISIBLE

        empty_state_title.text = getString(
            when (selectedType) {
                ControllerAssociationType.DEVICE -> R.string.no_device_to_associate_title
                ControllerAssociationType.GROUP -> R.string.no_group_to_associate_title
                ControllerAssociationType.SCENE -> R.string.no_scene_to_associate_title
            }
        )

        // DEVICE has its own description, while GROUP and SCENE share the same one.
        empty_state_description.text = getString(
            if (selectedType == ControllerAssociationType.DEVICE) {
                R.string.no_device_to_assooiate_description
            } else {
                R.string.no_group_to_assooiate_description
            }
    )
    }

    /**
     * Builds and shows a dialog for editing selectableDim. The new value is stored only when OK is
     * pressed with a numeric entry.
     */
    private fun showChangeDimAlert() {
        val dimSelectorView = layoutInflater.inflate(R.layout.alert_dim_selection, null)
        val dimField = dimSelectorView.findViewById<EditText>(R.id.dim_field)

        // The field is prefilled with the current dim when there is one.
        selectableDim?.let { startDim -> dimField?.setText(startDim.toString()) }
        // A MinMaxNumberTextChangedListener with bounds 0 and 100 watches the field's text.
        dimField?.addTextChangedListener(MinMaxNumberTextChangedListener(0, 100))

        val builder = AlertDialog.Builder(ContextThemeWrapper(activity, R.style.Theme_AppCompat_Light_Dialog))
            .setTitle(getString(R.string.edit_dim_level))
            .setView(dimSelectorView)
            .setPositiveButton(R.string.ok) { _, _ ->
                dimField?.text?.toString()?.toIntOrNull()?.let { newDim -> selectableDim = newDim }
            }
            .setNegativeButton(R.string.cancel) { _, _ -> }

        // Hide the keyboard once the dialog has been closed
        builder.setOnDismissListener {
            // Posted on toggleButtonLayout with a 50 ms delay, so the hide request runs after the
            // dismissal and uses the fragment window's token.
            toggleButtonLayout.postDelayed({
                (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                    ?.hideSoftInputFromWindow(toggleButtonLayout.windowToken, 0)
            }, 50)
        }

        builder.create().show()
    }

    /**
     * Called by the adapter. It updates the same selection state as the selectedLocator observer
     * and notifies the listener in the same way.
     */
    override fun onSelectItem(item: OperableItem?) {
        selectedItem = item
        listener?.onSelectedItem(item)
    }

}
