/*
 * Lets the user edit a customer's note and post it to the server. onCreate reads "id" and "notes"
 * from the intent, fills the edit box and sets a cancelled default result. The check icon starts
 * UpdateNotes, which shows the loading dialog and posts the device id, token and note as a form
 * body. When the request finishes, UpdateNotes dismisses the dialog and sets the activity result
 * from the JSON "status". The caller gets RESULT_OK with "note" on success, action "1" on session
 * expiry, and action "0" if the user leaves any other way.
 */
package my.com.fendatra.sales_assistant.Customer.CustomerView.EditNotes

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.General.TranslateStream
import my.com.fendatra.sales_assistant.R
import org.json.JSONException
import org.json.JSONObject

class EditNotes : AppCompatActivity(), View.OnClickListener{

    /**
     * One loading dialog is shared by the three helpers below. It stays null until onCreate builds
     * it.
     */
    var loadingDialog : Dialog? = null

    /**
     * The dialog is built only once, so repeated calls reuse the same one.
     */
    fun onCreateLoadingWindow(context:Context){
        if (loadingDialog == null) {
            loadingDialog = Dialog(context)
            loadingDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            loadingDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            loadingDialog!!.setContentView(R.layout.loading_window)
        }
    }

    /**
     * Does nothing if onCreateLoadingWindow has not run yet.
     */
    fun onOpenLoadingWindow(){
        if (loadingDialog != null) {
            loadingDialog!!.show()
        }
    }

    fun onDismissLoadingWindow(){
        if (loadingDialog != null) {
            loadingDialog!!.dismiss()
        }
    }


    /**
     * id goes into the update URL path. notes holds the latest text, which is both sent and
     * returned to the caller.
     */
    var id = ""
    var notes = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edit_notes)

        val bundle = intent!!.extras
        // Both the "id" and "notes" extras are required; if either is missing, the !! throws and
        // the activity fails to start.
        id =  bundle!!.getString("id")!!
        notes =  bundle.getString("notes")!!

        findViewById<AppCompatTextView>(R.id.action_bar_title).text = "Notes"

        findViewById<TextView>(R.id.action_bar_back).typeface = PublicFun.tf
        findViewById<TextView>(R.id.action_bar_menu1).text = resources.getString(R.string.icon_check)
        findViewById<TextView>(R.id.action_bar_menu1).typeface = PublicFun.tf

        findViewById<TextView>(R.id.action_bar_back).setOnClickListener(this)
        findViewById<TextView>(R.id.action_bar_menu1).setOnClickListener(this)

        onCreateLoadingWindow(this@EditNotes)

        findViewById<EditText>(R.id.edit_notes_text).setText(notes)

        // Default result: action "0" with RESULT_CANCELED is what the caller gets if the user
        // backs out without saving.
        val intent = Intent()
        intent.putExtra("action", "0")
        setResult(RESULT_CANCELED, intent)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.action_bar_back -> {
                finish()
            }
            R.id.action_bar_menu1 -> {
                // The text is read at save time, so the note sent to the server and the one
                // returned in the result are the same.
                notes = findViewById<EditText>(R.id.edit_notes_text).text.toString()
                // doInBackground reads the parameters by index in this order: 0 URL, 1 device_id,
                // 2 token, 3 note.
                UpdateNotes().execute(
                    PublicFun.api_link + "customer/" + id + "/note/update",
                    PublicFun.device_id,
                    PublicFun.token,
                    notes)
            }
        }
    }

    inner class UpdateNotes: AsyncTask<String, String, String>(){

        override fun onPreExecute() {
            super.onPreExecute()
            onOpenLoadingWindow()
        }

        /**
         * Returns an empty string if the URL is bad or any I/O fails. onPostExecute then fails to
         * parse it and stays on the screen.
         */
        override fun doInBackground(vararg param: String?): String {
            var result = ""
            try {
                val url = URL(param[0])
                val conn = url.openConnection()
                // Both the read and connect timeouts are 8000 ms.
                conn.setReadTimeout(8000)
                conn.setConnectTimeout(8000)
                // Enabling output lets the form body be written. For an HTTP connection, this also
                // makes the request a POST.
                conn.setDoOutput(true)

                conn.connect()

                // Each key and value is URL-encoded in UTF-8, giving a body like
                // device_id=a&token=b&note=hello+world.
                val data =
                    URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(param[1], "UTF-8") + "&" +
                            URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(param[2], "UTF-8") + "&" +
                            URLEncoder.encode("note", "UTF-8") + "=" + URLEncoder.encode(param[3], "UTF-8")

                val writer = OutputStreamWriter(conn.getOutputStream())
                writer.write(data)
                writer.flush()

                // The response is read only after the body has been flushed, so the server has the
                // whole form.
                val stream = conn.getInputStream()
                result = TranslateStream.streamToString(stream)

            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return result
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            onDismissLoadingWindow()

            // The result must be a JSON object with an integer "status"; otherwise JSONObject
            // throws here, the exception is caught and the screen stays open.
            try {
                var jsonObject = JSONObject(result)

                // A status of 0 means failure; any other integer counts as success.
                if (jsonObject.getInt("status") == 0) {
                    // The failure JSON is passed to PublicFun.OnFailAsyncTask before the code
                    // checks whether the session expired.
                    PublicFun.OnFailAsyncTask(this@EditNotes, jsonObject)

                    // session expired (error code 1003)
                    val data = jsonObject.getJSONObject("data")
                    // Any other error code leaves the screen open with the default action "0"
                    // result.
                    if (data.getInt("error_code") == 1003) {
                        val intent = Intent()
                        intent.putExtra("action", "1")
                        // Action "1" with RESULT_CANCELED tells the caller the session expired,
                        // unlike the default action "0" set in onCreate.
                        setResult(RESULT_CANCELED, intent)
                        finish()
                    }

                } else {

                    Toast.makeText(this@EditNotes, "Notes Added", Toast.LENGTH_SHORT).show()

                    val intent = Intent()
                    intent.putExtra("note", notes)
                    // The caller gets RESULT_OK with the saved text under "note" only after a
                    // non-zero status.
                    setResult(RESULT_OK, intent)
                    finish()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

}
