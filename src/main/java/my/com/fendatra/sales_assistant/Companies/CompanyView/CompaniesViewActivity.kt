/*
 * Shows one company, passed in as a serialized CompaniesActivityObject, in a three-page ViewPager
 * kept in step with a bottom navigation bar. On creation it also starts a background POST that
 * fetches appointment types into appointment_types_arraylist, with a loading dialog shown for the
 * duration. The dialog is created before the task runs because the task opens and closes it. The
 * result returned to the caller defaults to cancelled with action "0", and only an error reply
 * with code 1003 replaces it with action "1". onDestroy cancels the task and dismisses the dialog.
 */
package my.com.fendatra.sales_assistant.Companies.CompanyView

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.MalformedURLException
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder

import my.com.fendatra.sales_assistant.Companies.CompanyView.Adapter.CompaniesViewFragmentPager
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.General.TranslateStream
import my.com.fendatra.sales_assistant.Object.CompaniesActivityObject
import my.com.fendatra.sales_assistant.R

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CompaniesViewActivity : AppCompatActivity(), View.OnClickListener, BottomNavigationView.OnNavigationItemSelectedListener, ViewPager.OnPageChangeListener {

    var loadingDialog : Dialog? = null

    /**
     * The null check means the dialog is built only on the first call and later calls keep the
     * existing one.
     */
    fun onCreateLoadingWindow(context : Context) {

        if (loadingDialog == null){
            loadingDialog = Dialog(context)
            loadingDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            loadingDialog!!.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            loadingDialog!!.setContentView(R.layout.loading_window)
        }

    }

    /**
     * Does nothing if onCreateLoadingWindow has not run yet, because of the safe call.
     */
    fun onOpenLoadingWindow() {

        this.loadingDialog?.show()

    }

    fun onDismissLoadingWindow() {

        this.loadingDialog?.dismiss()

    }

    /**
     * The order in which onCreate adds the fragments fixes their page indices (info 0, location 1,
     * customers 2), which both navigation handlers rely on.
     */
    var fragment_arraylist = ArrayList<Fragment>()

    var companies_view_info_fragment : Fragment = CompaniesViewInfoFragment()
    var companies_view_location_fragment : Fragment = CompaniesViewLocationFragment()
    var companies_view_customers_fragment : Fragment = CompaniesViewCustomersFragment()

    /**
     * Each map holds the string fields of one appointment type. onPostExecute fills it, emptying
     * it first on every run.
     */
    var appointment_types_arraylist : ArrayList<HashMap<String, String>> = ArrayList<HashMap<String, String>>()

    // The running load, cancelled in onDestroy so it does not finish on a destroyed screen.
    var appointment_fields_task : AsyncTask<String, String, String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_companies_view)

        var extras = this.getIntent().getExtras()

        // Throws if the intent has no extras or if "result" is not a CompaniesActivityObject. The
        // value goes into the companion object, so it is shared by every instance of this class.
        obj = extras!!.getSerializable("result") as CompaniesActivityObject

        fragment_arraylist.add(companies_view_info_fragment)
        fragment_arraylist.add(companies_view_location_fragment)
        fragment_arraylist.add(companies_view_customers_fragment)

        val adapter : CompaniesViewFragmentPager =
            CompaniesViewFragmentPager(this, this.getSupportFragmentManager(), fragment_arraylist)
        this.findViewById<ViewPager>(R.id.companies_view_vp).setAdapter(adapter)
        // With three pages, a limit of 3 keeps every page alive while any other is showing.
        this.findViewById<ViewPager>(R.id.companies_view_vp).setOffscreenPageLimit(3)

        // Must come before execute, because onPreExecute shows this dialog and a null dialog would
        // be skipped silently.
        onCreateLoadingWindow(this)
        // The argument order (URL, device id, token) matches the p0[0], p0[1] and p0[2] reads in
        // doInBackground.
        appointment_fields_task = get_add_appointment_company_fields().execute(
            PublicFun.api_link + "sales_person/new-appointment-details",
            PublicFun.device_id,
            PublicFun.token
        )

        this.findViewById<AppCompatTextView>(R.id.action_bar_title).setText("Company Details")
        this.findViewById<TextView>(R.id.action_bar_back).setTypeface(PublicFun.tf)
        this.findViewById<TextView>(R.id.action_bar_menu1).setTypeface(PublicFun.tf)
        this.findViewById<TextView>(R.id.action_bar_back).setOnClickListener(this)
        this.findViewById<TextView>(R.id.action_bar_menu1).setVisibility(View.GONE)

        Picasso.get().load(obj.logo).into(this.findViewById<CircleImageView>(R.id.companies_view_logo))
        this.findViewById<TextView>(R.id.companies_view_company_name).setText(obj.name)
        this.findViewById<TextView>(R.id.companies_view_status).setText("Status: " + obj.status)

        this.findViewById<BottomNavigationView>(R.id.bottom_navigation)
            .setOnNavigationItemSelectedListener(this)
        this.findViewById<ViewPager>(R.id.companies_view_vp).addOnPageChangeListener(this)

        // Sets the default reply for the caller; the 1003 error branch in onPostExecute overwrites
        // it with action "1" before finishing.
        var intent : Intent = Intent()
        intent.putExtra("action", "0")
        this.setResult(Activity.RESULT_CANCELED, intent)

    }

    override fun onDestroy() {
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the result is never
        // handled on a destroyed screen.
        appointment_fields_task?.cancel(true)
        onDismissLoadingWindow()
        super.onDestroy()
    }

    override fun onClick(v: View?) {

        // Throws if the listener is called with a null view.
        when (v!!.id) {
            R.id.action_bar_back -> {

                this.finish()

            }
            else -> {}
        }

    }

    /**
     * Maps each bottom tab to its fixed page index. Returning true lets the tab show as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        when (item.getItemId()) {
            R.id.btm_nav_bar_info -> {

                this.findViewById<ViewPager>(R.id.companies_view_vp).setCurrentItem(0)

            }
            R.id.btm_nav_bar_location -> {

                this.findViewById<ViewPager>(R.id.companies_view_vp).setCurrentItem(1)

            }
            R.id.btm_nav_bar_customers -> {

                this.findViewById<ViewPager>(R.id.companies_view_vp).setCurrentItem(2)

            }
            else -> {}
        }

        return true

    }

    override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {
    }

    /**
     * Keeps the bottom bar in step with swipes. setSelectedItemId calls onNavigationItemSelected,
     * which only sets the pager to the page it already shows.
     */
    override fun onPageSelected(position: Int) {

        when (position) {
            0 -> {

                this.findViewById<ViewPager>(R.id.companies_view_vp).setCurrentItem(0)
                this.findViewById<BottomNavigationView>(R.id.bottom_navigation).setSelectedItemId(R.id.btm_nav_bar_info)

            }
            1 -> {

                this.findViewById<ViewPager>(R.id.companies_view_vp).setCurrentItem(1)
                this.findViewById<BottomNavigationView>(R.id.bottom_navigation).setSelectedItemId(R.id.btm_nav_bar_location)

            }
            2 -> {

                this.findViewById<ViewPager>(R.id.companies_view_vp).setCurrentItem(2)
                this.findViewById<BottomNavigationView>(R.id.bottom_navigation).setSelectedItemId(R.id.btm_nav_bar_customers)

            }
        }

    }

    override fun onPageScrollStateChanged(p0: Int) {
    }

    companion object {
        var obj = CompaniesActivityObject()
    }

    /**
     * An inner class, so the task holds a reference to the activity it reports to.
     */
    inner class get_add_appointment_company_fields : AsyncTask<String, String, String>() {

        override fun onPreExecute() {
            super.onPreExecute()

            this@CompaniesViewActivity.onOpenLoadingWindow()

        }

        /**
         * Sends a form-encoded POST, since setDoOutput(true) makes the connection send the body
         * written below. Connecting and reading each time out after 8000 ms, and the method
         * returns the response body as text.
         */
        override fun doInBackground(vararg p0: String?): String {

            try {

                val url : URL = URL(p0[0])
                val urlConnection : URLConnection = url.openConnection()
                urlConnection.setReadTimeout(8000)
                urlConnection.setConnectTimeout(8000)
                urlConnection.setDoOutput(true)
                urlConnection.connect()

                // For example, device id "a b" and token "x+y" produce
                // "device_id=a+b&token=x%2By".
                val data = (URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(p0[1], "UTF-8"))+ "&" +
                        (URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(p0[2], "UTF-8"))

                val os : OutputStreamWriter = OutputStreamWriter(urlConnection.getOutputStream())
                os.write(data)
                os.flush()

                val inputStream : InputStream = urlConnection.getInputStream()

                return TranslateStream.streamToString(inputStream)

            }
            catch (e1 : MalformedURLException) {

                e1.printStackTrace()

            }
            catch (e2 : IOException) {

                e2.printStackTrace()

            }

            // An empty string makes JSONObject throw in onPostExecute, so a network failure leaves
            // the list empty.
            return ""

        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)

            // Clearing before parsing means a failed parse leaves an empty list rather than the
            // previous contents.
            this@CompaniesViewActivity.appointment_types_arraylist.clear()
            this@CompaniesViewActivity.onDismissLoadingWindow()

            try {

                var jsonResult = JSONObject(result)
                var status : Int = jsonResult.getInt("status")

                // A status of 0 takes the error path, and any other value is treated as success.
                when (status) {
                    0 -> {

                        PublicFun.OnFailAsyncTask(this@CompaniesViewActivity, jsonResult)
                        var error : JSONObject = jsonResult.getJSONObject("data")

                        when (error.getInt("error_code")) {
                            // Only error code 1003 changes the result and closes the screen. Other
                            // codes are left to PublicFun.OnFailAsyncTask.
                            1003 -> {

                                var intent : Intent = Intent()
                                intent.putExtra("action", "1")
                                this@CompaniesViewActivity.setResult(Activity.RESULT_CANCELED, intent)
                                finish()

                            }
                        }
                    }
                    else -> {

                        var data : JSONObject = jsonResult.getJSONObject("data")
                        var appt_types_array : JSONArray = data.getJSONArray("appointment_types")

                        // If the array is empty, 0..-1 is an empty range and the loop does not
                        // run.
                        for (i in 0..(appt_types_array.length() - 1)) {

                            // This local obj shadows the companion's obj within the loop.
                            var obj : JSONObject = appt_types_array.getJSONObject(i)

                            var hm : HashMap<String, String> = HashMap<String, String>()

                            // getString throws JSONException if a key is missing, which ends the
                            // loop and keeps only the entries added before it. On Android, a JSON
                            // null is returned as the string "null".
                            hm.put("id", obj.getString("id"))
                            hm.put("merchant_id", obj.getString("merchant_id"))
                            hm.put("name", obj.getString("name"))
                            hm.put("description", obj.getString("description"))
                            hm.put("point", obj.getString("point"))
                            hm.put("active", obj.getString("active"))
                            hm.put("created_at", obj.getString("created_at"))
                            hm.put("updated_at", obj.getString("updated_at"))
                            hm.put("deleted_at", obj.getString("deleted_at"))

                            this@CompaniesViewActivity.appointment_types_arraylist.add(hm)

                        }

                    }
                }
            } catch (e : JSONException) {

                e.printStackTrace()

            }

        }
    }
}
