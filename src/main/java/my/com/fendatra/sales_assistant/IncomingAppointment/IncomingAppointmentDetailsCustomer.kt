/*
 * Shows the customer tab of an appointment detail dialog and lets the user send an edited note to
 * the server. Every field is read from the parent IncomingAppointmentDialogFragment's obj, so this
 * fragment must be a child of that dialog, because each read casts parentFragment to it. Tapping
 * the update button stores the note text in notes and starts UpdateNotes. UpdateNotes shows the
 * loading dialog and sends a form-encoded request off the main thread. On success it writes notes
 * back into the parent's obj and asks the parent to refresh. onCreateView must run first, since it
 * builds the loading dialog that UpdateNotes opens and dismisses.
 */
package my.com.fendatra.sales_assistant.IncomingAppointment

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
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.MalformedURLException
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder

import my.com.fendatra.sales_assistant.General.MainActivity
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.General.TranslateStream
import my.com.fendatra.sales_assistant.R

import org.json.JSONException
import org.json.JSONObject

class IncomingAppointmentDetailsCustomer : Fragment(), View.OnClickListener {


    /**
     * Built once in onCreateView. While it is null, onOpenLoadingWindow and onDismissLoadingWindow
     * do nothing.
     */
    var loadingDialog: Dialog? = null

    fun onCreateLoadingWindow(ctx: Context) {

        // The null check builds the dialog only once, so a later call keeps the same instance.
        if (loadingDialog == null) {
            loadingDialog = Dialog(ctx)
            loadingDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // A transparent background removes the default dialog frame, so only the
            // loading_window layout shows.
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
 override fun onCreateView(
        inflater: LayoutInflater,
     container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        var view = inflater.inflate(R.layout.dialog_detail_frag_cus,container,false)

        onCreateLoadingWindow(requireContext())

        view.findViewById<TextView>(R.id.appointment_detail_company_name).text = (parentFragment as IncomingAppointmentDialogFragment).obj.company_name
        view.findViewById<TextView>(R.id.appointment_detail_position).text = (parentFragment as IncomingAppointmentDialogFragment).obj.customer_position
        // Joins status and points, so status Gold with 20 points shows as "Gold [20 pts]".
        view.findViewById<TextView>(R.id.appointment_detail_status).text = "${(parentFragment as IncomingAppointmentDialogFragment).obj.customer_status} [${(parentFragment as IncomingAppointmentDialogFragment).obj.customer_status_point} pts]"
        view.findViewById<TextView>(R.id.appointment_detail_email).text = (parentFragment as IncomingAppointmentDialogFragment).obj.customer_email
        view.findViewById<TextView>(R.id.appointment_detail_note).text = (parentFragment as IncomingAppointmentDialogFragment).obj.customer_note

        view.findViewById<Button>(R.id.appointment_detail_update_note).setOnClickListener(this)

        return view
    }

    override fun onClick(v: View?) {

        if(v!!.id == R.id.appointment_detail_update_note){

            // The text is kept in notes so onPostExecute copies the same note into the parent's
            // obj that was actually sent.
            notes = requireView().findViewById<TextView>(R.id.appointment_detail_note).text.toString()
            // The arguments go by position as URL, device id, token and note, and doInBackground
            // reads them as arg[0] to arg[3].
            UpdateNotes().execute("${PublicFun.api_link}customer/${(parentFragment as IncomingAppointmentDialogFragment).obj.customer_id}/note/update",
            PublicFun.device_id,PublicFun.token,notes)
        }
    }


    /**
     * The last note text sent, shared between onClick and UpdateNotes.onPostExecute.
     */
    var notes = ""
    /**
     * Declared inner so it can reach the enclosing fragment's loading dialog, notes and
     * parentFragment.
     */
    inner class UpdateNotes : AsyncTask<String,String,String>(){
        override fun onPreExecute() {
            super.onPreExecute()
            onOpenLoadingWindow()
        }
        override fun doInBackground(vararg arg: String?): String {

            try
            {
                var url: URL = URL(arg[0]);
                var conn: URLConnection = url.openConnection();
                // The read and connect timeouts are both 8000 ms.
                conn.setReadTimeout(8000);
                conn.setConnectTimeout(8000);
                // setDoOutput lets the connection carry a request body, which over HTTP makes this
                // a POST.
                conn.setDoOutput(true);
                conn.connect();
                // Builds device_id=…&token=…&note=… with each key and value URL-encoded as UTF-8,
                // so a note containing spaces or & arrives intact.
                var body: String =
                    URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(arg[1], "UTF-8")+"&"+
                            URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(arg[2], "UTF-8")+"&"+
                            URLEncoder.encode("note", "UTF-8") + "=" + URLEncoder.encode(arg[3], "UTF-8");

                var writer: OutputStreamWriter = OutputStreamWriter(conn.getOutputStream());
                writer.write(body);
                writer.flush();
                // Reading the response finishes the exchange, and the reply text becomes the
                // argument of onPostExecute.
                var iss: InputStream = conn.getInputStream();
                return TranslateStream.streamToString(iss);
            }
            catch (e: MalformedURLException) {
                e.printStackTrace();
            }
            catch (e: IOException) {
                e.printStackTrace();
            }
            // After a malformed URL or an I/O failure, the stack trace is printed and an empty
            // string goes to onPostExecute, whose catch leaves the parent's obj as it was.
            return "";
        }

        override fun onPostExecute(arg: String?) {
            super.onPostExecute(arg)
            onDismissLoadingWindow()
            try {
                var obj: JSONObject = JSONObject(arg);
                // A status of 0 hands the reply to PublicFun.OnFailAsyncTask, and any other status
                // is handled as success.
                if (obj.getInt("status") == 0) {
                    PublicFun.OnFailAsyncTask(context!!,obj);

                    // This error code ends the session, so log out
                    if(obj.getJSONObject("data").getInt("error_code") == 1003){
                        (activity as MainActivity).FunLogOut()
                    }
                }else{
                    (parentFragment as IncomingAppointmentDialogFragment).obj.customer_note = notes
                    // On success the parent's obj takes the sent note first. The toast follows, and
                    // then the parent asks its host activity to refresh.
                    Toast.makeText(context!!,"Notes Updated",Toast.LENGTH_SHORT).show()
                    (parentFragment as IncomingAppointmentDialogFragment).OnUpdateAppointment()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

    }
}
