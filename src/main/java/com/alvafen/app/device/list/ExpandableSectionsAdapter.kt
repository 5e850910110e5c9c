package com.alvafen.app.device.list

import android.content.Context
import android.util.SparseArray
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView.ViewHolder
import androidx.recyclerview.widget.RecyclerView.Adapter

import com.alvafen.R

/**
 * This class holds the base functionality for dealing with adapters that use 2 view types:
 *  - only one type of 'header' view type that will be always visible
 *  - 'item' rows that are shown only while their section is expanded
 */
abstract class ExpandableSectionsAdapter(array: SparseIntArray?) : Adapter<ViewHolder>() {
    
    /**
     * Runs during base-class construction, before subclass fields are initialised, so
     * implementations must not read them.
     */
    protected val sectionsList = initializeSections()
    
    /**
     * A supplied array is used directly, so header toggles write into it; the size argument is
     * only an initial capacity.
     */
    protected val headerExpandTracker: SparseIntArray = array ?: SparseIntArray(sectionsList.size)
    
    /// This array maps arbitrary position values (as given by the dataset)
    /// to types we will use to treat them (either header or items rows)
    protected var viewTypes: SparseArray<ViewType>
    
    protected abstract fun initializeSections(): List<Int>
    protected abstract fun getChildCount(sectionIndex: Int): Int
    protected abstract fun getSectionTitle(sectionIndex: Int, context: Context): String
    
    // Item handling
    protected abstract fun createItemViewHolder(parent: ViewGroup): ViewHolder
    protected abstract fun bindItemViewHolder(holder: ViewHolder, viewType: ViewType)
    
    init {
        /// Since all view states will start expanded, initialise the collect map accordingly
        if (array == null) {
            for (i in sectionsList.indices) {
                headerExpandTracker.put(i, STATE_EXPANDED)
            }
        }
        /// No items for now
        viewTypes = SparseArray()
    }
    
    /**
     * Relies on the map built by the latest getItemCount call.
     */
    override fun getItemViewType(viewPosition: Int) = viewTypes[viewPosition].type
    
    /**
     * Besides counting, this rebuilds viewTypes; the helpers below call it just to refresh that
     * map.
     */
    override fun getItemCount(): Int {
        // Calculate total number of items
        viewTypes.clear()
        var headerCount = 0
        var totalCount = 0
        var itemsCount = 0
        run {
            var headerIndex = 0
            while (headerIndex < sectionsList.size) {
                // Add header view
                viewTypes.put(totalCount, ViewType(headerIndex, TYPE_HEADER))
                ++totalCount
                // Pick size of section
                val headerSize = getChildCount(sectionsList[headerIndex])
                // If index view is expanded, add items indices
                if (headerExpandTracker[headerIndex] != STATE_COLLAPSED) {
                    var sectionIndex = 0
                    while (sectionIndex < headerSize) {
                        // The section offset calculation works as follows: TotalCount - headerIndex - 1 + items of collapsed sections.
                        val itemOffset = totalCount - headerCount - 1 + itemsCount
                        viewTypes.put(totalCount, ViewType(itemOffset, TYPE_ITEM))
                        ++sectionIndex
                        ++totalCount
                    }
                } else itemsCount += headerSize
                ++headerCount
                ++headerIndex
            }
        }
        return totalCount
    }
    
    /**
     * Only valid for header rows, whose dataIndex is a section index; item rows hold a flat item
     * index.
     */
    fun isExpanded(position: Int) = headerExpandTracker[viewTypes.get(position).dataIndex] == STATE_EXPANDED
    
    fun onHeaderClick(position: Int) {
        val viewIndex = viewTypes.get(position).dataIndex
        // Must run while viewTypes still shows the state before the toggle; the first child row is
        // position + 1.
        val sectionSize = getChildCount(sectionsList[viewIndex])
        if (headerExpandTracker[viewIndex] == STATE_COLLAPSED) {
            headerExpandTracker.put(viewIndex, STATE_EXPANDED)
            notifyItemRangeInserted(position + 1, sectionSize)
        } else {
            headerExpandTracker.put(viewIndex, STATE_COLLAPSED)
            notifyItemRangeRemoved(position + 1, sectionSize)
        }
    }
    
