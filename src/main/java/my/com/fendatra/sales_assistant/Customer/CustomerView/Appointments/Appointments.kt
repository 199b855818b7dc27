/*
 * Shows one customer's appointments, which arrive through the launching intent, and lets the user
 * claim an unclaimed appointment or delete it through the server. A tap on a row stores that row's
 * index in position. An unclaimed row opens ClaimAppointmentDialog, whose callbacks pick an end
 * time, collect feedback or ask for deletion; a claimed row opens ArchiveAppointmentDetails
 * instead. Claim and delete each run as an AsyncTask that posts form fields and shows the shared
 * loading dialog while it waits. On success each removes the entry at position, updates counters
 * on IncomingAppointmentActivity and sets the activity result, so both rely on position and
 * dialogCA still describing the last row tapped.
 */
package my.com.fendatra.sales_assistant.Customer.CustomerView.Appointments

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.util.Calendar
import my.com.fendatra.sales_assistant.Customer.CustomerView.Appointments.Adapter.AppointmentsAdapter
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.General.TranslateStream
import my.com.fendatra.sales_assistant.IncomingAppointment.ArchiveAppointment.ArchiveAppointmentDetails
import my.com.fendatra.sales_assistant.IncomingAppointment.IncomingAppointmentActivity
import my.com.fendatra.sales_assistant.Object.AppointmentObject
import my.com.fendatra.sales_assistant.R
import org.json.JSONException
import org.json.JSONObject

class Appointments : AppCompatActivity(), View.OnClickListener, AppointmentsAdapter.AppItemClick, ClaimAppointmentDialog.ClaimAppointmentDialogAction {
    var appAdapter: AppointmentsAdapter? = null
    var appointments_arraylist: ArrayList<AppointmentObject>? = null
    var dialogCA: ClaimAppointmentDialog? = null

    /**
     * Index into appointments_arraylist of the row tapped last. The claim and delete tasks both
     * remove the entry at this index when they succeed.
     */
    var position:Int = 0
    /**
     * Appointment id read from the delete button's tag. It is sent as the id field of the delete
     * request.
     */
    var selectedID:String = ""
    var name:String = ""
    var loadingDialog : Dialog?=null
    /**
     * Builds the loading dialog only once, with no title and a transparent background, so the open
     * and dismiss calls below always act on that same instance.
     */
    fun onCreateLoadingWindow(context: Context)
    {
        if(loadingDialog == null)
        {
            loadingDialog = Dialog(context)
            loadingDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            loadingDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            loadingDialog!!.setContentView(R.layout.loading_window)
        }
    }
    /**
     * Does nothing if onCreateLoadingWindow has not run yet. That call comes early in onCreate,
     * before any task can start.
     */
    fun onOpenLoadingWindow()
    {
        if(loadingDialog != null)
        {
            loadingDialog!!.show()
        }
    }
    fun onDismissLoadingWindow()
    {
        if(loadingDialog != null)
        {
            loadingDialog!!.dismiss()
        }
    }

    var dialog_prompt_delete: Dialog? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context: Context = this
        setContentView(R.layout.customer_make_app)
        onCreateLoadingWindow(context)

        val extras = intent.extras
        // The launching intent must carry both extras. If either is missing, the non-null
        // assertions throw here and the screen never appears.
        name = extras!!.getString("name")!!
        appointments_arraylist = extras.getSerializable("appointments_arraylist") as ArrayList<AppointmentObject>
        findViewById<AppCompatTextView>(R.id.action_bar_title).text = "Appointments\n" + name
        findViewById<TextView>(R.id.action_bar_back).typeface = PublicFun.tf
        findViewById<TextView>(R.id.action_bar_back).setOnClickListener(this)
        findViewById<TextView>(R.id.action_bar_menu1).visibility = View.GONE
        // The delete confirmation dialog is built once and reused. Its two buttons send their
        // clicks to onClick in this activity.
        dialog_prompt_delete = Dialog(context)
        dialog_prompt_delete!!.setContentView(R.layout.dialog_prompt_delete)
        val dialog_prompt_delete_drawable = dialog_prompt_delete!!.findViewById<TextView>(R.id.dialog_prompt_delete_drawable)
        val b_delete = dialog_prompt_delete!!.findViewById<Button>(R.id.bt_delete)
        val b_cancel = dialog_prompt_delete!!.findViewById<Button>(R.id.bt_cancel)
        dialog_prompt_delete_drawable.typeface = PublicFun.tf
        b_delete.setOnClickListener(this)
        b_cancel.setOnClickListener(this)

