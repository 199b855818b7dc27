/*
 * Posts an edited first and last name to the profile update endpoint, along with device_id and
 * token, and reports the outcome to the caller through the activity result. onCreate fills the two
 * fields from the shared fn and ln, builds the loading dialog and sets a default cancel result.
 * The check button runs UpdateProfile only when both fields are non-blank, and the loading dialog
 * is shown for the length of the request. Success stores the names in fn and ln and returns
 * RESULT_OK; error_code 1003 returns RESULT_CANCELED with action "1"; other failures keep the
 * screen open.
 */
package my.com.fendatra.sales_assistant.Settings.EditProfile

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

/**
 * Edits the sales person's first and last name. Started by MainActivity from the Settings page's
 * toolbar; a saved name is kept in fn and ln, which the Settings page reads to show it.
 */
class EditProfile : AppCompatActivity(), View.OnClickListener {

    /**
     * Created once by onCreateLoadingWindow; show and dismiss do nothing while it is null, so
     * onCreate must build it before UpdateProfile can run.
     */
    var loadingDialog: Dialog? = null

    fun onCreateLoadingWindow(context: Context) {
        // The null check lets repeat calls reuse the first dialog instead of stacking new ones.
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

    /**
     * The last saved name, shared so the Settings page can show it without another request.
     */
    companion object {
        /**
         * These stay empty until a save succeeds, so the fields open blank until then and
         * afterwards open with the last saved name.
         */
        var fn = ""
        var ln = ""
    }

    var edit_profile_first_name: EditText? = null
    var edit_profile_last_name: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.edit_profile)

        findViewById<AppCompatTextView>(R.id.action_bar_title).text = "Edit Profile"

        findViewById<TextView>(R.id.action_bar_back).typeface = PublicFun.tf
        findViewById<TextView>(R.id.action_bar_menu1).text = resources.getString(R.string.icon_check)
        findViewById<TextView>(R.id.action_bar_menu1).typeface = PublicFun.tf

        findViewById<TextView>(R.id.action_bar_back).setOnClickListener(this)
        findViewById<TextView>(R.id.action_bar_menu1).setOnClickListener(this)

        onCreateLoadingWindow(this@EditProfile)

        edit_profile_first_name = findViewById(R.id.edit_profile_first_name)
        edit_profile_last_name = findViewById(R.id.edit_profile_last_name)

        edit_profile_first_name!!.setText(fn)
        edit_profile_last_name!!.setText(ln)

        // Default result: action "0" with RESULT_CANCELED is what the caller gets if the user backs
        // out without saving.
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
                // Both fields are checked before deciding, so a save with both blank marks both
                // fields in one pass rather than stopping at the first.
                var mean_error = 0
                val first_name = edit_profile_first_name!!.text.toString()
                val last_name = edit_profile_last_name!!.text.toString()

                // Trimming only affects the check, so "   " is rejected, while " Ann " passes and
                // is sent with its spaces.
                if (first_name.trim().isEmpty()) {
                    edit_profile_first_name!!.error = "Please Fill Up"
                    mean_error = 1
                }
                if (last_name.trim().isEmpty()) {
                    edit_profile_last_name!!.error = "Please Fill Up"
                    mean_error = 1
                }

                if (mean_error == 0) {
                    UpdateProfile().execute(
                        PublicFun.api_link + "sales_person/profile/update",
                        PublicFun.device_id,
                        PublicFun.token,
                        first_name,
                        last_name
                    )
                }
            }
        }
    }

    /**
     * Runs the update request in the background; onPostExecute decides whether the activity
     * finishes and with which result.
     */
    inner class UpdateProfile : AsyncTask<String, String, String>() {

        override fun onPreExecute() {
            super.onPreExecute()
            onOpenLoadingWindow()
        }

        /**
         * params are, in order: URL, device_id, token, first_name, last_name.
         */
        override fun doInBackground(vararg params: String): String {
            var response = ""
            try {
                val url = URL(params[0])
                val connection = url.openConnection()
                // Both timeouts are 8000 ms. A timeout is an IOException, which is caught, so the
                // task still returns the empty response.
                connection.readTimeout = 8000
                connection.connectTimeout = 8000
                connection.doOutput = true
                connection.connect()
                val data = URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(params[1], "UTF-8") + "&" +
                        URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(params[2], "UTF-8") + "&" +
                        URLEncoder.encode("first_name", "UTF-8") + "=" + URLEncoder.encode(params[3], "UTF-8") + "&" +
                        URLEncoder.encode("last_name", "UTF-8") + "=" + URLEncoder.encode(params[4], "UTF-8")
                val outputStreamWriter = OutputStreamWriter(connection.getOutputStream())
                outputStreamWriter.write(data)
                outputStreamWriter.flush()
                // Any reply text is passed on unchecked. A reply that is not valid JSON makes
                // JSONObject throw in onPostExecute; that exception is caught there, so the screen
                // stays open with the default cancel result.
                response = TranslateStream.streamToString(connection.getInputStream())
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return response
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // Dismissing before parsing closes the dialog on every path, including a parse
            // failure.
            onDismissLoadingWindow()

            try {
                val jsonObject = JSONObject(result)
                // For any error code other than 1003, the activity stays open with its fields
                // intact, so the user can correct the names and save again.
                if (jsonObject.getInt("status") == 0) {
                    PublicFun.OnFailAsyncTask(this@EditProfile, jsonObject)

                    // session expired (error code 1003)
                    if (jsonObject.getJSONObject("data").getInt("error_code") == 1003) {
                        val intent = Intent()
                        intent.putExtra("action", "1")
                        setResult(RESULT_CANCELED, intent)
                        finish()
                    }
                } else {
                    // The names are read back from the fields when the reply arrives, not taken
                    // from the values that were sent.
                    fn = edit_profile_first_name!!.text.toString()
                    ln = edit_profile_last_name!!.text.toString()

                    // MainActivity shows the "Profile Edited" toast and hands the result on to the
                    // Settings page.
                    setResult(RESULT_OK, Intent())
                    finish()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }
}
