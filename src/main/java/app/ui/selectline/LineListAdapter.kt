/*
 * Shows country codes as selectable tiles and tracks the selected position in a position-to-flag
 * map; position 0 is always drawn as the automatic choice. getItemCount fills missing flags with
 * false. onBindViewHolder draws each tile from its flag and, while no flag is true, marks the tile
 * whose code matches the stored selected code. A click on an unselected tile goes to the listener,
 * which is expected to call selectItem to move the single true flag and rebind every tile.
 */
package app.ui.selectline

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.LineItemBinding
import com.norroro.shield.wifi.R
import vpnlib.location.FlagResolver
import com.valtavo.client.app.manager.CurrentVPNStoreManager

class LineListAdapter(
    private val context: Context,
    private val lines: List<String>
) : RecyclerView.Adapter<LineListAdapter.LineViewHolder>() {

    /**
     * Keyed by adapter position, not by code, so the map has to be replaced whenever the list
     * content changes.
     */
    private var checkedStates: HashMap<Int, Boolean> = hashMapOf()
    var listener: OnLineSelectListener? = null
    /**
     * Recomputed on each bind, so it reflects the flags as of the latest bind.
     */
    var anySelected: Boolean = false

    interface OnLineSelectListener {
        fun onLineSelected(countryCode: String, position: Int, isSelected: Boolean)
    }

    override fun onBindViewHolder(holder: LineViewHolder, position: Int) {
        val code = lines[position]

        // Position 0 ignores its code for the label and flag, but still uses it for clicks and for
        // the stored-code match.
        if (position == 0) {
            holder.nameView.text = context.getText(R.string.main_node_auto_offline)
            holder.flagView.setImageResource(R.drawable.flag_auto_select_line)
        } else {
            val icon = FlagResolver.flagRes(code)
            holder.flagView.setImageResource(icon)

            // Build country name
            val title = context.resources.getString(R.string.loc_title_country)
            val countryLabel = String.format(title, FlagResolver.countryName(context, code))
            holder.nameView.text = countryLabel
        }

        // Click
        holder.layoutView.setOnClickListener { v ->
            if (checkedStates[position] == false) {
                // Fires only for a false flag, so the value passed is always false; a selected
                // tile, or a position with no entry yet, gives no callback.
                listener?.onLineSelected(code, position, checkedStates[position]!!)
            }
        }

        // Highlight selected
        if (checkedStates.isNotEmpty()) {
            if (checkedStates[position] != null) {
                holder.itemView.isSelected = checkedStates[position] ?: false
            }
        } else {
            holder.itemView.isSelected = false
        }

        // Count how many are selected
        val selectedCount = checkedStates.count { it.value }
        anySelected = selectedCount > 0

        // Example: all flags are false and the stored code equals lines[2]; binding position 2
        // sets its flag to true, so later binds see anySelected as true and skip this block.
        if (!anySelected) {
            // If current chosen code matches
            if (CurrentVPNStoreManager.getInstance().getSelectedCountryCode() == code) {
                checkedStates[position] = true
                holder.itemView.isSelected = true
            } else {
                holder.itemView.isSelected = false
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LineViewHolder {
        val itemBinding: LineItemBinding = LineItemBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return LineViewHolder(itemBinding)
    }

    /**
     * Gives each position from 0 to size-1 that has no flag yet a false one; set flags stay.
     */
    override fun getItemCount(): Int {
        val size = lines.size
        initCheckedStates(size)
        return size
    }

    /**
     * The caller passes the current flag, which is false for a click on an unselected line.
     * !isSelected then turns that position on after all others are cleared.
     */
    fun selectItem(pos: Int, isSelected: Boolean) {
        // Deselect all
        for (key in checkedStates.keys) {
            // Every key is reset, so at most one flag is true afterwards.
            checkedStates[key] = false
        }
        // Select given position
        checkedStates[pos] = !isSelected
        setCheckedStates(checkedStates)
        // Rebinds every tile, since any position's highlight may have changed.
        notifyDataSetChanged()
    }

    fun setOnLineSelectListener(listener: OnLineSelectListener) {
        this.listener = listener
    }

    fun setCheckedStates(map: HashMap<Int, Boolean>) {
        // Replaces the map outright; the next getItemCount refills missing positions with false.
        this.checkedStates = map
    }

    fun initCheckedStates(count: Int) {
        // fill missing positions with false
        if (count > 0) {
            for (i in 0 until count) {
                // getOrPut leaves existing flags untouched, and a count of 0 adds nothing.
                checkedStates.getOrPut(i) { false }
            }
        }
    }

    class LineViewHolder(binding: LineItemBinding) : RecyclerView.ViewHolder(binding.root) {
        val flagView: ImageView = binding.nationalFlag
        val nameView: TextView = binding.countryLineName
        val layoutView: ViewGroup = binding.layoutNodeItem
    }
}