        findViewById<RecyclerView>(R.id.customer_make_appointment_appointments_rv).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.customer_make_appointment_appointments_rv).layoutManager = LinearLayoutManager(context)
        // When the adapter is first created, this activity is registered as its row-click
        // listener, so taps arrive at onAppItemClickEvent.
        if (appAdapter == null) {
            appAdapter = AppointmentsAdapter(context, appointments_arraylist!!, supportFragmentManager)
            findViewById<RecyclerView>(R.id.customer_make_appointment_appointments_rv).adapter = appAdapter
            appAdapter!!.onSetAppItemClickEvent(this)
        }else{
            appAdapter!!.notifyDataSetChanged()
        }
        // Sets a default result of RESULT_CANCELED with action "0". Leaving through the back
        // button returns this result unless a successful claim or delete replaces it.
        val intent = Intent()
        intent.putExtra("action", "0")
        setResult(RESULT_CANCELED, intent)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.action_bar_back -> finish()
            R.id.bt_cancel -> dialog_prompt_delete!!.dismiss()
            // The four arguments line up with args[0] to args[3] in
            // DeleteAppointment.doInBackground: URL, device id, token and the appointment id saved
            // by appointmentDelete.
            R.id.bt_delete -> DeleteAppointment().execute(PublicFun.api_link + "sales_person/delete-appointment",
                    PublicFun.device_id,
                    PublicFun.token,
                    selectedID)
        }
    }
    /**
     * Value 1 only refreshes the list and reports action_appointment "1". Any other value also
     * removes the entry at the index parsed from position and reports "2". Both report under a
     * different key from the "action" extra used elsewhere.
     */
    fun RefreshAppointments(edited_or_delete: Int, position : String)
    {
        if(edited_or_delete == 1)
        {
            val intent = Intent()
            intent.putExtra("action_appointment", "1")
            setResult(RESULT_OK, intent)
            appAdapter!!.notifyDataSetChanged()
        }else{
            val intent = Intent()
            intent.putExtra("action_appointment", "2")
            setResult(RESULT_OK, intent)
            appointments_arraylist!!.removeAt(position.toInt())
            appAdapter!!.notifyDataSetChanged()
        }
    }
    override fun onAppItemClickEvent(view: View, appointments_arraylist: ArrayList<AppointmentObject>) {
        // The row layout's tag must hold the row's integer index. For example, a tag of "3"
        // selects the fourth appointment. The parsed value stays in the position field for the
        // later tasks.
        position = view.findViewById<RelativeLayout>(R.id.customer_make_appointment_appointments_row_rl).tag.toString().toInt()
        val subject = view.findViewById<TextView>(R.id.customer_make_appointment_appointments_row_desc).text
        val result = appointments_arraylist[position]
        // An is_claim of "0" means the appointment can still be claimed, so the claim dialog
        // opens. Any other value opens the read-only archive details with the row's description
        // text.
        if (result.is_claim == "0")
        {
            dialogCA = ClaimAppointmentDialog(this, result)
            dialogCA!!.onSetAppointmentActionEvent(this)
            dialogCA!!.onShowDialog()
        }else{
            val intent_archive_details = Intent(this, ArchiveAppointmentDetails::class.java)
            intent_archive_details.putExtra("result", result as java.io.Serializable)
            intent_archive_details.putExtra("subject", subject)
            startActivity(intent_archive_details)
        }
    }

    /**
     * Only shows the confirmation dialog. The request itself starts when bt_delete reaches
     * onClick, and it later removes the entry at position, which is the row tapped last.
     */
    override fun appointmentDelete(view: View) {
        selectedID = view.findViewById<TextView>(R.id.pending_appointment_delete).tag.toString()
        dialog_prompt_delete!!.show()
    }

    override fun appointmentBack(view: View) {
        dialogCA!!.dismiss()
    }

    /**
     * The date picker opens on today's date. Choosing a date then opens a time picker in 12-hour
     * mode, and the combined text is written into the dialog's end time field.
     */
    override fun appointmentEndDateChange(view: View) {
        val c = Calendar.getInstance()
        val mDay = c.get(Calendar.DAY_OF_MONTH)
        val mMonth = c.get(Calendar.MONTH)
        val mYear = c.get(Calendar.YEAR)
        val mHour = c[Calendar.HOUR_OF_DAY]
        val mMinute = c[Calendar.MINUTE]
        val datePickerDialog = DatePickerDialog(this, { _, year, monthOfYear, dayOfMonth ->
            val month = monthOfYear + 1
            val timePickerDialog = TimePickerDialog(this@Appointments, { _, hourOfDay, minute -> dialogCA!!.findViewById<TextView>(R.id.pending_appointment_end_date_time).text = "$year-$month-$dayOfMonth ${PublicFun.convertDate(hourOfDay)}:${PublicFun.convertDate(minute)}:00" }, mHour, mMinute, false)
            timePickerDialog.show()
        }, mYear, mMonth, mDay)
        datePickerDialog.show()
    }

    /**
     * Converts the end time text to a timestamp and posts the claim for the appointment at
     * position. Nothing is sent when the feedback is empty or only whitespace; a toast asks for it
     * instead.
     */
    override fun appointmentCollect(view: View) {
        val endDateTime = dialogCA!!.findViewById<TextView>(R.id.pending_appointment_end_date_time).text.toString()
        val feedback = dialogCA!!.findViewById<EditText>(R.id.pending_appointment_feedback).text.toString()
        val end_date_time = PublicFun.DateTimeToTimeStamp(endDateTime)
        if (feedback.trim().isEmpty()) Toast.makeText(this, "Please Fill Feedback", Toast.LENGTH_SHORT).show() else {
            // The six arguments line up with args[0] to args[5] in
            // ProcessClaimAppointment.doInBackground.
            ProcessClaimAppointment().execute(PublicFun.api_link + "sales_person/claim-appointment", PublicFun.device_id, PublicFun.token, appointments_arraylist!![position].id, end_date_time.toString(), feedback)
        }
    }
    /**
     * Runs the claim request off the main thread. onPreExecute and onPostExecute run on the main
     * thread, so they can open and close the loading dialog and change views.
     */
    inner class ProcessClaimAppointment : AsyncTask<String, String, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            onOpenLoadingWindow()
        }
        override fun doInBackground(vararg args: String): String {
            try {
                val url = URL(args[0])
                val conn = url.openConnection()
                // Both the connect and read timeouts are 8000 ms. A timeout surfaces as an
                // IOException and ends in the empty-string return.
                conn.readTimeout = 8000
                conn.connectTimeout = 8000
                conn.doOutput = true
                conn.connect()
                // Builds a form-encoded body. Each name and value is UTF-8 URL-encoded, so
                // feedback "a b" is sent as feedback=a+b.
                val data = URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(args[1], "UTF-8") + "&" +
                        URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(args[2], "UTF-8") + "&" +
                        URLEncoder.encode("appointment_id", "UTF-8") + "=" + URLEncoder.encode(args[3], "UTF-8") + "&" +
                        URLEncoder.encode("end_date_time", "UTF-8") + "=" + URLEncoder.encode(args[4], "UTF-8") + "&" +
                        URLEncoder.encode("feedback", "UTF-8") + "=" + URLEncoder.encode(args[5], "UTF-8")
                val wr = OutputStreamWriter(conn.getOutputStream())
                wr.write(data)
                wr.flush()
                val stream = conn.getInputStream()
                return TranslateStream.streamToString(stream)
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // An empty string means a network or URL failure. onPostExecute does not check for it
            // before parsing, and the JSONException it raises there is caught.
            return ""
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            onDismissLoadingWindow()
            // An empty string reaches here whenever doInBackground caught an exception, and
            // JSONObject("") throws, so a network failure ends in a caught JSONException rather
            // than a message.
            try {
                val json = JSONObject(result)
                // A status of 0 means the server refused the request. Error code 1003 additionally
                // finishes the activity with action "1" and RESULT_CANCELED, while any other error
                // leaves the screen open.
                if (json.getInt("status") == 0) {
                    PublicFun.OnFailAsyncTask(this@Appointments, json)
                    val data = json.getJSONObject("data")
                    if (data.has("error_code")) {
                        if (data.getInt("error_code") == 1003) {
                            val intent = Intent()
                            intent.putExtra("action", "1")
                            setResult(RESULT_CANCELED, intent)
                            finish()
                        }
                    }
                } else {
                    // The dialog is dismissed but its appointment field can still be read, and the
                    // pending check below relies on that.
                    dialogCA!!.dismiss()
                    appointments_arraylist!!.removeAt(position)
                    // These are static fields of IncomingAppointmentActivity. The archive count
                    // rises by one and its label is set from the counter, while the pending label
                    // below is parsed from its own text and lowered by one.
                    IncomingAppointmentActivity.total_archive_appointments++
                    IncomingAppointmentActivity.incoming_appointment_archive_quantity!!.text = IncomingAppointmentActivity.total_archive_appointments.toString()
                    // Only an open appointment already past its start is one of the home page's pending ones.
                    if (PublicFun.DateTimeToTimeStamp(dialogCA!!.appointment.appointment_start_at) < System.currentTimeMillis() / 1000)
                        IncomingAppointmentActivity.incoming_appointment_pending_quantity!!.text = (IncomingAppointmentActivity.incoming_appointment_pending_quantity!!.text.toString().toInt() - 1).toString()
                    val intent = Intent()
                    intent.putExtra("action", "0")
                    setResult(RESULT_OK, intent)
                    // Uses notifyItemRemoved rather than a full refresh, so the index must match the
                    // removal above; the rows below are rebound so their tags follow their new index.
                    appAdapter!!.notifyItemRemoved(position)
                    // Rebinds every row from the removed index to the end. For example, removing
                    // index 2 from five entries leaves four, so rows 2 and 3 are rebound.
                    appAdapter!!.notifyItemRangeChanged(position, appointments_arraylist!!.size - position)
                    // When the last appointment has been claimed, the activity closes and returns
                    // the RESULT_OK set above.
                    if (appointments_arraylist!!.size == 0) finish()
                    Toast.makeText(this@Appointments, "Successfully claiming point(s)", Toast.LENGTH_SHORT).show()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Same request and response flow as ProcessClaimAppointment, but it posts only device_id,
     * token and id.
     */
    inner class DeleteAppointment : AsyncTask<String?, String?, String?>() {
        override fun onPreExecute() {
            super.onPreExecute()
            onOpenLoadingWindow()
        }

        override fun doInBackground(vararg args: String?): String {
            try {
                val url = URL(args[0])
                val conn = url.openConnection()
                conn.readTimeout = 8000
                conn.connectTimeout = 8000
                conn.doOutput = true
                conn.connect()
                val data = (URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(args[1], "UTF-8") + "&"
                        + URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(args[2], "UTF-8")+ "&"
                        + URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(args[3], "UTF-8"))
                val wr = OutputStreamWriter(conn.getOutputStream())
                wr.write(data)
                wr.flush()
                val stream = conn.getInputStream()
                return TranslateStream.streamToString(stream)
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return ""
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            onDismissLoadingWindow()
            try {
                val json = JSONObject(result)
                // Failure handling matches the claim task: a status of 0 is passed to
                // PublicFun.OnFailAsyncTask, and error code 1003 finishes the activity with action
                // "1".
                if (json.getInt("status") == 0) {
                    PublicFun.OnFailAsyncTask(this@Appointments, json)
                    val data = json.getJSONObject("data")
                    if (data.has("error_code")) {
                        if (data.getInt("error_code") == 1003) {
                            val intent = Intent()
                            intent.putExtra("action", "1")
                            setResult(RESULT_CANCELED, intent)
                            finish()
                        }
                    }
                } else {
                    // Both dialogs are dismissed. The claim dialog is still read afterwards for
                    // the start time, so deletion depends on that dialog having been opened by the
                    // last row tap.
                    dialog_prompt_delete!!.dismiss()
                    dialogCA!!.dismiss()
                    // Removes the entry at position, not the one matching selectedID. The two
                    // refer to the same appointment only because the delete button belongs to the
                    // dialog opened for that row.
                    appointments_arraylist!!.removeAt(position)
                    // Only an open appointment already past its start is one of the home page's pending ones.
                    if (PublicFun.DateTimeToTimeStamp(dialogCA!!.appointment.appointment_start_at) < System.currentTimeMillis() / 1000)
                        IncomingAppointmentActivity.incoming_appointment_pending_quantity!!.text = (IncomingAppointmentActivity.incoming_appointment_pending_quantity!!.text.toString().toInt() - 1).toString()
                    Toast.makeText(this@Appointments, "Deleted", Toast.LENGTH_SHORT).show()
                    val intent = Intent()
                    setResult(RESULT_OK, intent)
                    intent.putExtra("action", "0")
                    // Same removal and rebinding as in the claim task; the activity closes when no
                    // appointments remain.
                    appAdapter!!.notifyItemRemoved(position)
                    appAdapter!!.notifyItemRangeChanged(position, appointments_arraylist!!.size - position)
                    if (appointments_arraylist!!.size == 0)
                    {
                        finish()
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }
}
