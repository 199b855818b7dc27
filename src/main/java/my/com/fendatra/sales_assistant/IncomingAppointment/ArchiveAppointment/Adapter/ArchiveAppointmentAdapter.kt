/*
 * Feeds a RecyclerView with archived appointments and picks one of three row layouts for each
 * entry from that entry's numeric type. getItemViewType gives the type, onCreateViewHolder
 * inflates the matching layout into one of three holder classes, and onBindViewHolder copies the
 * appointment's fields into that holder's views. The clickable views call back into this adapter,
 * and onClick passes each tap to the ArchiveItemClick listener according to the view's id. The
 * listener has to be set with onSetArchiveItemClickEvent first, because taps that arrive while it
 * is unset are dropped.
 */
package my.com.fendatra.sales_assistant.IncomingAppointment.ArchiveAppointment.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import my.com.fendatra.sales_assistant.IncomingAppointment.ArchiveAppointment.ArchiveAppointmentActivity
import my.com.fendatra.sales_assistant.Object.AppointmentObject
import my.com.fendatra.sales_assistant.R

class ArchiveAppointmentAdapter(
    var context: Context,
    var appointments_arraylist: ArrayList<AppointmentObject>,
    var activity: ArchiveAppointmentActivity
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    View.OnClickListener {

    /**
     * Holds the view that onCreateViewHolder inflated most recently. Each call overwrites it, so
     * it does not refer to any one row.
     */
    var view: View? = null
    /**
     * Receives the forwarded taps. It stays null until onSetArchiveItemClickEvent is called, and
     * onClick ignores taps while it is null.
     */
    var archiveItem: ArchiveItemClick? = null

    fun onSetArchiveItemClickEvent(onSetArchiveEvent: ArchiveItemClick) {
        this.archiveItem = onSetArchiveEvent
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        // viewType is the value getItemViewType returned. For example, a type of 2 inflates the
        // two-part layout, and any value other than 1 or 2 falls through to the empty layout.
        when (viewType) {
            1 -> {
                view = LayoutInflater.from(context).inflate(R.layout.single_archive_appointment_item, parent, false)
                viewHolder = GetLayout(view!!)
            }
            2 -> {
                view = LayoutInflater.from(context).inflate(R.layout.multiple_archive_appointment_item, parent, false)
                viewHolder = GetLayout2(view!!)
            }
            else -> {
                view = LayoutInflater.from(context).inflate(R.layout.activity_archive_appointment_empty, parent, false)
                viewHolder = GetLayout3(view!!)
            }
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The empty layout also needs an entry in the list at this position. A list with no
        // entries therefore shows no rows at all, not the empty layout.
        var item = appointments_arraylist.get(position)
        if (holder is GetLayout) {
            holder.archive_appointment_row_day.text = item.date1
            holder.archive_appointment_row_day_week.text = item.day1
            holder.archive_appointment_row_title.text = item.subject1
            holder.archive_appointment_row_time.text = item.time1
            holder.archive_appointment_row_name.text = item.customer_name
            holder.archive_appointment_row_desc.text = item.customer_position + " - " + item.customer_company_name
            // The listener gets only the tapped view and the whole list, so this tag is what links
            // the view back to its entry. Holders are recycled, so the tag is rewritten on every
            // bind.
            holder.archive_appointment_row_rl.tag = position
            // The adapter itself handles the click. onClick tells rows apart by the view's id, not
            // by the holder.
            holder.archive_appointment_row_rl.setOnClickListener(this)
        } else if (holder is GetLayout2) {
            // A two-part row shows a start and an end: the fields ending in 1 fill the start half,
            // and those ending in 2 fill the end half.
            holder.archive_appointment_rows_start_day.text = item.date1
            holder.archive_appointment_rows_start_day_week.text = item.day1
            holder.archive_appointment_rows_start_title.text = item.subject1
            holder.archive_appointment_rows_start_time.text = item.time1
            holder.archive_appointment_rows_end_day.text = item.date2
            holder.archive_appointment_rows_end_day_week.text = item.day2
            holder.archive_appointment_rows_end_title.text = item.subject2
            holder.archive_appointment_rows_end_time.text = item.time2
            holder.archive_appointment_rows_name.text = item.customer_name
            holder.archive_appointment_rows_desc.text = item.customer_position + " - " + item.customer_company_name
            holder.archive_appointment_rows_rl.tag = position
            holder.archive_appointment_rows_rl.setOnClickListener(this)
        } else if (holder is GetLayout3) {
            // The empty row binds no appointment data. Only its make-appointment text responds to
            // taps.
            holder.archive_appointment_empty_make_appointment.setOnClickListener(this)
        }
    }

    // The item's type string selects the layout: 1 single, 2 multiple, anything else empty
    override fun getItemViewType(position: Int): Int {
        // toInt parses the type string, so "2" gives view type 2. A non-numeric type throws
        // NumberFormatException at this point.
        var item = appointments_arraylist.get(position)
        return item.type.toInt()
    }

    override fun getItemCount(): Int {
        return appointments_arraylist.size
    }

    /**
     * The id is the position itself, so it changes whenever entries shift within the list.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun onClick(v: View?) {
        // v is treated as non-null. The ids matched here are the three clickable views wired up in
        // onBindViewHolder.
        when (v!!.getId()) {
            R.id.archive_appointment_row_rl->{
                if(archiveItem != null){
                    archiveItem!!.onArchiveSingleItemClick(v,appointments_arraylist)
                }
            }
            R.id.archive_appointment_rows_rl->{
                if(archiveItem != null){
                    archiveItem!!.onArchiveMultipleItemClick(v,appointments_arraylist)
                }
            }
            R.id.archive_appointment_empty_make_appointment ->{
                if(archiveItem != null){
                    archiveItem!!.onArchiveItemClick()
                }
            }
        }
    }

    class GetLayout(view: View) : RecyclerView.ViewHolder(view){
        var archive_appointment_row_rl: RelativeLayout = view.findViewById<RelativeLayout>(R.id.archive_appointment_row_rl)
        var archive_appointment_row_day: TextView = view.findViewById<TextView>(R.id.archive_appointment_row_day)
        var archive_appointment_row_day_week: TextView = view.findViewById<TextView>(R.id.archive_appointment_row_day_week)
        var archive_appointment_row_title: TextView = view.findViewById<TextView>(R.id.archive_appointment_row_title)
        var archive_appointment_row_time: TextView =  view.findViewById<TextView>(R.id.archive_appointment_row_time)
        var archive_appointment_row_name: TextView = view.findViewById<TextView>(R.id.archive_appointment_row_name)
        var archive_appointment_row_desc: TextView = view.findViewById<TextView>(R.id.archive_appointment_row_desc)
    }

    class GetLayout2(view: View) : RecyclerView.ViewHolder(view){
        var archive_appointment_rows_start_day: TextView = view.findViewById<TextView>(R.id.archive_appointment_rows_start_day)
        var archive_appointment_rows_start_day_week: TextView = view.findViewById<TextView>(R.id.archive_appointment_rows_start_day_week)
        var archive_appointment_rows_start_title: TextView = view.findViewById<TextView>(R.id.archive_appointment_rows_start_title)
        var archive_appointment_rows_start_time: TextView =  view.findViewById<TextView>(R.id.archive_appointment_rows_start_time)
        var archive_appointment_rows_end_day: TextView = view.findViewById<TextView>(R.id.archive_appointment_rows_end_day)
        var archive_appointment_rows_end_day_week: TextView = view.findViewById<TextView>(R.id.archive_appointment_rows_end_day_week)
        var archive_appointment_rows_end_title: TextView = view.findViewById<TextView>(R.id.archive_appointment_rows_end_title)
        var archive_appointment_rows_end_time: TextView =  view.findViewById<TextView>(R.id.archive_appointment_rows_end_time)
        var archive_appointment_rows_name: TextView = view.findViewById<TextView>(R.id.archive_appointment_rows_name)
        var archive_appointment_rows_desc: TextView = view.findViewById<TextView>(R.id.archive_appointment_rows_desc)
        var archive_appointment_rows_rl: RelativeLayout = view.findViewById<RelativeLayout>(R.id.archive_appointment_rows_rl)
    }

    class GetLayout3(view:View): RecyclerView.ViewHolder(view){
        var archive_appointment_empty_make_appointment: TextView = view.findViewById<TextView>(R.id.archive_appointment_empty_make_appointment)
    }

    /**
     * Implemented by the caller to react to taps. A tap on the empty row carries no data, while a
     * tap on a single or two-part row carries the tapped view and the full list.
     */
    interface ArchiveItemClick{
        fun onArchiveItemClick()
        fun onArchiveSingleItemClick(view: View,  appointments_arraylist: ArrayList<AppointmentObject>)
        fun onArchiveMultipleItemClick(view: View,  appointments_arraylist: ArrayList<AppointmentObject>)
    }
}
