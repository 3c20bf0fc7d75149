/*
 * Shows a list of notices, one TextView row for each, and passes the tapped title's link to the
 * callback it was built with. setNotices replaces the whole list and redraws every row.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Notice

/**
 * One row a notice: its title, which opens its link.
 */
class NoticeListAdapter(
    private val onClickNotice: (String) -> Unit
) : RecyclerView.Adapter<NoticeListAdapter.ViewHolder>() {

    private var notices: List<Notice> = emptyList()

    fun setNotices(notices: List<Notice>) {
        this.notices = notices
        notifyDataSetChanged()
    }

    override fun getItemCount() = notices.size

    /**
     * The item_notice layout's root must itself be a TextView, or this cast throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_notice, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val notice = notices[position]
        holder.title.text = notice.title
        // Set on every bind because holders are reused: the listener captures this position's
        // notice, so a recycled row opens its new link.
        holder.title.setOnClickListener { onClickNotice(notice.link) }
    }

    class ViewHolder(val title: TextView) : RecyclerView.ViewHolder(title)
}
