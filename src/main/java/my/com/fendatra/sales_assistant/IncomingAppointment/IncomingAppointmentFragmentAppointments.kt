/*
 * Shows the parent's appointments in a vertical RecyclerView and opens a full-screen dialog for
 * the row the user taps. onCreateView takes the list from the parent fragment, builds an
 * IncomingAppointmentsAdapter over it and registers this fragment as its click listener. The
 * adapter then calls onClickAppointmentData with the tapped row and the list. The owner calls
 * onUpdateListData to redraw rows after the list changes.
 */
package my.com.fendatra.sales_assistant.IncomingAppointment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayList
import my.com.fendatra.sales_assistant.IncomingAppointment.Adapter.IncomingAppointmentsAdapter
import my.com.fendatra.sales_assistant.Object.AppointmentObject
import my.com.fendatra.sales_assistant.R

class IncomingAppointmentFragmentAppointments() : Fragment(), IncomingAppointmentsAdapter.AppointmentListClick {
    private var incoming_appointment_rv: RecyclerView? = null;
    private var iaa: IncomingAppointmentsAdapter? = null;
    private var appointmentList: ArrayList<AppointmentObject>? = null;

    /**
     * These accessors only read or replace fields; onCreateView reassigns all three, so anything
     * set earlier is overwritten.
     */
    fun setIncoming_appointment_rv(incoming_appointment_rv: RecyclerView?) {
        this.incoming_appointment_rv = incoming_appointment_rv;
    }

    fun setIaa(iaa: IncomingAppointmentsAdapter?) {
        this.iaa = iaa;
    }

    fun setAppointmentList(appointmentList: ArrayList<AppointmentObject>?) {
        this.appointmentList = appointmentList;
    }

    fun getIncoming_appointment_rv(): RecyclerView? {
        return this.incoming_appointment_rv;
    }

    fun getIaa(): IncomingAppointmentsAdapter? {
        return this.iaa;
    }

    fun getAppointmentList(): ArrayList<AppointmentObject>? {
        return this.appointmentList;
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view: View =
            inflater.inflate(R.layout.activity_incoming_appointment_fragment_appointments, container, false)
        // The parent fragment must be an IncomingAppointmentActivity or this cast throws
        // ClassCastException; a null list then fails at the !! when the adapter is built.
        appointmentList = (parentFragment as IncomingAppointmentActivity).GetIncomingAppointmentArraylist()
        incoming_appointment_rv = view.findViewById(R.id.incoming_appointment_rv)
        // Fixed size lets RecyclerView skip a full relayout when only item contents change.
        incoming_appointment_rv!!.setHasFixedSize(true)
        incoming_appointment_rv!!.layoutManager = LinearLayoutManager(context)
        iaa = IncomingAppointmentsAdapter(context, appointmentList!!)
        incoming_appointment_rv!!.adapter = iaa
        // Without this registration, row taps never reach onClickAppointmentData.
        iaa!!.onSetAppointmentListClick(this)
        return view
    }

    override fun onClickAppointmentData(view: View, appointmentList: ArrayList<AppointmentObject>) {
        // The row's tag holds its position in the list
        val tag: String = view.findViewById<RelativeLayout>(R.id.incoming_appointment_rows).getTag().toString()
        // The tag text is parsed as an index, so tag "3" picks the fourth appointment; a
        // non-numeric tag throws NumberFormatException.
        val appointmentObject = appointmentList[Integer.parseInt(tag)]
        val dialogFragment: IncomingAppointmentDialogFragment = IncomingAppointmentDialogFragment()
        dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialog)
        val bundle = Bundle()
        bundle.putSerializable("result", appointmentObject)
        // The position is stored as the tag String, not an Int, so the dialog must read it back as
        // text.
        bundle.putSerializable("position", tag)
        dialogFragment.setArguments(bundle)
        dialogFragment.show(childFragmentManager, "dialog_fragment")
    }

    /**
     * Does nothing before onCreateView has built the adapter.
     */
    fun onUpdateListData() {
        if (iaa != null) {
            iaa!!.notifyDataSetChanged()
        }
    }
}
