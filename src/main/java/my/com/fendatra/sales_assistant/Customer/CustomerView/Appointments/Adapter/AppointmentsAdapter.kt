/*
 * A RecyclerView adapter that shows appointment rows, or a single empty-result row, picked per
 * item by its type field. getItemViewType turns that field into the view type, and
 * onCreateViewHolder inflates the matching layout and holder. onBindViewHolder fills appointment
 * rows from the list, sets the icon and label from the claim flag, and tags each row with its
 * position. Row clicks come back to the adapter's own onClick, which forwards them only if a
 * listener has been set through onSetAppItemClickEvent.
 */
package my.com.fendatra.sales_assistant.Customer.CustomerView.Appointments.Adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.Object.AppointmentObject
import my.com.fendatra.sales_assistant.R

@Suppress("NAME_SHADOWING")
class AppointmentsAdapter(
    var context: Context,
    var appointments_arraylist: ArrayList<AppointmentObject>,
    var supportFragmentManager: FragmentManager
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {
    /**
     * Stays null until onSetAppItemClickEvent is called, and while it is null onClick drops row
     * clicks silently.
     */
    var appItemClick: AppItemClick? = null
    /**
     * Holds only the most recently inflated row, because each onCreateViewHolder call overwrites
     * it.
     */
    var view: View? = null

    fun onSetAppItemClickEvent(appItemClick: AppItemClick) {
        this.appItemClick = appItemClick
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View type "0" is the empty-result row
        return if (viewType.toString() == "0") {
            view = LayoutInflater.from(context).inflate(R.layout.result_empty, parent, false)
            GetLayout2(view!!)
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.customer_make_app_row, parent, false)
            GetLayout(view!!)
        }
    }

    @SuppressLint("SimpleDateFormat", "WrongConstant")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Binding branches on the holder's class rather than the view type, so any item whose type
        // is not 0 is bound as an appointment.
        if (holder is GetLayout) {
            val appObj = appointments_arraylist[position]
            // For example, is_claim "0" shows a grey clock with "On Going", and any other value
            // such as "1" shows a green check with "Claimed".
            if (appObj.is_claim.equals("0")) {
                holder.customer_make_appointment_appointments_row_drawable.text = context.resources.getString(R.string.icon_clock)
                holder.customer_make_appointment_appointments_row_drawable.setTextColor(Color.parseColor("#424242"))
                holder.customer_make_appointment_appointments_row_is_claim.text = "On Going"
            } else {
                holder.customer_make_appointment_appointments_row_drawable.text = context.resources.getString(R.string.icon_check)
                holder.customer_make_appointment_appointments_row_drawable.setTextColor(Color.parseColor("#5aaB33"))
                holder.customer_make_appointment_appointments_row_is_claim.text = "Claimed"
            }
            holder.customer_make_appointment_appointments_row_drawable.typeface = PublicFun.tf
            holder.customer_make_appointment_appointments_row_status.text = appObj.appointment_type_name
            holder.customer_make_appointment_appointments_row_date.text = appObj.appointment_start_at
            holder.customer_make_appointment_appointments_row_desc.text = appObj.subject
            // The tag is reset on every bind, so a recycled row always carries its current
            // position, and the listener can read it from the view to index the list it receives.
            holder.customer_make_appointment_appointments_row_rl.tag = position
            // The adapter itself is the click listener for every appointment row.
            holder.customer_make_appointment_appointments_row_rl.setOnClickListener(this)

        } else if (holder is GetLayout2) {
            // In the empty-result row the button is always hidden.
            holder.no_result_button.visibility = View.GONE
        }
    }

    /**
     * Holds the six views of one appointment row, looked up once when the row is inflated and
     * reused on each rebind.
     */
    public class GetLayout(view: View) : RecyclerView.ViewHolder(view) {
        var customer_make_appointment_appointments_row_drawable: TextView
        var customer_make_appointment_appointments_row_is_claim: TextView
        var customer_make_appointment_appointments_row_date: TextView
        var customer_make_appointment_appointments_row_status: TextView
        var customer_make_appointment_appointments_row_desc: TextView
        var customer_make_appointment_appointments_row_rl: RelativeLayout

        init {
            customer_make_appointment_appointments_row_drawable = view.findViewById(R.id.customer_make_appointment_appointments_row_drawable)
            customer_make_appointment_appointments_row_is_claim = view.findViewById(R.id.customer_make_appointment_appointments_row_is_claim)
            customer_make_appointment_appointments_row_date = view.findViewById(R.id.customer_make_appointment_appointments_row_date)
            customer_make_appointment_appointments_row_status = view.findViewById(R.id.customer_make_appointment_appointments_row_status)
            customer_make_appointment_appointments_row_desc = view.findViewById(R.id.customer_make_appointment_appointments_row_desc)
            customer_make_appointment_appointments_row_rl = view.findViewById(R.id.customer_make_appointment_appointments_row_rl)
        }
    }

    /**
     * Holder for the empty-result layout, which keeps only its button.
     */
    public class GetLayout2(view: View) : RecyclerView.ViewHolder(view) {
        var no_result_button: Button

        init {
            no_result_button = view.findViewById(R.id.no_result_button)
        }
    }

    override fun onClick(v: View?) {
        // v!! throws if the view is null, and the id check limits forwarding to the row container
        // that onBindViewHolder registered.
        if (v!!.id == R.id.customer_make_appointment_appointments_row_rl)
            if (appItemClick != null)
                // The listener gets the whole list, not a single item, so it needs the view's tag
                // to find the clicked appointment.
                appItemClick!!.onAppItemClickEvent(v, appointments_arraylist)
    }

    override fun getItemCount(): Int {
        return appointments_arraylist.size;
    }

    override fun getItemViewType(position: Int): Int {
        // The item's type is converted to Int: 0 selects the empty-result layout, and any other
        // number selects the appointment row.
        return appointments_arraylist[position].type.toInt()
    }


    /**
     * Implemented by the caller to receive row clicks, together with the clicked view and the
     * adapter's list.
     */
    interface AppItemClick {
        fun onAppItemClickEvent(view: View, appObjArrayList: ArrayList<AppointmentObject>)
    }

}
