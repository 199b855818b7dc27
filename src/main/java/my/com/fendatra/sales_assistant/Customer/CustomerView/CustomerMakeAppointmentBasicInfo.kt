/*
 * Shows a customer's summary inside the host CustomerView: status, notes, and the appointment and
 * attachment counts. onCreateView takes every value from the host's obj and count getters. Taps
 * either switch the host to the basic info view or open the appointments, attachments or notes
 * screen. Those screens are started through the host activity with PublicFun request codes, and
 * the Set methods let the host refresh single labels afterwards.
 */
package my.com.fendatra.sales_assistant.Customer.CustomerView

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import my.com.fendatra.sales_assistant.Customer.CustomerView.Appointments.Appointments
import my.com.fendatra.sales_assistant.Customer.CustomerView.Attachment.Attachment
import my.com.fendatra.sales_assistant.Customer.CustomerView.EditNotes.EditNotes
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.R

@Suppress("FunctionName")
class CustomerMakeAppointmentBasicInfo : Fragment(), View.OnClickListener {
    /**
     * Counts are kept as strings and shown exactly as received in the badges.
     */
    var total_appointments = ""
    var total_attachments = ""
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_make_appointment_basic_info, container, false)
        // The host's values set below replace both of these, so the badges show the activity's
        // counts. A bundle that lacks either key still throws here because of the !!.
        val bundle = arguments
        if (bundle != null) {
            total_appointments = bundle.getString("total_appointments")!!
            total_attachments = bundle.getString("total_attachments")!!
        }
        // Throws a ClassCastException if the fragment is attached to any activity other than
        // CustomerView.
        total_appointments = (activity as CustomerView).get_total_appointments()
        total_attachments = (activity as CustomerView).get_total_attachments()
        val drawable: TextView = view.findViewById(R.id.customer_make_appointment_basic_info_drawable)
        val notes: TextView = view.findViewById(R.id.customer_make_appointment_basic_info_notes)
        // Both labels use the shared PublicFun.tf typeface.
        drawable.typeface = PublicFun.tf
        notes.typeface = PublicFun.tf
        val notes_detail: TextView = view.findViewById(R.id.customer_make_appointment_notes_detail)
        notes_detail.text = (activity as CustomerView).obj.note

        val basic_info: TextView = view.findViewById(R.id.customer_make_appointment_basic_info)
        basic_info.setOnClickListener(this)
        val layout: RelativeLayout = view.findViewById(R.id.customer_make_appointment_notes)
        layout.setOnClickListener(this)
        val attachment: TextView = view.findViewById(R.id.customer_make_appointment_attachment)
        attachment.setOnClickListener(this)
        val appointment: TextView = view.findViewById(R.id.customer_make_appointment_appointment)
        appointment.setOnClickListener(this)
        val status: TextView = view.findViewById(R.id.customer_make_appointment_status)
        // The status is shown raw here, while SetStatusName replaces a blank status with "-".
        status.text = (activity as CustomerView).obj.status_name
        val appointment_drawable: TextView = view.findViewById(R.id.customer_make_appointment_appointment_drawable)
        appointment_drawable.text = total_appointments
        val attachment_drawable: TextView = view.findViewById(R.id.customer_make_appointment_attachment_drawable)
        attachment_drawable.text = total_attachments
        return view
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.customer_make_appointment_appointment -> {
                val appointment = Intent(requireContext(), Appointments::class.java)
                // First and last names are joined with a single space.
                appointment.putExtra("name", (activity as CustomerView).obj.first_name + " " + (activity as CustomerView).obj.last_name)
                appointment.putExtra("appointments_arraylist", (activity as CustomerView).appointments_arraylist)
                // Started from the activity rather than the fragment, so the result goes to the
                // activity's onActivityResult under PublicFun.CUSTOMER_APPOINTMENTS_INTENT.
                requireActivity().startActivityForResult(appointment, PublicFun.CUSTOMER_APPOINTMENTS_INTENT)
            }
            R.id.customer_make_appointment_attachment -> {
                val attachment =  Intent(requireContext(), Attachment::class.java)
                attachment.putExtra("id", (activity as CustomerView).obj.id)
                requireActivity().startActivityForResult(attachment, PublicFun.CUSTOMER_ATTACHMENT_INTENT)
            }
            // Lets the host swap in the details view, which removes this fragment's view until it
            // returns.
            R.id.customer_make_appointment_basic_info -> {
                (activity as CustomerView).fragment_basic_info()
            }
            R.id.customer_make_appointment_notes -> {
                val intent = Intent(requireContext(), EditNotes::class.java)
                // The notes screen gets both the customer id and the current note text.
                intent.putExtra("id", (activity as CustomerView).obj.id)
                intent.putExtra("notes", (activity as CustomerView).obj.note)
                requireActivity().startActivityForResult(intent, PublicFun.CUSTOMER_EDIT_NOTES_INTENT)
            }

        }
    }

    /**
     * Called from outside; while the details fragment has replaced this one there is no view, and
     * onCreateView reads the activity's values when it comes back.
     */
    fun SetStatusName(status_name:String){
        val status: TextView = (view ?: return).findViewById(R.id.customer_make_appointment_status)
        // A blank or whitespace-only status such as "  " is shown as "-". Any other value is shown
        // untrimmed.
        val get_customer_status = if (status_name.trim().isEmpty()) "-"
        else status_name
        status.text = get_customer_status
    }

    fun SetNotes(note:String){
        // requireView throws an IllegalStateException when the fragment has no view. SetStatusName
        // and SetAppointmentQuantity return quietly in that case instead.
        val notes: TextView = requireView().findViewById(R.id.customer_make_appointment_notes_detail)
        notes.text = note
    }

    fun SetAttachmentQuantity(total_attachments:String){
        // Like SetNotes, this throws when the view is absent, and the total_attachments field
        // keeps its old value.
        val attachment_drawable: TextView = requireView().findViewById(R.id.customer_make_appointment_attachment_drawable)
        attachment_drawable.text = total_attachments
    }

    /**
     * Same as SetAttachmentQuantity: only the label changes, and the total_appointments field
     * keeps its old value. Without a view (details shown) it does nothing, as SetStatusName.
     */
    fun SetAppointmentQuantity(totalAppointments:String){
        // The text is shown as given, with no "-" replacement for blank input.
        val appointment_drawable: TextView = (view ?: return).findViewById(R.id.customer_make_appointment_appointment_drawable)
        appointment_drawable.text = totalAppointments
    }
}
