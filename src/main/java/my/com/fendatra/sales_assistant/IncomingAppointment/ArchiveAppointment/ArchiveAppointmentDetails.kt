/*
 * Shows one archived appointment as a read-only screen. The AppointmentObject passed under
 * "result" in the launching intent fills in dates, times, type, points, customer details,
 * location, remark and feedback. The title comes from the separate "subject" extra. The back
 * button closes the activity, and the first action-bar menu item is hidden.
 */
package my.com.fendatra.sales_assistant.IncomingAppointment.ArchiveAppointment

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.archive_appointment_details.*

import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.Object.AppointmentObject
import my.com.fendatra.sales_assistant.R

class ArchiveAppointmentDetails : AppCompatActivity(), View.OnClickListener {
    var obj: AppointmentObject = AppointmentObject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.archive_appointment_details)
        // Throws if the activity is started without extras. The cast below also fails if "result"
        // does not hold an AppointmentObject.
        val bundle = intent.extras!!
        obj = bundle.getSerializable("result") as AppointmentObject
        val name = bundle.getString("subject")
        // If "subject" is missing, name is null and the title shows the text null after the line
        // break.
        action_bar_title.text = "Appointment Details\n${name}"

        action_bar_back.typeface = PublicFun.tf
        action_bar_back.setOnClickListener(this);
        action_bar_menu1.visibility = View.GONE

        archive_appointment_details_start_date.text = obj.start_date
        archive_appointment_details_end_date.text = obj.end_date
        archive_appointment_details_start_date_time.text = obj.start_date_time
        archive_appointment_details_end_date_time.text = obj.end_date_time
        archive_appointment_details_appointment_type_name.text = obj.appointment_type_name
        // Puts points on two lines; for example, a point value of 5 shows 5 above pts.
        archive_appointment_details_point.text = "${obj.point}\npts"

        Picasso.get().load(obj.customer_profile)
            .into(archive_appointment_details_customer_image)

        archive_appointment_details_customer_name.text = obj.customer_name
        archive_appointment_details_customer_position.text = obj.customer_position
        archive_appointment_details_customer_company_name.text = obj.customer_company_name

        archive_appointment_details_location.text = obj.location

        // A blank or whitespace-only remark shows a dash instead of an empty field. Feedback below
        // follows the same rule.
        if (obj.remark.trim().isEmpty()) {
            archive_appointment_details_remark.text = "-"

        } else {
            archive_appointment_details_remark.text = obj.remark

        }

        if (obj.feedback.trim().isEmpty()) {
            archive_appointment_details_feedback.text = "-"

        } else {
            archive_appointment_details_feedback.text = obj.feedback

        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.action_bar_back -> finish()

        }
    }

}
