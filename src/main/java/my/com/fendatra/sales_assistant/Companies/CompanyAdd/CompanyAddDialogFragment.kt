/*
 * Runs the add-company screen as an activity that loads two lists from the server before it shows
 * a form page. onCreate replaces the two shared page fragments, sets a default cancel result and
 * starts two background POST requests. One request fills the company status list and the other
 * fills the country and state lists held in the AddressObject. Only a successful address reply
 * adds the info page, and the getters hand out both lists by reference. Back handling depends on
 * which tagged page is visible: it asks before discarding typed info, and on the address page it
 * steps back and redraws the chosen image.
 */
package my.com.fendatra.sales_assistant.Companies.CompanyAdd

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.view.Window
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.squareup.picasso.Picasso
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.General.TranslateStream
import my.com.fendatra.sales_assistant.Object.AddressObject
import my.com.fendatra.sales_assistant.R
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder

class CompanyAddDialogFragment : AppCompatActivity() {
    /**
     * Kept in the companion, so the page instances are shared by every instance of this activity
     * rather than owned by one.
     */
    companion object {
        var company_add_info_fragment = CompanyAddInfoFragment()
        var company_add_address_fragment = CompanyAddAddressFragment()
    }

    /**
     * Created once and shared by both requests. Show and dismiss are not counted, so whichever
     * reply arrives first hides the dialog.
     */
    var loadingDialog: Dialog? = null
    /**
     * Filled by GetAddCompanyStatus. Each entry maps eight status keys to the reply's values as
     * strings.
     */
    var companies_statuses_arraylist: ArrayList<HashMap<String, String>> = ArrayList()
    /**
     * Its country_array and states_array are filled by GetAddresses.
     */
    var ao: AddressObject = AddressObject()

    fun onCreateLoadingWindow(context: Context) {
        // The null check keeps the first dialog on a repeat call. Dropping the title and clearing
        // the window background leave only the loading_window layout visible.
        if (loadingDialog == null) {
            loadingDialog = Dialog(context)
            loadingDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            loadingDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            loadingDialog!!.setContentView(R.layout.loading_window)
        }
    }

    fun onOpenLoadingWindow() {
        loadingDialog?.show()
    }

    fun onDismissLoadingWindow() {
        loadingDialog?.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.company_add_dialog_fragment)

        // New instances on each create, so values typed into an earlier opening of this screen are
        // not carried over.
        company_add_info_fragment = CompanyAddInfoFragment()
        company_add_address_fragment = CompanyAddAddressFragment()

        // Default result is cancel with action "0", so leaving by back or discard reports no
        // change; error 1003 below overwrites this with action "1".
        var intent = Intent()
        intent.putExtra("action", "0")
        setResult(Activity.RESULT_CANCELED, intent)

