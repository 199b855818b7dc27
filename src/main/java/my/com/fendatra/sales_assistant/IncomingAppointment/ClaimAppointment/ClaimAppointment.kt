/*
 * Shows a list of appointments passed in under the "result" extra and lets the user claim or
 * delete each one. Tapping a row opens a ClaimAppointmentDialog for that item; its callbacks below
 * pick an end date and time, check the feedback, or ask for a delete through a confirmation
 * dialog. Claims and deletes are each sent as a form POST by an inner AsyncTask. On success the
 * item at position is removed, the counters shown by IncomingAppointmentActivity are updated and a
 * result is set. The click handlers must set position, selectedID and dialogCA before the tasks
 * read them, and a reply with error code 1003 closes the screen with action "1".
 */
package my.com.fendatra.sales_assistant.IncomingAppointment.ClaimAppointment

import android.app.Activity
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

import androidx.appcompat.app.AlertDialog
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

import my.com.fendatra.sales_assistant.Customer.CustomerView.Appointments.ClaimAppointmentDialog
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.General.TranslateStream
import my.com.fendatra.sales_assistant.IncomingAppointment.ClaimAppointment.Adapter.ClaimAppointmentAdapter
import my.com.fendatra.sales_assistant.IncomingAppointment.IncomingAppointmentActivity
import my.com.fendatra.sales_assistant.Object.AppointmentObject
import my.com.fendatra.sales_assistant.R

import org.json.JSONException
import org.json.JSONObject

