/*
 * Shows the sales person's companies in a fragment and lets them view or edit one. The list is
 * loaded by GetCompanies with the filters held in the companion object, which MainActivity's
 * company filter dialog sets. A tap on a row asks "View" or "Edit" and starts the chosen screen
 * with the row's company; a RESULT_OK back from either reloads the list. Every request is a
 * form-encoded POST with device_id and token, and server error_code 1003 logs the user out.
 */
package my.com.fendatra.sales_assistant.Companies

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.MalformedURLException
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder
import java.util.ArrayList
import java.util.HashMap
import my.com.fendatra.sales_assistant.Companies.Adapter.CompaniesAdapter
import my.com.fendatra.sales_assistant.Companies.CompanyEdit.CompaniesEditDialogFragment
import my.com.fendatra.sales_assistant.Companies.CompanyView.CompaniesViewActivity
import my.com.fendatra.sales_assistant.General.MainActivity
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.General.TranslateStream
import my.com.fendatra.sales_assistant.Object.CompaniesActivityObject
import my.com.fendatra.sales_assistant.R
import org.json.JSONException
import org.json.JSONObject

/**
 * Fragment that serves as its own refresh listener and as the adapter's row callback.
 */
class CompaniesActivity : Fragment(), SwipeRefreshLayout.OnRefreshListener, CompaniesAdapter.OnCompaniesClickEvent {

    /**
     * Views are looked up in onCreateView and then used with !! by the task, so it must only run
     * while the view exists.
     */
    var companies_pb: ProgressBar? = null
    var companies_rv: RecyclerView? = null
    var companiesAdapter: CompaniesAdapter? = null
    var companies_srl: SwipeRefreshLayout? = null

    /**
     * The same list instance is handed to CompaniesAdapter in onCreateView, and GetCompanies
     * refills it rather than replacing it, so notifyDataSetChanged sees the new rows.
     */
    var companies_arraylist: ArrayList<CompaniesActivityObject> = arrayListOf()

