/*
 * Runs the customer edit screen. It reads the customer passed in the starting intent under
 * "result", then fetches companies and customer statuses from the server in two background tasks
 * that start together. Each task posts device_id and token as a form body and shows the shared
 * loading dialog while it runs. The statuses task fills customer_status_arraylist and adds the
 * company picker fragment. The companies task fills companies_arraylist behind a leading "No
 * Company" entry and refreshes the picker if it is already attached. ProceedFragment2 then swaps
 * the picker for the info fragment.
 */
package my.com.fendatra.sales_assistant.Customer.CustomerEdit

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.view.Window

import androidx.appcompat.app.AppCompatActivity

import java.io.IOException
import java.io.OutputStreamWriter
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder

import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.General.TranslateStream
import my.com.fendatra.sales_assistant.Object.CompaniesActivityObject
import my.com.fendatra.sales_assistant.Object.CustomerObject
import my.com.fendatra.sales_assistant.R

import org.json.JSONException
import org.json.JSONObject

class CustomerEdit : AppCompatActivity() {

    /**
     * One dialog per activity, shared by both tasks; each task shows it in onPreExecute and
     * dismisses it in onPostExecute.
     */
    var loadingDialog: Dialog? = null
    /**
     * Builds the dialog only on the first call, so later calls keep the existing one. onCreate
     * calls this before starting the tasks, so their onPreExecute has a dialog to show.
     */
    fun onCreateLoadingWindow(context: Context) {
        if (loadingDialog == null) {
            loadingDialog = Dialog(context)
            loadingDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // A transparent background leaves only the loading layout visible, not a dialog
            // frame.
            loadingDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            loadingDialog!!.setContentView(R.layout.loading_window)
        }
    }

    /**
     * Both this and onDismissLoadingWindow do nothing while loadingDialog is still null, that is,
     * before onCreateLoadingWindow has run.
     */
    fun onOpenLoadingWindow() {
        if (loadingDialog != null)
            loadingDialog!!.show()
    }

    fun onDismissLoadingWindow() {
        if (loadingDialog != null)
            loadingDialog!!.dismiss()
    }


    /**
     * A singleton object, so its values outlive any one CustomerEdit. onCreate resets only
     * img_path; the other fields keep whatever was last stored in them.
     */
    object CustomerEditObj {
        var company_id: String = ""
        var company_name: String = ""
        var img_path: String = ""
        var fn: String = ""
        var ln: String = ""
        var email: String = ""
        var hp: String = ""
        var dob: String = ""
        var gender: String = ""
        var status_id: String = ""
        var position: String = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.customer_edit)

        // Throws if the intent has no extras or "result" is not a CustomerObject; the picker later
        // reads obj!!.merchant_company_id, so obj must be set here.
        val extras = intent.extras!!
        obj = (extras.getSerializable("result")) as CustomerObject
        // A picture picked in an earlier edit that was not sent must not go with this one.
        CustomerEditObj.img_path = ""

        // Clearing first keeps the list at exactly three entries, ids "0", "1" and "2", even when
        // onCreate runs again on the same instance's lists.
        gender_arraylist.clear()
        gender_arraylist.add(gender_none_hashmap)
        gender_arraylist.add(gender_male_hashmap)
        gender_arraylist.add(gender_female_hashmap)

        onCreateLoadingWindow(this)
        // Default outcome: closing the screen reports RESULT_CANCELED with action "0". Only an
        // error_code of 1003 from either request replaces this with action "1".
        val re = Intent()
        re.putExtra("action", "0")
        setResult(RESULT_CANCELED, re)

