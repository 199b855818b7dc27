/*
 * Shows one appointment in a full-screen dialog and turns taps into calls on a caller-supplied
 * listener. The caller registers a ClaimAppointmentDialogAction with onSetAppointmentActionEvent
 * and then calls onShowDialog. The first show runs onCreate, which fills the layout from the
 * appointment, prefills the end date-time field with the current time and registers this dialog as
 * the click listener for four views. Each click is matched against those views and passed to the
 * matching callback, together with the view that was tapped.
 */
package my.com.fendatra.sales_assistant.Customer.CustomerView.Appointments

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Calendar

import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.Object.AppointmentObject
import my.com.fendatra.sales_assistant.R

class ClaimAppointmentDialog(context: Context, val appointment: AppointmentObject): Dialog(context, R.style.FullScreenDialog), View.OnClickListener{

    /**
     * Stays null until onSetAppointmentActionEvent is called; while it is null, onClick ignores
     * every tap.
     */
    var dialogAction: ClaimAppointmentDialogAction? = null

    /**
     * Each callback receives the tapped view, so the listener can read data attached to it, such
     * as the appointment id stored in the delete button's tag.
     */
    interface ClaimAppointmentDialogAction{
        fun appointmentBack(view: View)
        fun appointmentDelete(view: View)
        fun appointmentEndDateChange(view: View)
        fun appointmentCollect(view: View)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_pending_appointment)
        // A fresh LayoutParams with MATCH_PARENT on both sides replaces the window's attributes,
        // so the dialog fills the screen.
        val lp = WindowManager.LayoutParams()
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.MATCH_PARENT
        window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        window!!.attributes = lp

        findViewById<TextView>(R.id.pending_appointment_back).typeface = PublicFun.tf
        findViewById<TextView>(R.id.pending_appointment_subject).text = appointment.subject
        findViewById<TextView>(R.id.pending_appointment_start_at).text = appointment.appointment_start_at
        findViewById<TextView>(R.id.pending_appointment_type).text = appointment.appointment_type_name
        // The point value and the "PTS" label go on two separate lines.
        findViewById<TextView>(R.id.pending_appointment_point).text = "${appointment.appointment_type_point}\nPTS"
        findViewById<TextView>(R.id.pending_appointment_point).bringToFront()
        findViewById<TextView>(R.id.pending_appointment_name).text = appointment.customer_name
        findViewById<TextView>(R.id.pending_appointment_company).text = appointment.company_name
        findViewById<TextView>(R.id.pending_appointment_position).text = appointment.customer_position
        findViewById<TextView>(R.id.pending_appointment_location).text = appointment.location
        findViewById<Button>(R.id.pending_appointment_delete).typeface = PublicFun.tf
        // The appointment id is stored on the delete button, so appointmentDelete can get it from
        // the view it receives.
        findViewById<Button>(R.id.pending_appointment_delete).tag = appointment.id

        // Calendar.MONTH counts from zero, so 1 is added. A month index of 2 shows as 3, and day 7
        // shows as "7" with no padding. Hour and minute pass through PublicFun.convertDate, and
        // seconds are always ":00".
        val c = Calendar.getInstance()
        val cDay = c.get(Calendar.DAY_OF_MONTH)
        val cMonth = c.get(Calendar.MONTH) + 1
        val cYear = c.get(Calendar.YEAR)
        val cHour = c.get(Calendar.HOUR_OF_DAY)
        val cMinute = c.get(Calendar.MINUTE)

        findViewById<TextView>(R.id.pending_appointment_end_date_time).text = "$cYear-$cMonth-$cDay ${PublicFun.convertDate(cHour)}:${PublicFun.convertDate(cMinute)}:00"

        // The profile value is turned into a string and loaded by Picasso into the round avatar
        // view.
        Picasso.get().load(appointment.customer_profile.toString())
            .into(findViewById<CircleImageView>(R.id.pending_appointment_image))

        // All four views share this dialog as their listener, and onClick tells them apart.
        findViewById<Button>(R.id.pending_appointment_delete).setOnClickListener(this)
        findViewById<TextView>(R.id.pending_appointment_back).setOnClickListener(this)
        findViewById<TextView>(R.id.pending_appointment_end_date_time).setOnClickListener(this)
        findViewById<Button>(R.id.pending_appointment_collect).setOnClickListener(this)
    }

    fun onSetAppointmentActionEvent(dialogAction: ClaimAppointmentDialogAction){
        this.dialogAction = dialogAction
    }

    /**
     * The first show() runs onCreate, so the views exist only after this call.
     */
    fun onShowDialog(){
        show()
    }

    /**
     * Finds the tapped view by comparing it with the result of findViewById for each registered
     * view, then calls the matching callback if a listener is set.
     */
    override fun onClick(p0: View?) {
        if(p0 == findViewById<Button>(R.id.pending_appointment_delete)){
            if (dialogAction != null) {
                dialogAction!!.appointmentDelete(p0!!)
            }

        }else if(p0 == findViewById<TextView>(R.id.pending_appointment_back)){
            if (dialogAction != null) {
                dialogAction!!.appointmentBack(p0!!)
            }
        }else if(p0 == findViewById<TextView>(R.id.pending_appointment_end_date_time)){
            if (dialogAction != null) {
                dialogAction!!.appointmentEndDateChange(p0!!)
            }
        }else if(p0 == findViewById<Button>(R.id.pending_appointment_collect)){
            if (dialogAction != null) {
                dialogAction!!.appointmentCollect(p0!!)
            }
        }
    }
}
