/*
 * Shows one appointment, passed in through its arguments, as a full-screen dialog. It hosts two
 * tabs, appointment details and customer details, in a ViewPager linked to a TabLayout. The
 * arguments must hold an AppointmentObject under "result" and a string under "position". Both are
 * read in onCreateView before the ViewPager adapter is set, and the tabs then read obj through
 * parentFragment. After a server change, the tabs call OnDelete or OnUpdateAppointment, which
 * choose a refresh call by the host activity's type.
 */
package my.com.fendatra.sales_assistant.IncomingAppointment

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.Picasso

import my.com.fendatra.sales_assistant.Customer.CustomerView.Appointments.Appointments
import my.com.fendatra.sales_assistant.General.MainActivity
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.IncomingAppointment.Adapter.IncomingAppointmentDetailFragmentPager
import my.com.fendatra.sales_assistant.Object.AppointmentObject
import my.com.fendatra.sales_assistant.R

class IncomingAppointmentDialogFragment : DialogFragment(),View.OnClickListener {

    /**
     * Both tab fragments are made once per dialog instance, and their order in fragment_arraylist
     * sets the tab order: appointment first, customer second.
     */
    var IncomingAppointmentDetailsAppointment = IncomingAppointmentDetailsAppointment()
    var IncomingAppointmentDetailsCustomer = IncomingAppointmentDetailsCustomer()
    var fragment_arraylist = ArrayList<Fragment>()
    /**
     * Stays empty unless the "position" argument has non-blank text. It is passed on to
     * Appointments.RefreshAppointments.
     */
    var position = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        var view = inflater.inflate(R.layout.dialog_appointment_detail,container,false);

        // MATCH_PARENT width and height make the dialog fill the screen, and
        // SOFT_INPUT_ADJUST_RESIZE resizes its window when the keyboard opens.
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT

        dialog!!.window!!.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog!!.window!!.attributes = layoutParams

        fragment_arraylist.add(IncomingAppointmentDetailsAppointment)
        fragment_arraylist.add(IncomingAppointmentDetailsCustomer)

        // obj is set before the adapter is attached, so the tabs find the appointment when their
        // views are created.
        obj = requireArguments().getSerializable("result") as AppointmentObject
        // getString must return a non-null value here. Blank text such as "  " leaves position as
        // "".
        if(requireArguments().getString("position")!!.trim().length > 0)
            position = requireArguments().getString("position")!!

        view.findViewById<TextView>(R.id.appointment_detail_close).typeface = PublicFun.tf
        view.findViewById<TextView>(R.id.appointment_detail_close).setOnClickListener(this)

        view.findViewById<TextView>(R.id.appointment_detail_time).text = obj.appointment_start_at
        // Picasso loads the customer image from obj.customer_profile and places it into the
        // ImageView.
        Picasso.get().load(obj.customer_profile).into(view.findViewById<ImageView>(R.id.appointment_detail_image))
        view.findViewById<TextView>(R.id.appointment_detail_name).text = obj.customer_name
        view.findViewById<TextView>(R.id.appointment_detail_position).text = obj.customer_position
        view.findViewById<TextView>(R.id.appointment_detail_company_name).text = obj.company_name


        // Using childFragmentManager makes the tabs child fragments of this dialog, which is what
        // lets them cast parentFragment to it.
        view.findViewById<ViewPager>(R.id.appointment_detail_vp)
            .adapter = IncomingAppointmentDetailFragmentPager(requireContext(),childFragmentManager,fragment_arraylist)
        view.findViewById<TabLayout>(R.id.appointment_detail_tl)
            .setupWithViewPager(view.findViewById<ViewPager>(R.id.appointment_detail_vp))

        return view
    }

    /**
     * Replaced in onCreateView from the arguments. The customer tab writes a new note into it
     * after a successful update.
     */
    var obj = AppointmentObject()

    override fun onClick(v: View?) {
        if(v!!.id == R.id.appointment_detail_close){
            dismiss()
        }
    }

    /**
     * With a MainActivity host, the incoming list is refreshed. With an Appointments host,
     * RefreshAppointments runs with code 2 and position. Any other host gets no refresh, and the
     * dialog closes in every case.
     */
    fun OnDelete(){

        if(activity is MainActivity) {
            (activity as MainActivity).RefreshIncomingAppointment()
        }else if(activity is Appointments){
            Log.i("zxc","Appointment Delete")
            (activity as Appointments).RefreshAppointments(2,position)
        }
        dismiss()
    }

    /**
     * Uses the same host check as OnDelete but passes code 1, and the dialog stays open.
     */
    fun OnUpdateAppointment(){
        if(activity is MainActivity) {
            (activity as MainActivity).RefreshIncomingAppointment()
        }else if(activity is Appointments){
            Log.i("zxc","Appointments Update")
            (activity as Appointments).RefreshAppointments(1,position)
        }
    }

}