    // The row index taken from a clicked view's tag
    var position: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.activity_companies, container, false)

        companies_rv = view.findViewById(R.id.companies_rv)
        companies_pb = view.findViewById(R.id.companies_pb)
        companies_srl = view.findViewById(R.id.companies_srl)

        companies_rv!!.setHasFixedSize(true)
        companies_rv!!.layoutManager = LinearLayoutManager(context)
        companiesAdapter = CompaniesAdapter(requireContext(), companies_arraylist, activity)
        companies_rv!!.adapter = companiesAdapter
        companiesAdapter!!.onSetCompaniesAdapterAction(this)

        companies_srl!!.setOnRefreshListener(this)

        FunGetCompanies()

        return view
    }

    /**
     * The swipe indicator is turned off right away, since progress is shown by companies_pb while
     * the task runs.
     */
    override fun onRefresh() {
        FunGetCompanies()
        companies_srl!!.isRefreshing = false
    }

    /**
     * Posts the current filters from the companion object and the current location to the
     * companies endpoint.
     */
    fun FunGetCompanies() {
        GetCompanies().execute(
            PublicFun.api_link + "sales_person/companies/1",
            PublicFun.device_id,
            PublicFun.token,
            filter_company_name,
            filter_company_status_id.toString(),
            filter_company_distance.toString(),
            PublicFun.current_location
        )
    }

    /**
     * Fetches the company list and rebuilds companies_arraylist. The window is locked while it
     * runs and unlocked in onPostExecute.
     */
    inner class GetCompanies : AsyncTask<String, String, String>() {
        override fun onPreExecute() {
            super.onPreExecute()

            PublicFun.WindowDisableInteraction(activity)

            companies_pb!!.visibility = View.VISIBLE
            companies_rv!!.visibility = View.GONE
        }

        /**
         * params are, in order: URL, device_id, token, search_key, status_id, distance, latlng.
         */
        override fun doInBackground(vararg params: String): String {
            var response = ""

            try {
                val url = URL(params[0])
                val conn: URLConnection = url.openConnection()
                conn.readTimeout = 8000
                conn.connectTimeout = 8000
                conn.doOutput = true
                conn.connect()

                val data = URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(params[1], "UTF-8") + "&" +
                        URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(params[2], "UTF-8") + "&" +
                        URLEncoder.encode("search_key", "UTF-8") + "=" + URLEncoder.encode(params[3], "UTF-8") + "&" +
                        URLEncoder.encode("status_id", "UTF-8") + "=" + URLEncoder.encode(params[4], "UTF-8") + "&" +
                        URLEncoder.encode("distance", "UTF-8") + "=" + URLEncoder.encode(params[5], "UTF-8") + "&" +
                        URLEncoder.encode("latlng", "UTF-8") + "=" + URLEncoder.encode(params[6], "UTF-8")
                val wr = OutputStreamWriter(conn.outputStream)
                wr.write(data)
                wr.flush()

                response = TranslateStream.streamToString(conn.inputStream)
            } catch (ex: MalformedURLException) {
                ex.printStackTrace()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }

            return response
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            companies_arraylist.clear()

            try {
                val root = JSONObject(result)

                if (root.getInt("status") == 0) {

                    PublicFun.OnFailAsyncTask(requireContext(), root)

                    val data = root.getJSONObject("data")
                    if (data.getInt("error_code") == 1003) {
                        (activity as MainActivity).FunLogOut()
                    }
                } else {

                    val data = root.getJSONObject("data")

                    val companies = data.getJSONArray("companies")
                    for (i in 0 until companies.length()) {
                        val jsonObject = companies.getJSONObject(i)

                        val companiesObject = CompaniesActivityObject()

                        companiesObject.id = jsonObject.getString("id")
                        companiesObject.logo = jsonObject.getString("logo")
                        companiesObject.name = jsonObject.getString("name")
                        companiesObject.status = jsonObject.getString("status")
                        companiesObject.status_id = jsonObject.getString("status_id")
                        companiesObject.latlng = jsonObject.getString("latlng")
                        companiesObject.address = jsonObject.getString("address")
                        companiesObject.distance = jsonObject.getString("distance")
                        companiesObject.website = jsonObject.getString("website")
                        companiesObject.phone = jsonObject.getString("phone")
                        companiesObject.fax = jsonObject.getString("fax")
                        companiesObject.email = jsonObject.getString("email")
                        companiesObject.note = jsonObject.getString("note")
                        companiesObject.street1 = jsonObject.getString("street1")
                        companiesObject.street2 = jsonObject.getString("street2")
                        companiesObject.city = jsonObject.getString("city")
                        companiesObject.postcode = jsonObject.getString("postcode")
                        companiesObject.country_id = jsonObject.getString("country_id")
                        companiesObject.state_id = jsonObject.getString("state_id")

                        // Every key of each person in charge is kept as text; an id of "0" stands
                        // for none.
                        val person_in_charge = jsonObject.getJSONArray("person_in_charge")
                        for (j in 0 until person_in_charge.length()) {
                            val pic = person_in_charge.getJSONObject(j)
                            val map = HashMap<String, String>()
                            for (key in pic.keys()) {
                                map[key] = pic.getString(key)
                            }
                            companiesObject.person_in_charge.add(map)
                        }

                        // Type "1" marks a real company row, as opposed to the type "0" entry added
                        // when the server returns no companies.
                        companiesObject.type = "1"

                        companies_arraylist.add(companiesObject)
                    }

                    if (companies.length() == 0) {

                        val companiesObject = CompaniesActivityObject()

                        companiesObject.type = "0"

                        companies_arraylist.add(companiesObject)
                    }

                    if (companiesAdapter != null) {
                        companiesAdapter!!.notifyDataSetChanged()
                    }
                }
            } catch (ex: JSONException) {
                ex.printStackTrace()
            }
            // The adapter shares companies_arraylist, so it is told of the clear on every path.
            companiesAdapter?.notifyDataSetChanged()

            PublicFun.WindowEnableInteraction(activity)

            companies_pb!!.visibility = View.GONE
            companies_rv!!.visibility = View.VISIBLE
        }
    }

    /**
     * The row carries its list index as a tag; that index picks the company, which is passed to
     * the chosen screen as "result".
     */
    override fun onCompaniesClick(v: View, arrayList: ArrayList<CompaniesActivityObject>) {
        position = v.tag.toString()

        val companiesObject = companies_arraylist[position.toInt()]

        val builder = AlertDialog.Builder(requireContext())
        builder.setItems(arrayOf("View", "Edit")) { _, which ->
            if (which == 0) {
                val intent = Intent(context, CompaniesViewActivity::class.java)
                intent.putExtra("result", companiesObject)
                startActivityForResult(intent, PublicFun.COMPANY_VIEW_RESULT)
            } else {
                val intent = Intent(context, CompaniesEditDialogFragment::class.java)
                intent.putExtra("result", companiesObject)
                startActivityForResult(intent, PublicFun.COMPANY_EDIT_RESULT)
            }
        }
        builder.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PublicFun.COMPANY_VIEW_RESULT || requestCode == PublicFun.COMPANY_EDIT_RESULT) {
            // A cancel with action "1" means the session expired; a RESULT_OK means the company
            // or its customers changed, so the list is loaded again.
            if (resultCode == Activity.RESULT_CANCELED) {
                if (data != null && data.extras != null && data.extras!!.getString("action") == "1") {
                    (activity as MainActivity).FunLogOut()
                }
            } else if (resultCode == Activity.RESULT_OK) {
                FunGetCompanies()
            }
        }
    }

    /**
     * Filters for the companies request, set by MainActivity's company filter dialog. They live
     * in the companion object, so they stay set for the life of the process; MainActivity clears
     * them when another page is chosen.
     */
    companion object {
        var filter_company_name = ""
        var filter_company_status_id = 0
        var filter_company_distance = 0
    }
}
