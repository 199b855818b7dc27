/*
 * Shows the customers returned by the server's "customers/without_company" endpoint so that one
 * can be picked for the company whose id arrives in the launching intent. onCreate reads that id,
 * sets up the action bar and the RecyclerView, builds the loading dialog and then starts
 * GetCustomer through FunGetCustomer. The background step posts the device id and token and
 * returns the raw response. onPostExecute parses the response into row maps, hands them to a new
 * adapter and registers this activity as the adapter's click callback. When that callback fires,
 * OnClick asks the company view's customers fragment to reload its list.
 */
package my.com.fendatra.sales_assistant.Companies.CompanyView

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import kotlinx.android.synthetic.main.companies_view_customers_choose_customers.*
import my.com.fendatra.sales_assistant.Companies.CompanyView.Adapter.CompaniesViewCustomersChooseCustomersAdapter
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.General.TranslateStream
import my.com.fendatra.sales_assistant.R
import org.json.JSONException
import org.json.JSONObject

class CompaniesViewCustomersChooseCustomers : AppCompatActivity(), View.OnClickListener,
    CompaniesViewCustomersChooseCustomersAdapter.OnClickEvent {
    /**
     * Filled from the intent in onCreate and passed to the adapter with the rows.
     */
    var company_id = ""
    var adapter: CompaniesViewCustomersChooseCustomersAdapter? = null

    /**
     * Built once in onCreate and then shown and hidden by the task callbacks and by onDestroy.
     */
    var loadingDialog: Dialog? = null

    // The running load, cancelled in onDestroy so it does not finish on a destroyed screen.
    var customer_task: AsyncTask<String, String, String>? = null

    /**
     * Later calls keep the existing dialog. The title is removed and the window background made
     * transparent so that only the loading_window layout is visible.
     */
    fun onCreateLoadingWindow(context: Context) {
        if (loadingDialog == null) {
            loadingDialog = Dialog(context)
            loadingDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            loadingDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            loadingDialog!!.setContentView(R.layout.loading_window)
        }
    }

    /**
     * Does nothing if the dialog has not been built yet.
     */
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
        setContentView(R.layout.companies_view_customers_choose_customers)

        // Both the extras and the "company_id" value are asserted non-null, so launching without
        // them throws a NullPointerException.
        company_id = intent.extras!!.getString("company_id")!!

        action_bar_title.setText("Choose Customer")

        action_bar_back.typeface = PublicFun.tf
        action_bar_back.setOnClickListener(this)
        action_bar_menu1.visibility = View.GONE

        choose_customers_rv.setHasFixedSize(true)
        choose_customers_rv.layoutManager = LinearLayoutManager(this)

        // The dialog must be built before FunGetCustomer, because onPreExecute only shows a dialog
        // that already exists.
        onCreateLoadingWindow(this)
        FunGetCustomer()
    }

    override fun onDestroy() {
        // cancel(true) also asks for the worker thread to be interrupted. The dialog is dismissed
        // here so that its window does not outlive the activity.
        customer_task?.cancel(true)
        onDismissLoadingWindow()
        super.onDestroy()
    }


    override fun onClick(v: View?) {
        // Only the back button is handled; clicks on any other id have no effect.
        when (v!!.id) {
            R.id.action_bar_back -> {
                finish()
            }
        }
    }

    /**
     * Reloads the customer list of the company view that started this screen.
     */
    override fun OnClick() {
        // The fragment is reached through the static mContext, cast to CompaniesViewActivity, so a
        // context of any other type throws a ClassCastException.
        val companiesViewCustomersFragment = (CompaniesViewCustomersFragment.mContext as CompaniesViewActivity).companies_view_customers_fragment as CompaniesViewCustomersFragment
        companiesViewCustomersFragment.FunGetCustomerByCompany()
    }

    /**
     * params[0] is the URL, params[1] the device id and params[2] the token. The result is the
     * response body, or "" on failure.
     */
    inner class GetCustomer: AsyncTask<String, String, String>()
    {
        override fun onPreExecute() {
            super.onPreExecute()
            onOpenLoadingWindow()
        }

        override fun doInBackground(vararg params: String?): String {
            try {
                var url = URL(params[0])
                var conn = url.openConnection()

                // Both timeouts are 8000 ms. setDoOutput(true) makes the connection send a body,
                // which for HTTP means a POST.
                conn.setReadTimeout(8000);
                conn.setConnectTimeout(8000);
                conn.setDoOutput(true)
                conn.connect()

                // Builds a form-encoded body. For example, device_id "abc" and token "x+y" give
                // device_id=abc&token=x%2By.
                var post_data: String = URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(params[1], "UTF-8")+"&"+
                        URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(params[2], "UTF-8")

                var outputStreamWriter = OutputStreamWriter(conn.outputStream)

                outputStreamWriter.write(post_data)
                outputStreamWriter.flush()

                var inputStream = conn.inputStream
                return TranslateStream.streamToString(inputStream)
            }
            catch (e: MalformedURLException)
            {
                e.printStackTrace()
            }
            catch (e: IOException)
            {
                e.printStackTrace()
            }
            // Reached only after a malformed URL or an I/O failure, which has already been logged.
            return ""
        }

        /**
         * An empty result from a failed request is not valid JSON; the JSONException is only
         * logged.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            onDismissLoadingWindow()

            try {
                var customer_data = JSONObject(result)
                var customer_data_status = customer_data.getInt("status")
                var list_arrayList: ArrayList<HashMap<String, String>> = ArrayList()
                // A status of 0 passes the whole response to PublicFun.OnFailAsyncTask, and no
                // list is shown.
                if (customer_data_status == 0)
                {
                    PublicFun.OnFailAsyncTask(this@CompaniesViewCustomersChooseCustomers, customer_data)
                }
                else
                {
                    // Each element must have all five keys. If one is missing, getString throws,
                    // and the catch below drops the whole list.
                    var company_customer_array_obj = customer_data.getJSONArray("data")
                    for (i in 0 until company_customer_array_obj.length())
                    {
                        var obj = company_customer_array_obj.getJSONObject(i)
                        var item_map: HashMap<String, String> = HashMap()
                        item_map.put("id", obj.getString("id"))
                        item_map.put("merchant_company_id", obj.getString("merchant_company_id"))
                        item_map.put("profile", obj.getString("profile"))
                        item_map.put("name", obj.getString("name"))
                        item_map.put("status", obj.getString("status"))
                        // Every customer row gets the same fixed type and add_type values.
                        item_map.put("type", "1")
                        item_map.put("add_type", "0")
                        list_arrayList.add(item_map)
                    }

                    // An empty data array yields a single map holding only type "0". So "data": []
                    // gives a one-row list rather than an empty one.
                    if (company_customer_array_obj.length() == 0)
                    {
                        var item_map: HashMap<String, String> = HashMap()
                        item_map.put("type", "0")
                        list_arrayList.add(item_map)
                    }

                    if (adapter == null)
                    {
                        // The new adapter gets the rows, the company id and the RecyclerView. It
                        // is then attached to the list and given this activity as its click
                        // callback.
                        val adapter = CompaniesViewCustomersChooseCustomersAdapter(
                            this@CompaniesViewCustomersChooseCustomers,
                            list_arrayList,
                            company_id,
                            choose_customers_rv
                        )
                        choose_customers_rv.adapter = adapter
                        bringAdapter(adapter)
                    }
                    else
                    {
                        adapter!!.notifyDataSetChanged()
                    }
                }
            }
            catch (e: JSONException)
            {
                e.printStackTrace()
            }
        }
    }

    fun FunGetCustomer()
    {
        // The task is stored so that onDestroy can cancel it. The URL is PublicFun.api_link with
        // the endpoint path appended.
        customer_task = GetCustomer().execute(
            PublicFun.api_link+"customers/without_company",
            PublicFun.device_id,
            PublicFun.token
        )
    }


    /**
     * Registers this activity as the adapter's OnClickEvent, so adapter clicks reach OnClick.
     */
    fun bringAdapter(adapter: CompaniesViewCustomersChooseCustomersAdapter)
    {
        adapter.onGetClickEvent(this)
    }
}
