/*
 * Runs a two-step company edit screen. On creation it reads the company passed in the launching
 * intent, presets a cancelled result and starts two background POST requests. One fills the shared
 * list of company statuses, the other the country and state lists. Only a successful address reply
 * adds the info step under tag "1"; ChangeFragment can swap steps in under any tag, and
 * onBackPressed walks from tag "2" back to "1" and then out, asking first if info fields hold
 * text. Both requests show and dismiss one shared loading dialog, and a failure reply with error
 * code 1003 closes the screen with action "1".
 */
package my.com.fendatra.sales_assistant.Companies.CompanyEdit

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.view.Window
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import java.io.IOException
import java.io.OutputStreamWriter
import java.net.MalformedURLException
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder

import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.General.TranslateStream
import my.com.fendatra.sales_assistant.Object.AddressObject
import my.com.fendatra.sales_assistant.Object.CompaniesActivityObject
import my.com.fendatra.sales_assistant.R

import org.json.JSONException
import org.json.JSONObject

/**
 * An activity, not a fragment: it owns the container that both step fragments are swapped into and
 * the companion state they read.
 */
class CompaniesEditDialogFragment : AppCompatActivity() {

    var companies_edit_df_fl: FrameLayout? = null
    /**
     * Shared by both background tasks; built once by onCreateLoadingWindow, so opening and
     * dismissing act on the same dialog.
     */
    var loadingDialog: Dialog? = null

    // Loading window
    fun onCreateLoadingWindow(context: Context) {
        // A second call keeps the existing dialog instead of building a new one.
        if (loadingDialog == null)
        {
            loadingDialog = Dialog(context)
            // Android requires window features to be requested before setContentView, so this
            // order must stay.
            loadingDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // A transparent window background leaves only the loading_window layout visible.
            loadingDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            loadingDialog!!.setContentView(R.layout.loading_window)
        }
    }

    // To display
    fun onOpenLoadingWindow() {
        // Before onCreateLoadingWindow has run this and onDismissLoadingWindow do nothing.
        if (loadingDialog != null) {
            loadingDialog!!.show()
        }
    }

    // To hide
    fun onDismissLoadingWindow() {
        if (loadingDialog != null) {
            loadingDialog!!.dismiss()
        }
    }

    /**
     * Companion fields live in the process, not the activity instance, so they outlive one edit
     * screen; onCreate reassigns the manager and both fragments for that reason.
     */
    companion object {
        var companies_edit_cfm: FragmentManager? = null
        /**
         * Set in onCreate from the "result" extra of the launching intent.
         */
        var obj: CompaniesActivityObject? = null
        var companies_edit_info_fragment = CompaniesEditInfoFragment()
        var companies_edit_address_fragment = CompaniesEditAddressFragment()
        /**
         * Its country and state lists are cleared and refilled by each GetAddresses reply.
         */
        var ao = AddressObject()
        /**
         * Filled by GetAddCompanyStatus, one map of eight string fields per status.
         */
        var companies_statuses_arraylist = ArrayList<HashMap<String, String>>()
    }

    /**
     * A process-wide object whose fields start as empty strings and keep any value written to them
     * across screens.
     */
    object UserInfo {
        var name: String = ""
        var status_id: String = ""
        var website: String = ""
        var phone: String = ""
        var fax: String = ""
        var email: String = ""
        var note: String = ""
        var country_id: String = ""
        var state_id: String = ""
        var street_1: String = ""
        var street_2: String = ""
        var city: String = ""
        var postcode: String = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.companies_edit_dialog_fragment)

        // The !! and the cast throw if the activity is started without extras or with another type
        // under "result".
        obj = intent.extras!!.getSerializable("result") as CompaniesActivityObject

        companies_edit_df_fl = findViewById(R.id.companies_edit_df_fl)

        // Kept in the companion so the static fragment references and onBackPressed use this
        // screen's manager.
        companies_edit_cfm = supportFragmentManager
        // Fresh step fragments for each screen: the companion ones would stay bound to the
        // previous edit screen (its loading window and views).
        companies_edit_info_fragment = CompaniesEditInfoFragment()
        companies_edit_address_fragment = CompaniesEditAddressFragment()
        // A logo picked in an earlier edit is not sent with this one.
        CompaniesEditInfoFragment.img_path = ""

        // Preset result: leaving before anything else sets a result reports cancelled with action
        // "0"; the 1003 failure paths overwrite it with action "1".
        val i = Intent()
        i.putExtra("action", "0")
        setResult(Activity.RESULT_CANCELED, i)

