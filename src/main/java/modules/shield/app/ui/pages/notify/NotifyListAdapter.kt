/*
 * Adapter over a list it does not own: it reads the caller's notices by position and reports taps
 * through the onClick callback. Because it only keeps the reference, changes show only after the
 * caller refills that list and calls notifyDataSetChanged.
 */
package modules.shield.app.ui.pages.notify

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.norroro.shield.wifi.R
import core.model.NoticeList

/**
 * Rows of the notice list: title, content and a dot while the notice is unread.
 */
class NotifyListAdapter(
    private val notices: List<NoticeList.NoticeInfo>,
    private val onClick: (NoticeList.NoticeInfo) -> Unit
) : RecyclerView.Adapter<NotifyListAdapter.NoticeViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NoticeViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_notify, parent, false)
        return NoticeViewHolder(view)
    }

    override fun onBindViewHolder(holder: NoticeViewHolder, position: Int) {
        val notice = notices[position]
        holder.titleView.text = notice.title
        holder.contentView.text = notice.content
        // INVISIBLE rather than GONE keeps the dot's space, so read and unread rows line up.
        holder.unreadView.visibility = if (notice.read) View.INVISIBLE else View.VISIBLE
        // The listener is set on every bind because a recycled holder would otherwise report the
        // notice it showed before.
        holder.itemView.setOnClickListener { onClick(notice) }
    }

    override fun getItemCount(): Int = notices.size

    /**
     * Views are looked up once per holder, not on each bind.
     */
    class NoticeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.tv_notify_title)
        val contentView: TextView = view.findViewById(R.id.tv_notify_content)
        val unreadView: View = view.findViewById(R.id.view_notify_unread)
    }
}
