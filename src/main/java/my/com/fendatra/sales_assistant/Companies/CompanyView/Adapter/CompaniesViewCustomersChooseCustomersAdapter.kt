/*
 * Shows a list of customers, each with an icon that adds that customer to, or removes them from,
 * one company through the server. Rows whose "type" is "0" use an empty-result layout; any other
 * type shows the customer's image, name and a plus or check icon chosen by "add_type". A click on
 * the icon starts one of two AsyncTasks. Each shows the shared loading dialog, posts the customer
 * id, and on success flips "add_type" in the row map, refreshes the list and calls the
 * OnClickEvent listener. That listener must be set through onGetClickEvent before any request
 * succeeds.
 */
package my.com.fendatra.sales_assistant.Companies.CompanyView.Adapter

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import com.squareup.picasso.Picasso

import java.io.IOException
import java.io.OutputStreamWriter
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.util.ArrayList
import java.util.HashMap

import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.General.TranslateStream
import my.com.fendatra.sales_assistant.R

import org.json.JSONException
import org.json.JSONObject

/**
 * Each map in customer_arraylist needs an integer "type"; customer rows also read "profile",
 * "name", "add_type" and "id".
 */
class CompaniesViewCustomersChooseCustomersAdapter(var context: Context, var customer_arraylist: ArrayList<HashMap<String, String>>, var company_id: String, var choose_customers_rv: RecyclerView): RecyclerView.Adapter<ViewHolder>(), View.OnClickListener {

    /**
     * Built once and shared by both tasks, so only one loading window exists per adapter.
     */
    var loadingDialog: Dialog? = null
    var oce: OnClickEvent?= null
    var view: View?= null
    /**
     * Holds the row index, as text, of the most recent icon click; both tasks read it when they
     * finish rather than keeping their own copy.
     */
    var position: String= ""

    /**
     * The null check means repeated calls reuse the first dialog; the title bar and background are
     * removed so only the loading layout shows.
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
        loadingDialog?.show()
    }

    fun onDismissLoadingWindow() {
        loadingDialog?.dismiss()
    }

    fun onGetClickEvent(oce: OnClickEvent) {
        this.oce = oce
    }

    /**
     * This runs for every new holder, but onCreateLoadingWindow builds the dialog only the first
     * time.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        onCreateLoadingWindow(context)
        val holder: RecyclerView.ViewHolder
        if(viewType == 0) {
            view = LayoutInflater.from(context).inflate(R.layout.result_empty, parent, false)
            holder = GetLayout2(view!!)
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.companies_view_customers_choose_customers_row, parent, false)
            holder = GetLayout(view!!)
        }
        return holder
    }

    override fun getItemCount(): Int {
        return customer_arraylist.size
    }

    /**
     * The "type" string is parsed for each position, for example "0" gives the empty layout and
     * "1" the customer row; a missing key fails on the !! and non-numeric text throws
     * NumberFormatException.
     */
    override fun getItemViewType(position: Int): Int {
        return customer_arraylist[position]["type"]!!.toInt()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        if(holder is GetLayout) {
            var map = customer_arraylist[position]
            Picasso.get()
                .load(map["profile"])
                .into(holder.view_customers_choose_customers_row_image)
            holder.view_customers_choose_customers_row_name.text = map["name"]
            // The row index is kept in the icon's tag for the click handler
            holder.view_customers_choose_customers_row_drawable.tag = position
            // "0" means the customer is not yet in the company, so a plus is shown; any other
            // value, including a missing key, shows a check.
            when (map["add_type"]) {
                "0" -> holder.view_customers_choose_customers_row_drawable.text = context.resources.getString(R.string.icon_plus)
                else -> holder.view_customers_choose_customers_row_drawable.text = context.resources.getString(R.string.icon_check)
            }
            // The adapter itself handles every icon click, reading the tag set above to find the
            // row.
            holder.view_customers_choose_customers_row_drawable.setOnClickListener(this)
            holder.view_customers_choose_customers_row_drawable.typeface = PublicFun.tf
        } else if(holder is GetLayout2) {
            holder.no_result_button.visibility = View.GONE
        }
    }

    class GetLayout(view: View): RecyclerView.ViewHolder(view) {
        var view_customers_choose_customers_row_image: ImageView = view.findViewById(R.id.view_customers_choose_customers_row_image)
        var view_customers_choose_customers_row_name: TextView = view.findViewById(R.id.view_customers_choose_customers_row_name)
        var view_customers_choose_customers_row_company: TextView = view.findViewById(R.id.view_customers_choose_customers_row_company)
        var view_customers_choose_customers_row_drawable: TextView = view.findViewById(R.id.view_customers_choose_customers_row_drawable)
    }

    class GetLayout2(view: View): ViewHolder(view) {
        var no_result_button: Button = view.findViewById(R.id.no_result_button)
    }


