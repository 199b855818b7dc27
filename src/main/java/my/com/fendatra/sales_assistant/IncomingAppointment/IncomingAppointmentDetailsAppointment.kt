/*
 * Shows one appointment from the parent IncomingAppointmentDialogFragment's obj in an editable
 * form and lets the user update or delete it on the server. A click on update checks the form,
 * stores the entered values in the subject, location and remark fields, and starts
 * UpdateAppointment. A click on delete asks for confirmation and then starts DeleteAppointment.
 * Both tasks show the shared loadingDialog before the request and dismiss it when the reply
 * arrives. Only a successful update copies the stored values back into the parent's obj before the
 * parent is notified.
 */
package my.com.fendatra.sales_assistant.IncomingAppointment

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import java.io.IOException
import java.io.OutputStreamWriter
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder

import my.com.fendatra.sales_assistant.General.MainActivity
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.General.TranslateStream
import my.com.fendatra.sales_assistant.R

import org.json.JSONException
import org.json.JSONObject

/**
 * Every access to parentFragment casts it to IncomingAppointmentDialogFragment, so this fragment
 * works only when nested in that parent.
 */
class IncomingAppointmentDetailsAppointment : Fragment(), View.OnClickListener {
    /**
     * Stays null until onCreateLoadingWindow runs, and both request tasks share it.
     */
    var loadingDialog: Dialog? = null
    fun onCreateLoadingWindow(context: Context) {
        // Because of this guard, later calls keep the existing dialog and do not build a new one.
        if (loadingDialog == null) {
            loadingDialog = Dialog(context)
            loadingDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // A transparent window background means only the loading_window layout is visible.
            loadingDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            loadingDialog!!.setContentView(R.layout.loading_window)
        }
    }

    fun onOpenLoadingWindow() {
        // If the dialog was never created, both open and dismiss do nothing.
        if (loadingDialog != null) {
            loadingDialog!!.show()
        }
    }

    fun onDismissLoadingWindow() {
        if (loadingDialog != null) {
            loadingDialog!!.dismiss()
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_detail_frag_app, container, false)


        // With single line and IME_ACTION_NEXT, the keyboard action moves focus to the next field.
        // The remark field is not set up here, so it keeps its layout settings.
        view.findViewById<EditText>(R.id.appointment_detail_subject)!!.setSingleLine()
        view.findViewById<EditText>(R.id.appointment_detail_subject)!!.imeOptions = EditorInfo.IME_ACTION_NEXT
        view.findViewById<EditText>(R.id.appointment_detail_location)!!.setSingleLine()
        view.findViewById<EditText>(R.id.appointment_detail_location)!!.imeOptions = EditorInfo.IME_ACTION_NEXT

        view.findViewById<TextView>(R.id.appointment_detail_delete).setTypeface(PublicFun.tf)

        view.findViewById<EditText>(R.id.appointment_detail_subject).setText((parentFragment as IncomingAppointmentDialogFragment).obj.subject)
        // The type name and its points are shown together, so a name "Visit" with 5 points is
        // displayed as "Visit [5 pts]".
        view.findViewById<TextView>(R.id.appointment_detail_appointment_type).setText((parentFragment as IncomingAppointmentDialogFragment).obj.appointment_type_name+" ["+(parentFragment as IncomingAppointmentDialogFragment).obj.appointment_type_point+" pts]")
        view.findViewById<EditText>(R.id.appointment_detail_location).setText((parentFragment as IncomingAppointmentDialogFragment).obj.location)
        view.findViewById<EditText>(R.id.appointment_detail_remark).setText((parentFragment as IncomingAppointmentDialogFragment).obj.remark)

        view.findViewById<Button>(R.id.appointment_detail_update).setOnClickListener(this)
        view.findViewById<TextView>(R.id.appointment_detail_delete).setOnClickListener(this)


        // The dialog is created here so that tasks started later from clicks have a dialog to
        // show.
        onCreateLoadingWindow(requireContext())


        return view
    }

