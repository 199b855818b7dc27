/*
 * Binds a list of appointments into RecyclerView rows, loading the customer picture with Picasso
 * and filling the text fields from each AppointmentObject. The adapter is its own click listener
 * for every row. Each bound row keeps its list position in its tag, and a tap passes the row view
 * and the whole list to the registered AppointmentListClick. The receiver finds the tapped item by
 * reading that tag.
 */
package my.com.fendatra.sales_assistant.IncomingAppointment.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.Object.AppointmentObject
import my.com.fendatra.sales_assistant.R

class IncomingAppointmentsAdapter(
    var context: Context?,
    var appointments_arraylist: ArrayList<AppointmentObject>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {
    /**
     * Stays null until onSetAppointmentListClick is called, and row taps are ignored until then.
     */
    var appointmentListClick: AppointmentListClick? = null

    /**
     * Receives the tapped row view, whose tag holds its position, together with the full list
     * rather than the single item.
     */
    interface AppointmentListClick {
        fun onClickAppointmentData(view: View, appointmentList: ArrayList<AppointmentObject>)
    }

    fun onSetAppointmentListClick(appointmentListClick: AppointmentListClick) {
        this.appointmentListClick = appointmentListClick
    }

    /**
     * Holds the row's child views, looked up once per inflated row so that each rebind can reuse
     * them.
     */
    class GetLayout(view: View) : RecyclerView.ViewHolder(view) {
        var incoming_appointment_rows_title: TextView =
            view.findViewById(R.id.incoming_appointment_rows_title)
        var incoming_appointment_rows_name: TextView =
            view.findViewById(R.id.incoming_appointment_rows_name)
        var incoming_appointment_rows_time: TextView =
            view.findViewById(R.id.incoming_appointment_rows_time)
        var incoming_appointment_rows_name_drawable: TextView = view.findViewById(
            R.id.incoming_appointment_rows_name_drawable)
        var incoming_appointment_rows_image: ImageView =
            view.findViewById(R.id.incoming_appointment_rows_image)
        var incoming_appointment_rows_time_label: TextView =
            view.findViewById(R.id.incoming_appointment_rows_time_label)
        var incoming_appointment_rows: RelativeLayout =
            view.findViewById(R.id.incoming_appointment_rows)
    }

    /**
     * Inflates against the parent with attachToRoot false, because RecyclerView attaches the row
     * itself. The view type p1 is not used, so every type gets this same layout. context must be
     * non-null here, or the !! throws.
     */
    override fun onCreateViewHolder(p0: ViewGroup, p1: Int): RecyclerView.ViewHolder {
        return GetLayout(LayoutInflater.from(context!!)
            .inflate(R.layout.activity_incoming_appointment_fragment_appointments_row, p0, false))
    }

    override fun onBindViewHolder(p0: RecyclerView.ViewHolder, p1: Int) {
        var obj: AppointmentObject? = appointments_arraylist.get(p1)
        var getLayout: GetLayout = p0 as GetLayout

        // obj!! throws if the list holds null at this position.
        Picasso.get().load(obj!!.customer_profile).into(getLayout.incoming_appointment_rows_image)
        getLayout.incoming_appointment_rows_title.setText(obj.subject)
        getLayout.incoming_appointment_rows_name_drawable.typeface = PublicFun.tf
        getLayout.incoming_appointment_rows_name.setText(obj.customer_name)
        getLayout.incoming_appointment_rows_time_label.setText(obj.appointment_start_at_day)
        getLayout.incoming_appointment_rows_time.setText(obj.appointment_start_at_time)

        // The tag is rewritten on every bind, so a recycled row reports its current position
        // rather than the one from its earlier use.
        getLayout.incoming_appointment_rows.tag = p1
        getLayout.incoming_appointment_rows.setOnClickListener(this)
    }

    /**
     * Reacts only to views carrying the row id, which in this adapter is only the row layout set
     * up in onBindViewHolder.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.incoming_appointment_rows -> {
                if (appointmentListClick != null) {
                    appointmentListClick!!.onClickAppointmentData(v, appointments_arraylist)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return appointments_arraylist.size
    }

    /**
     * onCreateViewHolder ignores the type, but RecyclerView still keeps recycled holders in a
     * separate pool for each distinct value.
     */
    override fun getItemViewType(position: Int): Int {
        return appointments_arraylist.get(position).type.toInt()
    }
}