        // The dialog must exist before execute, because each task's onPreExecute shows it at once
        // on the calling thread.
        onCreateLoadingWindow(this@CompanyAddDialogFragment)
        // By default AsyncTask.execute runs tasks one at a time on a shared background thread, so
        // the status request completes before the address request is sent.
        GetAddCompanyStatus().execute(
            PublicFun.api_link + "company/statuses",
            PublicFun.device_id,
            PublicFun.token
        )
        GetAddresses().execute(
            PublicFun.api_link + "sales_person/address",
            PublicFun.device_id,
            PublicFun.token
        )
    }

    override fun onBackPressed() {
        // Tag "1" is the info page and tag "2" the address page. Until the info page is added
        // (addresses still loading, or their request failed), back just leaves the screen.
        val info_dialog_fragment =
            supportFragmentManager.findFragmentByTag("1") ?: return super.onBackPressed()
        if (info_dialog_fragment.isVisible) {
            var name = company_add_info_fragment.GetName()
            var phone = company_add_info_fragment.GetPhone()
            var website = company_add_info_fragment.GetWebsite()
            var fax = company_add_info_fragment.GetFax()
            var email = company_add_info_fragment.GetEmail()
            var note = company_add_info_fragment.GetNote()

            // Each field is trimmed, so a form holding only spaces counts as empty and closes
            // without a prompt.
            if (name.trim().isEmpty() && phone.trim().isEmpty() && website.trim().isEmpty() && fax.trim().isEmpty() && email.trim().isEmpty() && note.trim().isEmpty()) {
                finish()
            } else {
                val builder = AlertDialog.Builder(
                    this@CompanyAddDialogFragment,
                    R.style.Theme_AppCompat_Light_Dialog_Alert
                )
                builder.setTitle("Notification")
                    .setMessage("Click ok to discard all your changes.")
                // Ok closes the screen and drops the input, while Cancel only closes the prompt
                // and keeps the form.
                builder.setPositiveButton("Ok") { dialog, which ->
                    dialog.dismiss()
                    finish()
                }
                builder.setNegativeButton("Cancel") { dialog, which ->
                    dialog.dismiss()
                }
                builder.show()
            }
        } else {
            // Reached when the info page exists but is not visible, which is when the address page
            // is on screen.
            val address_dialog_fragment =
                supportFragmentManager.findFragmentByTag("2")!!
            if (address_dialog_fragment.isVisible) {
                // The default back handling pops the fragment back stack if it has an entry;
                // otherwise it finishes the activity.
                super.onBackPressed()
                // After stepping back, the picked image is loaded again from its file path into
                // the info page's image view. Nothing is loaded while img_path is an empty string.
                if(company_add_info_fragment.img_path!= ""){
                    Picasso.get().load("file:///" + company_add_info_fragment.img_path).into(company_add_info_fragment.company_add_info_image)
                }
            }
        }
    }

    /**
     * Returns the same list that GetAddCompanyStatus fills, so callers see entries added later,
     * and any change they make alters this list.
     */
    fun GetCompaniesStatusesArraylist(): ArrayList<HashMap<String, String>> {
        return companies_statuses_arraylist
    }

    /**
     * Returns the shared AddressObject itself, not a copy.
     */
    fun GetAddressObject(): AddressObject {
        return ao
    }

    /**
     * Posts device_id and token to the statuses URL, then rebuilds companies_statuses_arraylist
     * from the reply.
     */
    inner class GetAddCompanyStatus : AsyncTask<String, String, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            onOpenLoadingWindow()
        }

        /**
         * params holds the URL, the device id and the token, in that order.
         */
        override fun doInBackground(vararg params: String): String {
            var resultJson = ""
            try {
                val url = URL(params[0])
                val connection = url.openConnection()
                // Both timeouts are in milliseconds, so a stalled connect or read gives up after 8
                // seconds with an IOException.
                connection.readTimeout = 8000
                connection.connectTimeout = 8000
                // With doOutput set, an HTTP connection sends the written body as a POST.
                connection.doOutput = true
                connection.connect()

                // Form-encodes both values. For example, device_id "ab c" and token "x&y" become
                // "device_id=ab+c&token=x%26y".
                val postData =
                    URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(
                        params[1],
                        "UTF-8"
                    ) + "&" +
                            URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(
                        params[2],
                        "UTF-8"
                    )
                var wr = OutputStreamWriter(connection.getOutputStream())
                wr.write(postData)
                wr.flush()

                val stream: InputStream = connection.getInputStream()
                resultJson = TranslateStream.streamToString(stream)

            } catch (exception: MalformedURLException) {
                exception.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // On any network error this returns "", which onPostExecute fails to parse and skips.
            return resultJson
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // The list is cleared first, so a repeated reply replaces entries instead of appending
            // duplicates.
            companies_statuses_arraylist.clear()
            onDismissLoadingWindow()
            try {
                val response = JSONObject(result)
                var status = response.getInt("status")
                // A status of 0 is a refusal. Its data object carries an error_code.
                if (status == 0) {
                    PublicFun.OnFailAsyncTask(this@CompanyAddDialogFragment, response)
                    var error_code = response.getJSONObject("data").getInt("error_code")
                    // Only code 1003 closes the screen, with action "1". Any other code leaves the
                    // form open with an empty status list.
                    if (error_code == 1003) {
                        val intent = Intent()
                        intent.putExtra("action", "1")
                        setResult(Activity.RESULT_CANCELED, intent)
                        finish()
                    }
                } else {
                    val datas = response.getJSONObject("data")
                    val statuses_arr = datas.getJSONArray("company_statuses")
                    // getString throws JSONException when a key is missing. The loop then stops,
                    // and entries already added stay in the list.
                    for (i in 0 until statuses_arr.length()) {
                        var status_obj = statuses_arr.getJSONObject(i)
                        var status_hashmap = HashMap<String, String>()
                        status_hashmap.put("id", status_obj.getString("id"))
                        status_hashmap.put("merchant_id", status_obj.getString("merchant_id"))
                        status_hashmap.put("name", status_obj.getString("name"))
                        status_hashmap.put("point", status_obj.getString("point"))
                        status_hashmap.put("active", status_obj.getString("active"))
                        status_hashmap.put("created_at", status_obj.getString("created_at"))
                        status_hashmap.put("updated_at", status_obj.getString("updated_at"))
                        status_hashmap.put("deleted_at", status_obj.getString("deleted_at"))
                        companies_statuses_arraylist.add(status_hashmap)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Posts the same device_id and token form to the address URL, then fills the AddressObject and
     * adds the info page.
     */
    inner class GetAddresses : AsyncTask<String, String, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            onOpenLoadingWindow()
        }

        override fun doInBackground(vararg params: String): String {
            var resultJson = ""
            try {
                val url = URL(params[0])
                val connection = url.openConnection()
                connection.readTimeout = 8000
                connection.connectTimeout = 8000
                connection.doOutput = true
                connection.connect()

                val postData =
                    URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(
                        params[1],
                        "UTF-8"
                    ) + "&" +
                            URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(
                        params[2],
                        "UTF-8"
                    )
                var wr = OutputStreamWriter(connection.getOutputStream())
                wr.write(postData)
                wr.flush()

                val stream: InputStream = connection.getInputStream()
                resultJson = TranslateStream.streamToString(stream)

            } catch (exception: MalformedURLException) {
                exception.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return resultJson
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // Both arrays are cleared before parsing, so a later reply does not stack onto earlier
            // data.
            ao.country_array.clear()
            ao.states_array.clear()
            onDismissLoadingWindow()
            try {
                val response = JSONObject(result)
                var status = response.getInt("status")
                // Unlike the status request, any refusal here closes the screen, since the form
                // cannot be shown without address data; a reply that cannot be read leaves it
                // empty until back is pressed.
                if (status == 0) {
                    PublicFun.OnFailAsyncTask(this@CompanyAddDialogFragment, response)
                    val intent = Intent()
                    // Code 1003 gives action "1", and any other code gives "0". For example,
                    // error_code 1003 returns action "1" with RESULT_CANCELED.
                    intent.putExtra("action", if (response.getJSONObject("data").getInt("error_code") == 1003) "1" else "0")
                    setResult(Activity.RESULT_CANCELED, intent)
                    finish()
                } else {
                    val data_obj = response.getJSONObject("data")

                    // Countries are parsed before states. A bad country entry throws before the
                    // states loop, which leaves states empty and the info page not added.
                    val country_arr = data_obj.getJSONArray("countries")
                    for (i in 0 until country_arr.length()) {
                        var country_obj = country_arr.getJSONObject(i)
                        var country_hashmap = HashMap<String, String>()
                        country_hashmap.put("id", country_obj.getString("id"))
                        country_hashmap.put("name", country_obj.getString("name"))
                        ao.country_array.add(country_hashmap)
                    }
                    val state_arr = data_obj.getJSONArray("states")
                    for (i in 0 until state_arr.length()) {
                        var state_obj = state_arr.getJSONObject(i)
                        var state_hashmap = HashMap<String, String>()
                        state_hashmap.put("id", state_obj.getString("id"))
                        state_hashmap.put("name", state_obj.getString("name"))
                        ao.states_array.add(state_hashmap)
                    }

                    // The info fragment is added only here, after addresses load successfully, so
                    // tag "1" exists only from this point. State loss is allowed because the reply
                    // may come after the screen was left; a gone screen drops the transaction.
                    supportFragmentManager.beginTransaction()
                        .add(R.id.company_add_df_fl, company_add_info_fragment, "1")
                        .commitAllowingStateLoss()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }
}