    /**
     * fromRow comes from the old layout and toRow from the rebuilt one; an item in a collapsed
     * section has no row (-1).
     */
    protected fun moveRowToSection(origin: Int, destination: Int) {
        val fromRow = getItemRowPosition(origin)
        getItemCount()
        val toRow = getItemRowPosition(destination)
        if (fromRow != -1 && toRow != -1) {
            notifyItemMoved(fromRow, toRow)
        } else if (fromRow != -1) {
            notifyItemRemoved(fromRow)
        } else if (toRow != -1) {
            notifyItemInserted(toRow)
        }
    }
    
    protected fun onItemAdded(position: Int) {
        // The map is rebuilt first so the lookup can find the new row.
        getItemCount()
        val row = getItemRowPosition(position)
        if (row != -1) {
            notifyItemInserted(row)
        }
    }
    
    protected fun onItemRemoved(position: Int) {
        // Looked up before rebuilding, because the row no longer exists afterwards.
        val row = getItemRowPosition(position)
        if (row != -1) {
            notifyItemRemoved(row)
        }
        getItemCount()
    }
    
    protected fun onItemUpdated(position: Int) {
        val row = getItemRowPosition(position)
        if (row != -1) {
            notifyItemChanged(row)
        }
    }
    
    /**
     * Linear scan for the row showing flat item index position; -1 when its section is collapsed.
     */
    private fun getItemRowPosition(position: Int): Int {
        val type = ViewType(position, TYPE_ITEM)
        val pos = viewTypes.size()
        for (p in 0 until pos) {
            if (viewTypes.get(p).type == TYPE_ITEM
                    && viewTypes.get(p).dataIndex == type.dataIndex) {
                return p
            }
        }
        return -1
    }
    
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val type = getItemViewType(position)
        val viewType = viewTypes.get(position)
        if (type == TYPE_HEADER) {
            bindHeaderViewHolder(holder, position, viewType)
        } else if (type == TYPE_ITEM) {
            bindItemViewHolder(holder, viewType)
        }
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return if (viewType == TYPE_HEADER) {
            createHeaderViewHolder(parent)
        } else {
            createItemViewHolder(parent)
        }
    }
    
    protected open fun createHeaderViewHolder(parent: ViewGroup): HeaderViewHolder {
        val currentView = LayoutInflater.from(parent.context).inflate(R.layout.item_list_header, parent, false)!!
        return HeaderViewHolder(currentView)
    }
    
    protected open fun bindHeaderViewHolder(holder: ViewHolder, position: Int, viewType: ViewType) {
        val header = holder as HeaderViewHolder
        header.bind(position, viewType)
    }
    
    protected fun updateViewTypes(size: Int) {
        viewTypes = SparseArray(size)
    }
    
    protected open inner class HeaderViewHolder(itemView: View) : ViewHolder(itemView) {
        private val title: TextView = itemView
                .findViewById(R.id.title)
        private val arrow: ImageView = itemView.findViewById(R.id.arrow)
        
        open fun bind(position: Int, type: ViewType) {
            /// The cell view will be tailored to our needs, so pick up the section
            /// that will be shown ....
            val section = sectionsList[type.dataIndex]
            /// ... and place this information in our cell
            title.text = getSectionTitle(section, itemView.context)
            
            /// Also, we'd like to know if this entry must be 'expanded' and showing its
            /// children, so show the appropriate arrow cue ...
            setArrow(position)
            /// ... then react to change our view when required.
            itemView.setOnClickListener {
                // adapterPosition is used because rows shift after other headers toggle, leaving
                // the bound position stale.
                onHeaderClick(adapterPosition)
                /// Only modify the cell the user exactly toggled.
                setArrow(adapterPosition)
            }
        }
        
        fun setArrow(position: Int) {
            arrow.setImageResource(
                    if (isExpanded(position))
                        R.drawable.ic_arrow_white_up
                    else
                        R.drawable.ic_arrow_white_down)
        }
        
    }
    
    inner class ViewType(val dataIndex: Int, val type: Int)
    
    companion object {
        private const val TYPE_HEADER = 1
        private const val TYPE_ITEM = 2
        const val STATE_COLLAPSED = 0
        const val STATE_EXPANDED = 1
        
        /**
         * Array index i becomes section index i; false maps to STATE_COLLAPSED.
         */
        fun generateHeadersExpandedStateArray(data: BooleanArray): SparseIntArray {
            val map = SparseIntArray(data.size)
            for (i in data.indices) {
                map.put(i, if (data[i]) STATE_EXPANDED else STATE_COLLAPSED)
            }
            return map
        }
    }
}