        // Both requests start at once without waiting on each other, so either may finish first;
        // onPostExecute in each handles both orders.
        FunGetCompanies()
        FunGetCustomerStatus()
    }

    /**
     * Handed by reference to the picker's adapter, so the list is cleared and refilled in place
     * rather than replaced, and the adapter sees the new items once notified.
     */
    var companies_arraylist = ArrayList<CompaniesActivityObject>()

    var obj: CustomerObject? = null
    /**
     * Each entry is a map with keys "id" and "name", copied as strings from one server status.
     */
    var customer_status_arraylist = ArrayList<HashMap<String, String>>(0)
    var gender_arraylist = ArrayList<HashMap<String, String>>()
    var gender_none_hashmap: HashMap<String, String> = hashMapOf("id" to "0", "name" to "None")
    var gender_male_hashmap: HashMap<String, String> = hashMapOf("id" to "1", "name" to "Male")
    var gender_female_hashmap: HashMap<String, String> = hashMapOf("id" to "2", "name" to "Female")

    /**
     * Posts to "sales_person/companies/1" under PublicFun.api_link; params are URL, device_id and
     * token, in that order, as doInBackground reads them.
     */
    fun FunGetCompanies() {
        val task = GetCompanies()
        val obj_array = arrayOf<String>(
            PublicFun.api_link + "sales_person/companies/1", PublicFun.device_id,
            PublicFun.token
        )
        task.execute(*obj_array)
    }

    /**
     * Created once with the activity and reused, so the same picker instance is added, checked
     * with isAdded and later replaced.
     */
    var FragmentEditChooseCompanies = FragmentEditChooseCompanies()
    var FragmentCustomerEditInfo = FragmentCustomerEditInfo()

    @SuppressLint("StaticFieldLeak")
    inner class GetCompanies : AsyncTask<String, String, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            onOpenLoadingWindow()
        }

        // On a bad URL or any I/O failure the result stays empty, and JSONObject("") in
        // onPostExecute then throws and is caught there.
        override fun doInBackground(vararg params: String?): String? {
            var result: String? = ""

            try {
                val myUrl = URL(params[0])

                // With doOutput set, writing to the output stream makes an HTTP connection send a
                // POST.
                val httpCon = myUrl.openConnection()
                httpCon.readTimeout = 8000
                httpCon.connectTimeout = 8000
                httpCon.doOutput = true

                httpCon.connect()

                val os = httpCon.getOutputStream()

                // Builds "device_id=<value>&token=<value>" with each part URL-encoded, e.g. a
                // device_id of "a b" is sent as "a+b".
                val data = (URLEncoder.encode(
                    "device_id",
                    "UTF-8"
                )
                        + "=" + URLEncoder.encode(params[1], "UTF-8") + "&" + URLEncoder.encode(
                    "token", "UTF-8"
                ) + "=" + URLEncoder.encode(params[2], "UTF-8"))

                val wr = OutputStreamWriter(os)
                wr.write(data)
                wr.flush()

                // Reading the response completes the request; a server error surfaces here as an
                // IOException and leaves result empty.
                val inputStream = httpCon.inputStream
                result = TranslateStream.streamToString(inputStream)

            } catch (exception: MalformedURLException) {
                exception.printStackTrace()
            } catch (exception: IOException) {
                exception.printStackTrace()
            }

            return result
        }

        override fun onPostExecute(s: String) {
            super.onPostExecute(s)
            onDismissLoadingWindow()
            // Cleared before parsing, so on any failure below the list is left empty rather than
            // holding stale companies.
            companies_arraylist.clear()
            try {
                val json = JSONObject(s)

                val status = json.getInt("status")

                // A status of 0 marks a failed request. Every error code goes to
                // PublicFun.OnFailAsyncTask, but only 1003 also ends the screen.
                if (status == 0) {
                    PublicFun.OnFailAsyncTask(this@CustomerEdit, json)
                    val err_code = json.getJSONObject("data").getInt("error_code")
                    if (err_code == 1003) {
                        val intent = Intent()
                        intent.putExtra("action", "1")
                        setResult(RESULT_CANCELED, intent)
                        finish()
                    }
                } else {
                    val jsonArray_companies = json.getJSONObject("data").getJSONArray("companies")
                    // Always index 0, with id "0" and type "0"; server companies follow with type
                    // "1". Two companies from the server give three entries.
                    val obj0 = CompaniesActivityObject()
                    obj0.id = "0"
                    obj0.name = "No Company"
                    obj0.logo = "123"
                    obj0.type = "0"
                    companies_arraylist.add(obj0)
                    for (i in 0 until jsonArray_companies.length()) {
                        val single_object = jsonArray_companies.getJSONObject(i)

                        val obj = CompaniesActivityObject()
                        obj.id = single_object.getString("id")
                        obj.name = single_object.getString("name")
                        obj.logo = single_object.getString("logo")
                        obj.type = "1"
                        companies_arraylist.add(obj)
                    }
                    // When the statuses came first, the picker is already showing the list.
                    if (FragmentEditChooseCompanies.isAdded) FragmentEditChooseCompanies.fragment_choose_customers_rv!!.adapter!!.notifyDataSetChanged()

                }
            } catch (exception: JSONException) {
                exception.printStackTrace()
            }
        }
    }

    /**
     * Replaces whatever sits in customer_edit_fl with the info fragment and puts it on the back
     * stack, so pressing back returns to the company picker.
     */
    fun ProceedFragment2() {
        supportFragmentManager.beginTransaction().replace(R.id.customer_edit_fl, FragmentCustomerEditInfo).addToBackStack(null).commit()
    }


    fun FunGetCustomerStatus() {
        val task = GetCustomerStatus()
        val obj_array = arrayOf<String>(
            PublicFun.api_link + "customer/statuses", PublicFun.device_id,
            PublicFun.token
        )
        task.execute(*obj_array)
    }

    inner class GetCustomerStatus : AsyncTask<String, String, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            onOpenLoadingWindow()
            // Unlike the companies list, this one is cleared before the request starts rather than
            // when the result arrives.
            customer_status_arraylist.clear()
        }

        /**
         * Returns an empty string on failure, which makes JSONObject(s) in onPostExecute throw and
         * be caught there.
         */
        override fun doInBackground(vararg params: String?): String {
            var result = ""

            try {
                val myUrl = URL(params[0])

                val httpCon = myUrl.openConnection()
                httpCon.readTimeout = 8000
                httpCon.connectTimeout = 8000
                httpCon.doOutput = true

                httpCon.connect()

                val os = httpCon.getOutputStream()

                val data = (URLEncoder.encode(
                        "device_id",
                        "UTF-8"
                )
                        + "=" + URLEncoder.encode(params[1], "UTF-8") + "&" + URLEncoder.encode(
                        "token", "UTF-8"
                ) + "=" + URLEncoder.encode(params[2], "UTF-8"))

                val wr = OutputStreamWriter(os)
                wr.write(data)
                wr.flush()

                val inputStream = httpCon.inputStream
                result = TranslateStream.streamToString(inputStream)

            } catch (exception: MalformedURLException) {
                exception.printStackTrace()
            } catch (exception: IOException) {
                exception.printStackTrace()
            }

            return result
        }

        override fun onPostExecute(s: String) {
            super.onPostExecute(s)
            onDismissLoadingWindow()
            try {
                val json = JSONObject(s)

                val status = json.getInt("status")

                // Same failure handling as GetCompanies: an error_code of 1003 finishes with
                // action "1", and any other error leaves the screen open without a picker.
                if (status == 0) {
                    PublicFun.OnFailAsyncTask(this@CustomerEdit, json)
                    val err_code = json.getJSONObject("data").getInt("error_code")
                    if (err_code == 1003) {
                        val intent = Intent()
                        intent.putExtra("action", "1")
                        setResult(RESULT_CANCELED, intent)
                        finish()
                    }
                } else {
                    val jsonArray_customer_statuses = json.getJSONObject("data").getJSONArray("customer_statuses")

                    for (i in 0 until jsonArray_customer_statuses.length()) {
                        val single_object = jsonArray_customer_statuses.getJSONObject(i)

                        val map = HashMap<String, String>()
                        map["id"] = single_object.getString("id")
                        map["name"] = single_object.getString("name")

                        customer_status_arraylist.add(map)
                    }
                    // The picker is added only after statuses load, so a status failure leaves the
                    // container empty; if the companies come later, GetCompanies refreshes it.
                    supportFragmentManager.beginTransaction().add(R.id.customer_edit_fl, FragmentEditChooseCompanies).commit()
                }
            } catch (exception: JSONException) {
                exception.printStackTrace()
            }
        }

    }
}