    override fun onClick(view: View?) {
        // Only the update button and delete text register this listener, so the view is one of
        // those two.
        when (view!!.id) {
            R.id.appointment_detail_update -> {
                subject = requireView().findViewById<EditText>(R.id.appointment_detail_subject).text.toString()
                location = requireView().findViewById<EditText>(R.id.appointment_detail_location).text.toString()
                remark = requireView().findViewById<EditText>(R.id.appointment_detail_remark).text.toString()

                // All three checks run before the flag is tested, so every empty field gets its
                // own error marker, not only the first.
                var error = 0

                // Trimming makes a whitespace-only entry count as empty, but the value sent and
                // stored later is the untrimmed text.
                if (subject.trim().isEmpty()) {
                    requireView().findViewById<EditText>(R.id.appointment_detail_subject).error = "Please Fill Up"
                    error = 1
                }

                if (location.trim().isEmpty()) {
                    requireView().findViewById<EditText>(R.id.appointment_detail_location).error = "Please Fill Up"
                    error = 1
                }

                if (remark.trim().isEmpty()) {
                    requireView().findViewById<EditText>(R.id.appointment_detail_remark).error = "Please Fill Up"
                    error = 1
                }

                if (error == 1) {
                    Toast.makeText(requireContext(),"Something wrong, please try again~", Toast.LENGTH_SHORT).show()
                }else{

                    // The argument order must match the indexes read in doInBackground: 0 URL, 1
                    // device_id, 2 token, 3 subject, 4 location, 5 remark. The appointment id goes
                    // into the URL path.
                    UpdateAppointment().execute(
                        PublicFun.api_link+"sales_person/appointment/"+(parentFragment as IncomingAppointmentDialogFragment).obj.id+"/update",
                        PublicFun.device_id,
                        PublicFun.token,
                        subject,
                        location,
                        remark
                    )
                }
            }
            R.id.appointment_detail_delete -> {

                val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
                builder.setTitle("Confirmation").setMessage("Are you sure you want to delete this appointment? This action cannot be undone!")
                // Choosing No only closes the dialog.
                builder.setNegativeButton("No") { _, _ -> }
                // For delete, the id is sent as a form parameter, not in the path.
                builder.setPositiveButton("Yes") { _, _ ->
                    DeleteAppointment().execute(
                        PublicFun.api_link+"sales_person/delete-appointment",
                        PublicFun.device_id,
                        PublicFun.token,
                        (parentFragment as IncomingAppointmentDialogFragment).obj.id
                    )
                }
                builder.show()
            }
        }
    }

    /**
     * These hold the values taken at click time, so the update task's onPostExecute can write them
     * into the parent's obj after the server accepts them.
     */
    var subject = ""
    var location = ""
    var remark = ""

