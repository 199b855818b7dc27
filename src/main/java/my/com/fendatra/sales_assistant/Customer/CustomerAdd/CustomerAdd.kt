/*
 * Runs the first step of adding a customer. On creation it refills the shared gender list, makes
 * fresh fragments and starts two background POST requests, one for companies and one for customer
 * statuses, each sending device_id and token as form data. Both requests share one loading dialog,
 * which is opened before each request and dismissed when each one finishes. Their replies fill
 * lists in CustomerAddObj, which the fragments read. The company grid is added only once the
 * statuses arrive, and ProceedFragment2 later swaps in the info fragment on the back stack. Each
 * exit shown sets RESULT_CANCELED with an action extra of "0" or "1".
 */
package my.com.fendatra.sales_assistant.Customer.CustomerAdd

import android.app.Activity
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
import java.net.URLConnection
import java.net.URLEncoder
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.General.TranslateStream
import my.com.fendatra.sales_assistant.Object.CompaniesActivityObject
import my.com.fendatra.sales_assistant.R
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CustomerAdd : AppCompatActivity() {

    /**
     * Held statically so the request callbacks and ProceedFragment2 reach the same fragment
     * instances; onCreate replaces both each time the screen is created.
     */
    companion object{
        var FragmentChooseCompanies : FragmentAddChooseCompanies = FragmentAddChooseCompanies()
        var FragmentCustomerAddInfo : FragmentCustomerAddInfo = FragmentCustomerAddInfo()
    }

    var loadingDialog: Dialog? = null
    /**
     * Builds the dialog at most once per activity; no title and a transparent background leave
     * only the loading_window layout visible. The open and dismiss helpers do nothing while it is
     * still null.
     */
    fun onCreateLoadingWindow(context: Context){
        if(loadingDialog==null) {
            loadingDialog = Dialog(context).apply {
                requestWindowFeature(Window.FEATURE_NO_TITLE)
                window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setContentView(R.layout.loading_window)
            }
        }
    }
    fun onOpenLoadingWindow(){
        loadingDialog?.show()
    }

    fun onDismissLoadingWindow(){
        loadingDialog?.dismiss()
    }

    /**
     * Option maps in id/name form, with ids "0" to "2", which onCreate copies into
     * gender_arraylist in this order.
     */
    var gender_none_hashmap = hashMapOf(
        Pair("id","0"),
        Pair("name","None")
    )
    var gender_male_hashmap = hashMapOf(
        Pair("id","1"),
        Pair("name","Male")
    )
    var gender_female_hashmap = hashMapOf(
        Pair("id","2"),
        Pair("name","Female")
    )
    /**
     * A singleton that outlives the activity, so its lists are cleared before each refill and the
     * fragments read the same objects the requests fill.
     */
    object CustomerAddObj {
        var gender_arraylist = arrayListOf<HashMap<String,String>>()
        var companies_arraylist = arrayListOf<CompaniesActivityObject>()
        var customer_status_arraylist = arrayListOf<HashMap<String, String>>()

        var company_id = ""
        var company_name = ""
        var img_path = ""
        var fn = ""
        var ln = ""
        var email = ""
        var hp = ""
        var dob = ""
        var gender = ""
        var status_id = ""
        var position = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.customer_add)

        // Cleared first because the list lives in the singleton; without this, each recreation of
        // the screen would append three more entries.
        CustomerAddObj.gender_arraylist.clear()
        CustomerAddObj.gender_arraylist.add(gender_none_hashmap)
        CustomerAddObj.gender_arraylist.add(gender_male_hashmap)
        CustomerAddObj.gender_arraylist.add(gender_female_hashmap)

        // New instances for each creation, so a fragment tied to an earlier, destroyed activity is
        // not reused.
        FragmentChooseCompanies = FragmentAddChooseCompanies()
        FragmentCustomerAddInfo = FragmentCustomerAddInfo()

        onCreateLoadingWindow(this)

        // execute() queues both tasks on AsyncTask's default serial executor, so companies are
        // fetched before statuses, but both onPreExecute calls run at once; the companies reply
        // therefore dismisses the shared dialog while the status request may still be running.
        FunGetCompanies()
        FunGetCustomerStatus()
    }



    fun FunGetCompanies(){
        GetCompanies().execute(PublicFun.api_link+"sales_person/companies/"+"1" , PublicFun.device_id, PublicFun.token)
    }

    fun FunGetCustomerStatus(){
        GetCustomerStatus().execute(PublicFun.api_link+ "customer/statuses", PublicFun.device_id, PublicFun.token)
    }

    /**
     * The companies grid is added without addToBackStack, so at that step the stack is empty and
     * back closes the screen with action "0"; from the info fragment, back pops to the grid.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount == 0){
            var intent = Intent()
            intent.putExtra("action","0")
            setResult(Activity.RESULT_CANCELED,intent)
            finish()
        }else{
            supportFragmentManager.popBackStack()
        }
    }

    fun ProceedFragment2() {

        // replace takes the grid out of customer_add_fl, and addToBackStack lets onBackPressed
        // bring it back.
        supportFragmentManager.beginTransaction().replace(R.id.customer_add_fl, FragmentCustomerAddInfo).addToBackStack(null)
            .commit()
    }


    inner class GetCompanies : AsyncTask<String, String, String>()
    {
        override fun onPreExecute() {
            super.onPreExecute()

            onOpenLoadingWindow()
        }

        /**
         * params holds the URL, device id and token in that order. setDoOutput(true) makes an HTTP
         * URLConnection send a POST. A malformed URL or any I/O failure, including an 8000 ms
         * connect or read timeout, leaves the response as the empty string.
         */
        override fun doInBackground(vararg params: String?): String {

            var response = ""
            try {
                val url = URL(params[0])
                val connection: URLConnection = url.openConnection()
                connection.setReadTimeout(8000)
                connection.setConnectTimeout(8000)
                connection.setDoOutput(true)
                connection.connect()

                // For device id "a b" and token "t+1", this gives device_id=a+b&token=t%2B1.
                var data = URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(params[1], "UTF-8") + "&" +
                        URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(params[2], "UTF-8")

                val wr =   OutputStreamWriter(connection.getOutputStream());
                wr.write(data);
                wr.flush();
                val respond = connection.getInputStream()
                response = TranslateStream.streamToString(respond!!)

            } catch (mue: MalformedURLException) {
                mue.printStackTrace()
            } catch (ioe: IOException) {
                ioe.printStackTrace()
            }
            return response
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // Cleared before parsing, so a failed or refused reply leaves the list empty rather
            // than holding earlier companies.
            CustomerAddObj.companies_arraylist.clear()
            // When the statuses came first, the grid is already showing the list, so it is told
            // of the clear too.
            if (FragmentChooseCompanies.isAdded) FragmentChooseCompanies.fragment_choose_customers_rv!!.adapter!!.notifyDataSetChanged()
            onDismissLoadingWindow()

            // An empty result, which doInBackground returns after any network error, makes
            // JSONObject throw here; it is caught and the list stays empty.
            try {
                var jsonObject = JSONObject(result)
                var status = jsonObject.getInt("status")
                // A status of 0 marks a refusal, and the reply is passed to
                // PublicFun.OnFailAsyncTask. Only error_code 1003 also closes the screen with
                // action "1"; other codes leave it open with an empty list.
                if (status == 0){
                    PublicFun.OnFailAsyncTask(this@CustomerAdd,jsonObject)
                    var data = jsonObject.getJSONObject("data")
                    var error_code = data.getInt("error_code")

                    if(error_code == 1003){
                        var intent = Intent()
                        intent.putExtra("action","1")
                        setResult(Activity.RESULT_CANCELED,intent)
                        finish()
                    }
                }else{
                    var data = jsonObject.getJSONObject("data")
                    var jsonArray: JSONArray = data.getJSONArray("companies")
                    // Placeholder entry shown first so a customer can be added without a company
                    var no_company_obj = CompaniesActivityObject().apply {
                        id="0"
                        name="No Company"
                        logo="123"
                        type = "0"
                    }
                    CustomerAddObj.companies_arraylist.add(no_company_obj)
                    // Server companies follow the placeholder with type "1". With two companies
                    // returned, the list has three entries and the placeholder stays at index 0.
                    for (i in 0..jsonArray.length()-1){

                        var json = jsonArray.getJSONObject(i)
                        var obj = CompaniesActivityObject().apply {
                            id=json.getString("id")
                            name=json.getString("name")
                            logo=json.getString("logo")
                            type="1"

                        }
                        CustomerAddObj.companies_arraylist.add(obj)
                    }
                    // When the statuses came first, the grid is already showing the list.
                    if (FragmentChooseCompanies.isAdded) FragmentChooseCompanies.fragment_choose_customers_rv!!.adapter!!.notifyDataSetChanged()

                }
            } catch (ex: JSONException) {
                ex.printStackTrace()
            }
        }
    }

    inner class GetCustomerStatus : AsyncTask<String, String, String>()
    {
        override fun onPreExecute() {
            super.onPreExecute()

            onOpenLoadingWindow()
        }

        override fun doInBackground(vararg params: String?): String {

            var response = ""
            try {
                val url = URL(params[0])
                val connection: URLConnection = url.openConnection()
                connection.setReadTimeout(8000)
                connection.setConnectTimeout(8000)
                connection.setDoOutput(true)
                connection.connect()

                var data = URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(params[1], "UTF-8") + "&" +
                        URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(params[2], "UTF-8")

                val wr =   OutputStreamWriter(connection.getOutputStream());
                wr.write(data);
                wr.flush();
                val respond = connection.getInputStream()
                response = TranslateStream.streamToString(respond!!)

            } catch (mue: MalformedURLException) {
                mue.printStackTrace()
            } catch (ioe: IOException) {
                ioe.printStackTrace()
            }
            return response
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // Cleared first for the same reason as the companies list. A reply that is not JSON or
            // lacks a field is caught below.
            CustomerAddObj.customer_status_arraylist.clear()
            onDismissLoadingWindow()

            try {
                var jsonObject = JSONObject(result)
                var status = jsonObject.getInt("status")
                // A refusal of the status request closes the screen, with action "1" only for
                // error code 1003 as in the companies request.
                if (status == 0){
                    PublicFun.OnFailAsyncTask(this@CustomerAdd,jsonObject)
                    var intent = Intent()
                    intent.putExtra("action",if (jsonObject.getJSONObject("data").getInt("error_code") == 1003) "1" else "0")
                    setResult(Activity.RESULT_CANCELED,intent)
                    finish()
                }else{
                    var data = jsonObject.getJSONObject("data")
                    var jsonArray: JSONArray = data.getJSONArray("customer_statuses")


                    // Each status keeps only its id and name as strings. An empty array still
                    // leads to the grid fragment being added, with no statuses.
                    for (i in 0..jsonArray.length()-1){

                        var json = jsonArray.getJSONObject(i)
                        var obj = hashMapOf<String, String>(
                            Pair("id",json.getString("id")),
                            Pair("name",json.getString("name"))
                        )
                        CustomerAddObj.customer_status_arraylist.add(obj)
                    }
                    // The first fragment is added only after statuses load; if companies arrive
                    // later, GetCompanies refreshes its grid. State loss is allowed because back
                    // may have left the screen before this reply came.
                    supportFragmentManager.beginTransaction().add(R.id.customer_add_fl, FragmentChooseCompanies).commitAllowingStateLoss()
                }
            } catch (ex: JSONException) {
                // An empty result after a network error adds no fragment; back leaves the screen.
                ex.printStackTrace()
            }
        }
    }
}
