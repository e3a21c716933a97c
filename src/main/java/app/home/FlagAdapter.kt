/*
 * Shows one flag image per string in the given list, in list order, and never more than eight.
 * Each row inflates the flag item binding and keeps its image view. Binding a row asks
 * FlagResolver for the drawable that matches the row's string.
 */
package app.home

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.ItemFlagBinding
import vpnlib.location.FlagResolver

class FlagAdapter(private val mLineBean: List<String>) :
    RecyclerView.Adapter<FlagAdapter.FlagViewHolder>() {

    override fun getItemCount(): Int {
        return minOf(mLineBean.size, 8)  // <-- allows up to 8 icons
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FlagViewHolder {
        val binding = ItemFlagBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return FlagViewHolder(binding)
    }

    override fun onBindViewHolder(holder: FlagViewHolder, position: Int) {
        // Positions stay below the count from getItemCount, so this index never reaches past the
        // list or past its first eight entries.
        holder.flagImage.setImageResource(
            FlagResolver.flagRes(mLineBean[position])
        )
    }

    class FlagViewHolder(binding: ItemFlagBinding) :
        RecyclerView.ViewHolder(binding.root) {
        val flagImage: ImageView = binding.ivNationalFlag
    }
}