    inner class UpdateAppointment : AsyncTask<String, String, String>() {
        override fun onPreExecute() {
            super.onPreExecute()

            onOpenLoadingWindow()
        }

        override fun doInBackground(vararg params: String?): String {

            try {
                val url = URL(params[0])

                val conn = url.openConnection()
                // Reading and connecting each time out after 8000 ms, and the IOException handler
                // below catches the timeout.
                conn.readTimeout = 8000 // miliseconds
                conn.connectTimeout = 8000
                // Output must be enabled before the request body can be written to the connection.
                conn.doOutput = true

                conn.connect()

                // Each key and value is URL-encoded in UTF-8 and the pairs are joined with "&".
                // For example, a subject "A&B" is sent as "A%26B", so it cannot split into an
                // extra parameter.
                val parameters = "${URLEncoder.encode("device_id", "UTF-8")}=${URLEncoder.encode(params[1], "UTF-8")}&" +
                        "${URLEncoder.encode("token", "UTF-8")}=${URLEncoder.encode(params[2], "UTF-8")}&" +
                        "${URLEncoder.encode("subject", "UTF-8")}=${URLEncoder.encode(params[3], "UTF-8")}&" +
                        "${URLEncoder.encode("location", "UTF-8")}=${URLEncoder.encode(params[4], "UTF-8")}&" +
                        "${URLEncoder.encode("remark", "UTF-8")}=${URLEncoder.encode(params[5], "UTF-8")}"

                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(parameters)
                // The flush pushes the buffered body onto the connection before the reply is read.
                writer.flush()

                // The reply body is returned as text for onPostExecute to parse.
                return TranslateStream.streamToString(conn.inputStream)

            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // An empty result is not valid JSON, so onPostExecute's parse throws JSONException,
            // which is caught there. Apart from closing the loading dialog, nothing changes.
            return ""
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            // The dialog is dismissed before parsing, so it closes whatever the reply turns out to
            // be.
            onDismissLoadingWindow()

            try {
                val jObject = JSONObject(result)
                // Status 0 is a failure and is passed to PublicFun.OnFailAsyncTask. Error code
                // 1003 also logs the user out through MainActivity. Any other status counts as
                // success.
                if (jObject.getInt("status") == 0) {
                    PublicFun.OnFailAsyncTask(context!!, jObject)

                    // If "data" or "error_code" is missing, JSONException is thrown here, after
                    // the failure handler has already run.
                    val error_code = jObject.getJSONObject("data").getInt("error_code")
                    if (error_code == 1003) {
                        (activity as MainActivity).FunLogOut()
                    }
                } else {
                    (parentFragment as IncomingAppointmentDialogFragment).obj.subject = subject
                    (parentFragment as IncomingAppointmentDialogFragment).obj.location = location
                    (parentFragment as IncomingAppointmentDialogFragment).obj.remark = remark

                    // In this success branch the parent's obj has just taken the new values, so
                    // the following OnUpdateAppointment call sees the saved data.
                    Toast.makeText(context!!,"Appointment Updated", Toast.LENGTH_SHORT).show()

                    (parentFragment as IncomingAppointmentDialogFragment).OnUpdateAppointment()

                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * This task has the same request and reply handling as UpdateAppointment, but takes three form
     * values and changes no local state.
     */
    inner class DeleteAppointment : AsyncTask<String, String, String>() {
        override fun onPreExecute() {
            super.onPreExecute()

            onOpenLoadingWindow()
        }

        override fun doInBackground(vararg params: String?): String {

            try {
                val url = URL(params[0])

                val conn = url.openConnection()
                conn.readTimeout = 8000 // miliseconds
                conn.connectTimeout = 8000
                conn.doOutput = true

                conn.connect()

                // Here params 1 to 3 are device_id, token and the appointment id, in the order
                // passed from the confirmation dialog.
                val parameters = "${URLEncoder.encode("device_id", "UTF-8")}=${URLEncoder.encode(params[1], "UTF-8")}&" +
                        "${URLEncoder.encode("token", "UTF-8")}=${URLEncoder.encode(params[2], "UTF-8")}&" +
                        "${URLEncoder.encode("id", "UTF-8")}=${URLEncoder.encode(params[3], "UTF-8")}"

                val writer = OutputStreamWriter(conn.outputStream)
                writer.write(parameters)
                writer.flush()

                // The reply text goes to onPostExecute, and an empty string is returned when the
                // request fails.
                return TranslateStream.streamToString(conn.inputStream)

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
                // The reply is parsed the same way as for an update, including logout on error
                // code 1003.
                val jObject = JSONObject(result)
                if (jObject.getInt("status") == 0) {
                    PublicFun.OnFailAsyncTask(context!!, jObject)

                    val error_code = jObject.getJSONObject("data").getInt("error_code")
                    if (error_code == 1003) {
                        (activity as MainActivity).FunLogOut()
                    }
                } else {

                    // After the toast, the parent's OnDelete is told that the appointment was
                    // removed.
                    Toast.makeText(context!!,"Appointment Deleted", Toast.LENGTH_SHORT).show()

                    (parentFragment as IncomingAppointmentDialogFragment).OnDelete()

                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }


}