        // Must exist before the tasks start, since their onPreExecute opens it.
        onCreateLoadingWindow(this)
        // Do in background
        GetAddCompanyStatus().execute(PublicFun.api_link + "company/statuses", PublicFun.device_id, PublicFun.token)
        // Both tasks are queued on AsyncTask's default executor, which runs them one after the
        // other, so the status request goes first.
        GetAddresses().execute(PublicFun.api_link + "sales_person/address", PublicFun.device_id, PublicFun.token)
    }

    override fun onBackPressed() {
        var ft: FragmentTransaction
        // Tag "1" is gone while the address step (tag "2") is shown.
        if (companies_edit_cfm!!.findFragmentByTag("1")?.isVisible == true) {
            // The !! calls assume the info fragment's views are bound, which the visibility check
            // above ensures.
            val name = CompaniesEditInfoFragment.companies_edit_info_name!!.getText()
                .toString()
            val phone = CompaniesEditInfoFragment.companies_edit_info_phone!!.getText()
                .toString()
            val website = CompaniesEditInfoFragment.companies_edit_info_website!!.getText()
                .toString()
            val fax = CompaniesEditInfoFragment.companies_edit_info_fax!!.getText()
                .toString()
            val email = CompaniesEditInfoFragment.companies_edit_info_email!!.getText()
                .toString()
            val note = CompaniesEditInfoFragment.companies_edit_info_note!!.getText()
                .toString()

            // All six fields blank after trimming closes with no prompt; for example, a name of "
            // " with the rest empty finishes at once.
            if (name.trim().isEmpty() && phone.trim()
                    .isEmpty() && website.trim().isEmpty() && fax.trim()
                    .isEmpty() && email.trim()
                    .isEmpty() && note.trim().isEmpty()
            ) {
                finish()
            } else {
                val builder = AlertDialog.Builder(
                    this,
                    R.style.Theme_AppCompat_Light_Dialog_Alert
                )

                builder.setTitle("Notification")
                    .setMessage("Click ok to discard all your changes.")

                // On OK click
                builder.setPositiveButton("Ok") { dialog, which ->
                    dialog.dismiss()
                    // Discarding keeps the preset result with action "0".
                    finish()
                }

                // On Cancel click
                builder.setNegativeButton(
                    "Cancel"
                ) { dialog, which ->
                    dialog.dismiss()
                }

                // Now create and show the alert dialog
                builder.show()
            }
        } else if (companies_edit_cfm!!.findFragmentByTag("2")?.isVisible == true) {
            ft = companies_edit_cfm!!.beginTransaction()
            // Puts the info step back under tag "1"; nothing is on the back stack, so the next
            // back press takes the first branch.
            ft.replace(R.id.companies_edit_df_fl, companies_edit_info_fragment, "1")
            ft.commit()
        } else {
            // Neither step is shown yet (addresses still loading, or their request failed).
            super.onBackPressed()
        }
    }

    /**
     * Replaces whatever step is in the container without a back-stack entry; going back is handled
     * only by onBackPressed.
     */
    fun ChangeFragment(fragment: Fragment, tag: String) {
        companies_edit_cfm!!.beginTransaction()
            .replace(R.id.companies_edit_df_fl, fragment, tag)
            .commit()
    }

    /**
     * Expects params in the order URL, device id, token, and posts the last two as a form.
     */
    inner class GetAddresses : AsyncTask<String, String, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            onOpenLoadingWindow()
        }

        override fun doInBackground(vararg params: String): String? {
            var conn: URLConnection?

            try {
                val url = URL(params[0])
                conn = url.openConnection()
                // Read and connect each time out after 8000 ms, which lands in the IOException
                // branch.
                conn!!.readTimeout = 8000
                conn.connectTimeout = 8000
                // Enabling output makes the connection send a request body; on an HTTP connection
                // this makes the request a POST.
                conn.doOutput = true
                conn.connect()

                // Form-encoded body: each key and value is URL-encoded as UTF-8, so a device id "a
                // b" is sent as device_id=a+b.
                val data: String = URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(params[1], "UTF-8") + "&" +
                        URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(params[2], "UTF-8")

                val wr = OutputStreamWriter(conn.getOutputStream())
                wr.write(data)
                wr.flush()

                // An HTTP error status makes this throw IOException, so it too ends with an empty
                // result.
                val result = conn.getInputStream()
                return TranslateStream.streamToString(result)
            } catch (ex: MalformedURLException) {
                ex.printStackTrace()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
            // On any network failure the result is an empty string, which onPostExecute fails to
            // parse and skips.
            return ""
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            // Dismissed before parsing so the dialog closes even when the reply cannot be read.
            onDismissLoadingWindow()
            var error_code: Int

            // Cleared first so a failed or unreadable reply leaves empty lists, not the previous
            // screen's data.
            ao.country_array.clear()
            ao.states_array.clear()
            try {
                var root = JSONObject(result)
                val status = root.getInt("status")
                // A status of 0 marks failure; the reply is handed to PublicFun.OnFailAsyncTask
                // before its error code is checked.
                if (status == 0) {
                    PublicFun.OnFailAsyncTask(this@CompaniesEditDialogFragment, root)
                    root = root.getJSONObject("data")
                    error_code = root.getInt("error_code")
                    // Any other error code leaves the screen open with no step fragment added.
                    if (error_code == 1003) {
                        val i = Intent()
                        i.putExtra("action", "1")
                        setResult(Activity.RESULT_CANCELED, i)
                        finish()
                    }
                } else {
                    root = root.getJSONObject("data")
                    var countries = root.getJSONArray("countries")
                    var len: Int = countries.length()
                    // With an empty array the range 0..-1 is empty and no entry is added.
                    for (i in 0..len - 1) {
                        val country = countries.getJSONObject(i)
                        val map = HashMap<String, String>()
                        // A missing "id" or "name" throws JSONException, ending parsing with the
                        // lists partly filled and no fragment added.
                        map["id"] = country.getString("id")
                        map["name"] = country.getString("name")
                        ao.country_array.add(map)
                    }

                    var states = root.getJSONArray("states")
                    len = states.length()
                    for (i in 0..len - 1) {
                        val state = states.getJSONObject(i)
                        val map = HashMap<String, String>()
                        map["id"] = state.getString("id")
                        map["name"] = state.getString("name")
                        ao.states_array.add(map)
                    }

                    // The info fragment is added under tag "1" only after the address lists are
                    // filled, so it never sees empty country or state data when this succeeds.
                    // State loss is allowed because the reply may come after the screen was left;
                    // this screen's own manager, once gone, drops the transaction.
                    supportFragmentManager.beginTransaction()
                        .add(R.id.companies_edit_df_fl, companies_edit_info_fragment, "1")
                        .commitAllowingStateLoss()
                }
            } catch (ex: JSONException) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Sends the same form request as GetAddresses but only fills companies_statuses_arraylist; it
     * adds no fragment.
     */
    inner class GetAddCompanyStatus : AsyncTask<String, String, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            onOpenLoadingWindow()
        }

        override fun doInBackground(vararg params: String): String? {
            var conn: URLConnection?

            try {
                val url = URL(params[0])
                conn = url.openConnection()
                conn!!.readTimeout = 8000
                conn.connectTimeout = 8000
                conn.doOutput = true
                conn.connect()

                val data: String = URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(params[1], "UTF-8") + "&" +
                        URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(params[2], "UTF-8")

                val wr = OutputStreamWriter(conn.getOutputStream())
                wr.write(data)
                wr.flush()

                val result = conn.getInputStream()
                return TranslateStream.streamToString(result)
            } catch (ex: MalformedURLException) {
                ex.printStackTrace()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
            return ""
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            // Cleared before parsing, so a failed reply leaves the status list empty.
            companies_statuses_arraylist.clear()
            onDismissLoadingWindow()
            var error_code: Int

            try {
                var root = JSONObject(result)
                val status = root.getInt("status")
                if (status == 0) {
                    PublicFun.OnFailAsyncTask(this@CompaniesEditDialogFragment, root)
                    root = root.getJSONObject("data")
                    error_code = root.getInt("error_code")
                    // Same handling as the address reply: error 1003 finishes the screen with
                    // action "1", other codes leave it open.
                    if (error_code == 1003) {
                        val i = Intent()
                        i.putExtra("action", "1")
                        setResult(Activity.RESULT_CANCELED, i)
                        finish()
                    }
                } else {
                    root = root.getJSONObject("data")
                    var statuses = root.getJSONArray("company_statuses")
                    val len = statuses.length()
                    for (i in 0..len - 1) {
                        val companyStatus = statuses.getJSONObject(i)
                        val map = HashMap<String, String>()
                        map["id"] = companyStatus.getString("id")
                        map["merchant_id"] = companyStatus.getString("merchant_id")
                        map["name"] = companyStatus.getString("name")
                        map["point"] = companyStatus.getString("point")
                        map["active"] = companyStatus.getString("active")
                        map["created_at"] = companyStatus.getString("created_at")
                        map["updated_at"] = companyStatus.getString("updated_at")
                        // Each key is read with getString, so a status lacking any of these eight
                        // keys throws and stops the loop, keeping only the statuses before it.
                        map["deleted_at"] = companyStatus.getString("deleted_at")

                        companies_statuses_arraylist.add(map)
                    }
                }
            } catch (ex: JSONException) {
                ex.printStackTrace()
            }
        }
    }


}
