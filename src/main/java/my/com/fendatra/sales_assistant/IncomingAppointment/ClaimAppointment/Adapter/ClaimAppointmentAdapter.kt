/*
 * Feeds a RecyclerView with pending appointments, choosing for each item between a claimable
 * appointment row and an empty-result placeholder based on the item's numeric type. Taps on a row
 * reach this adapter's own onClick. It hands the tapped view and the whole list to a listener
 * registered through onAppointmentClaimClickAction. The row's tag carries its adapter position, so
 * the listener can find the matching item. The listener must be set before taps have any effect,
 * since a tap with no listener does nothing.
 */
package my.com.fendatra.sales_assistant.IncomingAppointment.ClaimAppointment.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList

import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.IncomingAppointment.ClaimAppointment.ClaimAppointment
import my.com.fendatra.sales_assistant.Object.AppointmentObject
import my.com.fendatra.sales_assistant.R

class ClaimAppointmentAdapter(
    var context: Context,
    var pending_appointment_arraylist: ArrayList<AppointmentObject>?,
    var activity: ClaimAppointment
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    View.OnClickListener {
    /**
     * Callback for a tapped row; it receives the row view, whose tag is the position set in
     * onBindViewHolder, plus the list that position indexes into.
     */
    interface AppointmentClaimClickEvent {
        fun onAppointmentClaimClickEvent(
            appItemView: View,
            app_list: ArrayList<AppointmentObject>
        )
    }

    /**
     * Stays null until onAppointmentClaimClickAction is called; onClick checks it, so taps before
     * registration are dropped.
     */
    var appClickEvent: AppointmentClaimClickEvent? = null
    fun onAppointmentClaimClickAction(appItemClick: AppointmentClaimClickEvent) {
        appClickEvent = appItemClick
    }

    var position = ""
    var id = ""
    /**
     * The viewType comes from getItemViewType, so an item with type "0" gets the result_empty
     * layout and any other number, such as "1", gets claim_appointment_row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var holder: RecyclerView.ViewHolder
        // view type 0 shows the empty-result layout
        if (viewType.toString().equals("0")) {
            holder = LayoutInflater.from(context)
                .inflate(R.layout.result_empty, parent, false)
                .run {
                    GetLayout2(this)
                }
        } else {
            holder = LayoutInflater.from(context)
                .inflate(R.layout.claim_appointment_row, parent, false)
                .run {
                    GetLayout(this)
                }
        }
        return holder

    }

    /**
     * Fills a row from the item at this position; the placeholder needs no item data and only
     * hides its button.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        var obj = pending_appointment_arraylist?.get(position)
        if (holder is GetLayout) {
            Picasso.get()
                .load(obj!!.customer_profile)
                .into(holder.claim_appointment_row_image)
            holder.claim_appointment_row_date.text = obj.appointment_start_at
            holder.claim_appointment_row_name_drawable.typeface = PublicFun.tf
            holder.claim_appointment_row_name.text = obj.customer_name
            // Splits the point value and its unit across two lines, so a point value of "15" shows
            // 15 with pts underneath.
            holder.claim_appointment_row_score.text = obj.appointment_type_point + "\npts"
            // Stored so the click listener can map the tapped view back to its index in the list.
            holder.claim_appointment_row.tag = position
            holder.claim_appointment_row.setOnClickListener(this)
        } else if (holder is GetLayout2) {
            holder.no_result_button.visibility = View.GONE
        }
    }

    /**
     * Only the claim_appointment_row id is handled; the row view is the only one given this
     * listener.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.claim_appointment_row -> {
                if (appClickEvent != null) {
                    appClickEvent!!.onAppointmentClaimClickEvent(v, pending_appointment_arraylist!!)
                }
            }
        }
    }


    override fun getItemCount(): Int {
        return pending_appointment_arraylist!!.size
    }

    /**
     * Parses the item's type string as an Int, so every item needs a numeric type; a non-numeric
     * value throws NumberFormatException.
     */
    override fun getItemViewType(position: Int): Int {
        var obj = pending_appointment_arraylist?.get(position)
        return obj?.type?.toInt()!!
    }

    class GetLayout(view: View) : RecyclerView.ViewHolder(view) {
        var claim_appointment_row: RelativeLayout = view.findViewById(R.id.claim_appointment_row)
        var claim_appointment_row_image: CircleImageView = view.findViewById(R.id.claim_appointment_row_image)
        var claim_appointment_row_date: TextView = view.findViewById(R.id.claim_appointment_row_date)
        var claim_appointment_row_name_drawable: TextView = view.findViewById(R.id.claim_appointment_row_name_drawable)
        var claim_appointment_row_name: TextView = view.findViewById(R.id.claim_appointment_row_name)
        var claim_appointment_row_score: TextView = view.findViewById(R.id.claim_appointment_row_score)


    }

    class GetLayout2(view: View) : RecyclerView.ViewHolder(view) {
        var no_result_button: TextView = view.findViewById(R.id.no_result_button)


    }
}