class ClaimAppointment : AppCompatActivity(), View.OnClickListener,
    ClaimAppointmentAdapter.AppointmentClaimClickEvent, ClaimAppointmentDialog.ClaimAppointmentDialogAction {
    /**
     * Created only by onCreateLoadingWindow; the open and dismiss helpers skip their work while it
     * is still null.
     */
    var loadingDialog: Dialog? = null
    /**
     * Confirmation dialog built in onCreate; its cancel and delete buttons send their clicks to
     * this activity's onClick.
     */
    var dialog_prompt_delete: Dialog? = null
    /**
     * Id read from the delete view's tag in appointmentDelete; DeleteAppointment posts it as the
     * "id" field.
     */
    var selectedID = ""
    /**
     * Index into claimList of the row tapped last; appointmentCollect reads the id at this index,
     * and both tasks remove this index on success.
     */
    var position = 0
    var claimList: ArrayList<AppointmentObject>? = null
    /**
     * Dialog for the row tapped last, replaced on each tap; the date picker, appointmentCollect
     * and both tasks reach its views through this field.
     */
    var dialogCA: ClaimAppointmentDialog? = null
    var caAdapter: ClaimAppointmentAdapter? = null

    /**
     * Builds the loading dialog once: later calls find the field non-null and return, so the same
     * instance is reused.
     */
    fun onCreateLoadingWindow(context: Context) {
        if (loadingDialog == null) {
            loadingDialog = Dialog(context)
            loadingDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            loadingDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            loadingDialog!!.setContentView(R.layout.loading_window)
        }
    }

    fun onOpenLoadingWindow() {
        if (loadingDialog != null) {
            loadingDialog!!.show()
        }
    }

    fun onDismissLoadingWindow() {
        if (loadingDialog != null) {
            loadingDialog!!.dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.claim_appointment)
        val bundle = intent.extras
        // The extras and the "result" list are both required; if either is missing, this line
        // throws and the screen does not open.
        claimList = bundle!!.getParcelableArrayList("result")!!
        val action_bar_back = findViewById<TextView>(R.id.action_bar_back)
        action_bar_back.typeface = PublicFun.tf
        val action_bar_title = findViewById<AppCompatTextView>(R.id.action_bar_title)
        action_bar_title.text = "Claim Appointment"
        val action_bar_menu1 = findViewById<TextView>(R.id.action_bar_menu1)
        action_bar_menu1.text = resources.getString(R.string.icon_question_circle)
        action_bar_menu1.typeface = PublicFun.tf
        dialog_prompt_delete = Dialog(this)
        dialog_prompt_delete!!.setContentView(R.layout.dialog_prompt_delete)
        dialog_prompt_delete!!.findViewById<TextView>(R.id.dialog_prompt_delete_drawable)
            .typeface = PublicFun.tf
        dialog_prompt_delete!!.findViewById<Button>(R.id.dialog_prompt_delete_cancel)
            .setOnClickListener(this)
        dialog_prompt_delete!!.findViewById<Button>(R.id.dialog_prompt_delete_delete)
            .setOnClickListener(this)
        findViewById<TextView>(R.id.action_bar_back).setOnClickListener(this)
        findViewById<TextView>(R.id.action_bar_menu1).setOnClickListener(this)
        findViewById<RecyclerView>(R.id.claim_appointment_rv).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.claim_appointment_rv).layoutManager =
            LinearLayoutManager(this)
        // An empty list gets one placeholder item with type "0", so the adapter always receives at
        // least one entry.
        if (claimList!!.size == 0) {
            val placeholder = AppointmentObject()
            placeholder.type = "0"
            claimList!!.add(placeholder)
        }
        if (caAdapter == null) {
            caAdapter = ClaimAppointmentAdapter(this, claimList, this)
            findViewById<RecyclerView>(R.id.claim_appointment_rv).adapter =
                caAdapter
            caAdapter!!.onAppointmentClaimClickAction(this)
        } else {
            caAdapter!!.notifyDataSetChanged()
        }

        // Default result until an appointment is claimed or deleted
        val resultIntent = Intent()
        resultIntent.putExtra("action", "0")
        setResult(Activity.RESULT_CANCELED, resultIntent)
    }

    /**
     * The when compares v with views looked up at click time; the last two cases search the
     * confirmation dialog, because those buttons are not in the activity layout.
     */
    override fun onClick(v: View) {
        when (v) {
            findViewById<View>(R.id.action_bar_back) -> finish()
            findViewById<TextView>(R.id.action_bar_menu1) -> {
                val builder = AlertDialog.Builder(this@ClaimAppointment)
                builder.setTitle("Tips")
                builder.setMessage("You can claim your past appointment in here. Kindly submit feedback to claim your KPI score.")
                builder.setPositiveButton("OK"
                ) { dialogInterface, i -> dialogInterface.dismiss() }
                builder.show()
            }
            dialog_prompt_delete!!.findViewById<View>(R.id.dialog_prompt_delete_cancel) -> {
                dialog_prompt_delete!!.dismiss()
            }
            dialog_prompt_delete!!.findViewById<View>(R.id.dialog_prompt_delete_delete) -> {
                // Sends selectedID for deletion; the confirmation dialog stays open until the
                // task's success branch dismisses it.
                DeleteAppointment().execute(
                    PublicFun.api_link + "sales_person/delete-appointment",
                    PublicFun.device_id,
                    PublicFun.token,
                    selectedID
                )
            }
        }
    }

    /**
     * Reads the row's tag as its list index, so tag "3" selects app_list[3]; a tag that is not an
     * integer throws NumberFormatException. The listener is set before the dialog is shown so that
     * its buttons call back into this activity.
     */
    override fun onAppointmentClaimClickEvent(v: View, app_list: ArrayList<AppointmentObject>) {
        val pos = v.findViewById<RelativeLayout>(R.id.claim_appointment_row).tag.toString()
        position = pos.toInt()
        val ao = app_list[position]
        dialogCA = ClaimAppointmentDialog(this, ao)
        dialogCA!!.onSetAppointmentActionEvent(this)
        dialogCA!!.onShowDialog()
    }

    /**
     * Only records the id and shows the confirmation; nothing is sent until the delete button in
     * that dialog is pressed.
     */
    override fun appointmentDelete(v: View) {
        val pending_appointment_delete =
            v.findViewById<TextView>(R.id.pending_appointment_delete)
        selectedID = pending_appointment_delete.tag.toString()
        dialog_prompt_delete!!.show()
    }

    override fun appointmentBack(v: View) {
        dialogCA!!.dismiss()
    }

    /**
     * Opens a date picker set to the current day, then a time picker set to the current time; the
     * chosen values are written into the claim dialog's end-time field.
     */
    override fun appointmentEndDateChange(v: View) {
        val calendar = Calendar.getInstance()
        val day = calendar[Calendar.DAY_OF_MONTH]
        val month = calendar[Calendar.MONTH]
        val year = calendar[Calendar.YEAR]
        val hour = calendar[Calendar.HOUR_OF_DAY]
        val minute = calendar[Calendar.MINUTE]
        val dpd = DatePickerDialog(
            this, { view, year1, monthOfYear, dayOfMonth ->
                val monthNumber = monthOfYear + 1
                TimePickerDialog(
                    this@ClaimAppointment,
                    { view1, hourOfDay, minute1 ->
                        val pending_appointment_end_date_time =
                            dialogCA!!.findViewById<TextView>(R.id.pending_appointment_end_date_time)
                        // Year, month and day are joined without padding, hour and minute go
                        // through PublicFun.convertDate, and seconds are always 00;
                        // appointmentCollect converts this text back.
                        pending_appointment_end_date_time.text = "" + year1 + "-" +
                                monthNumber + "-" + dayOfMonth + " " +
                                PublicFun.convertDate(hourOfDay) + ":" +
                                PublicFun.convertDate(minute1) + ":00"
                    }, hour, minute, false
                ).show()
            }, year, month, day
        )
        dpd.show()
    }

    /**
     * The end time is converted before the feedback check, so it is converted even when a blank
     * feedback stops the claim.
     */
    override fun appointmentCollect(v: View) {
        val pending_appointment_end_date_time =
            dialogCA!!.findViewById<TextView>(R.id.pending_appointment_end_date_time)
        val end_date_time_ = pending_appointment_end_date_time.text.toString()
        val pending_appointment_feedback =
            dialogCA!!.findViewById<EditText>(R.id.pending_appointment_feedback)
        val feedback_ = pending_appointment_feedback.text.toString()
        val end_date_time = PublicFun.DateTimeToTimeStamp(end_date_time_)
        // Feedback made only of spaces counts as empty and shows a toast without sending a
        // request.
        if (feedback_.trim().isEmpty()) {
            Toast.makeText(this@ClaimAppointment, "Please Fill Feedback", Toast.LENGTH_SHORT).show()
        } else {
            // Posts the id at position, so position must still point at the row whose dialog is
            // open.
            ProcessClaimAppointment().execute(
                PublicFun.api_link + "sales_person/claim-appointment",
                PublicFun.device_id,
                PublicFun.token,
                claimList!![position].id,
                end_date_time.toString(),
                feedback_
            )
        }
    }

    /**
     * Shows the loading window, posts device_id, token and id in the background, then applies the
     * JSON reply on the main thread.
     */
    inner class DeleteAppointment : AsyncTask<String?, String?, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            onOpenLoadingWindow()
        }

        override fun doInBackground(vararg params: String?): String {
            try {
                val url = URL(params[0])
                val connection = url.openConnection()
                // Both timeouts are 8000 ms; a longer stall raises an IOException and ends in the
                // empty result.
                connection.readTimeout = 8000
                connection.connectTimeout = 8000
                // doOutput must be set before connecting; on an HTTP URL it also turns the request
                // into a POST that carries the form body.
                connection.doOutput = true
                connection.connect()
                // Builds an application/x-www-form-urlencoded body with each key and value encoded
                // as UTF-8, so a value that contains & or = stays inside its own pair.
                val data: String = (URLEncoder.encode("device_id", "UTF-8") + "=" +
                        URLEncoder.encode(params[1], "UTF-8") + "&" +
                        URLEncoder.encode("token", "UTF-8") + "=" +
                        URLEncoder.encode(params[2], "UTF-8") + "&" +
                        URLEncoder.encode("id", "UTF-8") + "=" +
                        URLEncoder.encode(params[3], "UTF-8"))
                val writer = OutputStreamWriter(connection.outputStream)
                writer.write(data)
                writer.flush()
                // Reading the input stream waits for the server's response, which is returned as
                // text.
                return TranslateStream.streamToString(connection.inputStream)
            } catch (ex: MalformedURLException) {
                ex.printStackTrace()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
            // Reached only after an exception; onPostExecute then fails to parse this empty
            // string.
            return ""
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            onDismissLoadingWindow()
            // An I/O failure makes doInBackground return "", and JSONObject("") throws; the catch
            // keeps the screen open with the rows as they were.
            try {
                val jsonObject = JSONObject(result)
                // A status of 0 is the failure path: PublicFun.OnFailAsyncTask handles it, and
                // error_code 1003 also closes the screen with action "1".
                if (jsonObject.getInt("status") == 0) {
                    PublicFun.OnFailAsyncTask(this@ClaimAppointment, jsonObject)
                    val data = jsonObject.getJSONObject("data")
                    if (data.has("error_code")) {
                        if (data.getInt("error_code") == 1003) {
                            val resultIntent = Intent()
                            resultIntent.putExtra("action", "1")
                            setResult(Activity.RESULT_CANCELED, resultIntent)
                            finish()
                        }
                    }
                } else {
                    dialog_prompt_delete!!.dismiss()
                    dialogCA!!.dismiss()
                    // Removes the item at position, the row tapped last; the pending count shown
                    // by IncomingAppointmentActivity is then set to the new size.
                    claimList!!.removeAt(position)
                    IncomingAppointmentActivity.incoming_appointment_pending_quantity!!.text =
                        claimList!!.size.toString()
                    Toast.makeText(this@ClaimAppointment, "Deleted", Toast.LENGTH_SHORT).show()
                    val resultIntent = Intent()
                    setResult(Activity.RESULT_OK, resultIntent)
                    resultIntent.putExtra("action", "0")
                    caAdapter!!.notifyItemRemoved(position)
                    // Rebinds the rows that moved up one place: removing index 1 of 5 leaves 4
                    // items and rebinds indices 1 to 3, a count of 3.
                    caAdapter!!.notifyItemRangeChanged(position, claimList!!.size - position)
                    // When the last item is removed, the screen closes with the RESULT_OK set
                    // above.
                    if (claimList!!.size == 0) {
                        finish()
                    }
                }
            } catch (ex: JSONException) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Follows the same request and reply flow as DeleteAppointment, but sends appointment_id,
     * end_date_time and feedback in the body, and on success also updates the archive count.
     */
    inner class ProcessClaimAppointment : AsyncTask<String?, String?, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            onOpenLoadingWindow()
        }

        override fun doInBackground(vararg params: String?): String {
            try {
                val url = URL(params[0])
                val connection = url.openConnection()
                connection.readTimeout = 8000
                connection.connectTimeout = 8000
                connection.doOutput = true
                connection.connect()
                // The params are used in this order: 1 device_id, 2 token, 3 appointment_id, 4
                // end_date_time, 5 feedback, which matches the execute call in appointmentCollect.
                val data: String = (URLEncoder.encode("device_id", "UTF-8") + "=" +
                        URLEncoder.encode(params[1], "UTF-8") + "&" +
                        URLEncoder.encode("token", "UTF-8") + "=" +
                        URLEncoder.encode(params[2], "UTF-8") + "&" +
                        URLEncoder.encode("appointment_id", "UTF-8") + "=" +
                        URLEncoder.encode(params[3], "UTF-8") + "&" +
                        URLEncoder.encode("end_date_time", "UTF-8") + "=" +
                        URLEncoder.encode(params[4], "UTF-8") + "&" +
                        URLEncoder.encode("feedback", "UTF-8") + "=" +
                        URLEncoder.encode(params[5], "UTF-8"))
                val writer = OutputStreamWriter(connection.outputStream)
                writer.write(data)
                writer.flush()
                return TranslateStream.streamToString(connection.inputStream)
            } catch (ex: MalformedURLException) {
                ex.printStackTrace()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
            return ""
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            onDismissLoadingWindow()
            try {
                val jsonObject = JSONObject(result)
                if (jsonObject.getInt("status") == 0) {
                    PublicFun.OnFailAsyncTask(this@ClaimAppointment, jsonObject)
                    val data = jsonObject.getJSONObject("data")
                    if (data.has("error_code")) {
                        if (data.getInt("error_code") == 1003) {
                            val resultIntent = Intent()
                            resultIntent.putExtra("action", "1")
                            setResult(Activity.RESULT_CANCELED, resultIntent)
                            finish()
                        }
                    }
                } else {
                    dialogCA!!.dismiss()
                    claimList!!.removeAt(position)
                    // The archive total is a shared counter on IncomingAppointmentActivity; it
                    // goes up by one for each successful claim and is written straight into that
                    // activity's view.
                    IncomingAppointmentActivity.total_archive_appointments += 1
                    IncomingAppointmentActivity.incoming_appointment_archive_quantity!!.text =
                        IncomingAppointmentActivity.total_archive_appointments.toString()
                    IncomingAppointmentActivity.incoming_appointment_pending_quantity!!.text =
                        claimList!!.size.toString()
                    val resultIntent = Intent()
                    resultIntent.putExtra("action", "0")
                    setResult(Activity.RESULT_OK, resultIntent)
                    caAdapter!!.notifyItemRemoved(position)
                    caAdapter!!.notifyItemRangeChanged(position, claimList!!.size - position)
                    // finish only schedules the close, so the toast below still runs when the list
                    // becomes empty.
                    if (claimList!!.size == 0) {
                        finish()
                    }
                    Toast.makeText(
                        this@ClaimAppointment, "Successfully claiming point(s)",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (ex: JSONException) {
                // A reply that is not JSON, or that lacks status or data, ends here; the loading
                // window is already dismissed, and the list and dialogs stay unchanged.
                ex.printStackTrace()
            }
        }
    }
}