    /**
     * The tag is read back as text, so position 3 becomes "3" and then index 3 again. For
     * company_id "12" the request goes to api_link + "company/12/add_customer" when add_type is
     * "0", and otherwise to the remove_customer path.
     */
    override fun onClick(viewer: View?) {
        when(viewer!!.id) {
            R.id.view_customers_choose_customers_row_drawable -> {
                position = viewer.findViewById<TextView>(R.id.view_customers_choose_customers_row_drawable).tag.toString()
                when (customer_arraylist[position.toInt()]["add_type"]) {
                    "0" -> AddCustomerToCompany().execute(
                        PublicFun.api_link + "company/" + company_id + "/add_customer",
                        PublicFun.device_id,
                        PublicFun.token,
                        customer_arraylist[position.toInt()]["id"]
                    )
                    else -> RemoveCustomerFromCompany().execute(
                        PublicFun.api_link + "company/" + company_id + "/remove_customer",
                        PublicFun.device_id,
                        PublicFun.token,
                        customer_arraylist[position.toInt()]["id"]
                    )
                }
            }
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread around the network work in
     * doInBackground.
     */
    inner class AddCustomerToCompany: AsyncTask<String, String, String>() {

        override fun onPreExecute() {
            super.onPreExecute()
            onOpenLoadingWindow()
        }

        /**
         * Arguments arrive as URL, device id, token, customer id. The body is form-encoded as
         * device_id=…&token=…&customer_id=…, with 8000 ms connect and read timeouts.
         */
        override fun doInBackground(vararg values: String?): String {
            try{
                val connection = URL(values[0]).openConnection()
                connection.readTimeout = 8000
                connection.connectTimeout = 8000
                connection.doOutput = true
                connection.connect()

                val postData = URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(values[1], "UTF-8") + "&" +
                        URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(values[2], "UTF-8") + "&" +
                        URLEncoder.encode("customer_id", "UTF-8") + "=" + URLEncoder.encode(values[3], "UTF-8")

                val outputStream = OutputStreamWriter(connection.outputStream)
                outputStream.write(postData)
                outputStream.flush()

                // Reading the input stream waits for the server's reply to the posted body.
                val inputStream = connection.inputStream
                return TranslateStream.streamToString(inputStream)
            } catch (mue: MalformedURLException) {
                mue.printStackTrace()
            } catch (ie: IOException) {
                ie.printStackTrace()
            }
            // A bad URL or network error leaves an empty string, which onPostExecute cannot parse.
            return ""
        }

        /**
         * Parsing an empty or non-JSON result throws JSONException, which is caught, so the dialog
         * closes and the row stays as it was.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            onDismissLoadingWindow()

            try {
                var jsonObject = JSONObject(result)
                // A status of 0 is handed to the shared failure handler; any other status counts
                // as success.
                when(jsonObject.getInt("status")) {
                    0 -> {
                        PublicFun.OnFailAsyncTask(context, jsonObject)
                    }
                    else -> {
                        Toast.makeText(context, "Customer Added", Toast.LENGTH_SHORT).show()
                        // Setting "1" makes the rebind show the check icon for this row.
                        customer_arraylist[position.toInt()]["add_type"] = "1"
                        choose_customers_rv.adapter!!.notifyDataSetChanged()
                        // The !! throws if no listener was registered through onGetClickEvent.
                        oce!!.OnClick()
                    }
                }
            } catch (je: JSONException) {
                je.printStackTrace()
            }
        }
    }

    /**
     * Sends the same request shape as AddCustomerToCompany but to the remove_customer path, and
     * sets "add_type" to "0" on success.
     */
    inner class RemoveCustomerFromCompany: AsyncTask<String, String, String>() {

        override fun onPreExecute() {
            super.onPreExecute()
            onOpenLoadingWindow()
        }

        override fun doInBackground(vararg values: String?): String {
            try{
                val connection = URL(values[0]).openConnection()
                connection.readTimeout = 8000
                connection.connectTimeout = 8000
                connection.doOutput = true
                connection.connect()

                val postData = URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(values[1], "UTF-8") + "&" +
                        URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(values[2], "UTF-8") + "&" +
                        URLEncoder.encode("customer_id", "UTF-8") + "=" + URLEncoder.encode(values[3], "UTF-8")

                val outputStream = OutputStreamWriter(connection.outputStream)
                outputStream.write(postData)
                outputStream.flush()

                val inputStream = connection.inputStream
                return TranslateStream.streamToString(inputStream)
            } catch (mue: MalformedURLException) {
                mue.printStackTrace()
            } catch (ie: IOException) {
                ie.printStackTrace()
            }
            return ""
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            onDismissLoadingWindow()

            try {
                var jsonObject = JSONObject(result)
                when(jsonObject.getInt("status")) {
                    0 -> {
                        PublicFun.OnFailAsyncTask(context, jsonObject)
                    }
                    else -> {
                        Toast.makeText(context, "Customer Removed", Toast.LENGTH_SHORT).show()
                        // Setting "0" brings back the plus icon, so the next click adds the
                        // customer again.
                        customer_arraylist[position.toInt()]["add_type"] = "0"
                        choose_customers_rv.adapter!!.notifyDataSetChanged()
                        oce!!.OnClick()
                    }
                }
            } catch (je: JSONException) {
                je.printStackTrace()
            }
        }

    }

    /**
     * Called after each successful add or remove so the caller can react to the change.
     */
    interface OnClickEvent{
        fun OnClick()
    }
}
