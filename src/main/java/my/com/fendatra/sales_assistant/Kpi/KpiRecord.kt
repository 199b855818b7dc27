/*
 * Shows one month's KPI point records for the sales person and lets the user pick another month
 * and year through a filter dialog. onCreate builds the month list and the dialog, turns the month
 * into 1-12 and starts GetKpiRecord. The dialog's apply button starts it again with whatever
 * filter_year and filter_month the spinner listeners last stored. GetKpiRecord posts device id,
 * token, year and month as a form body, then on the main thread refills kpi_record_arraylist,
 * which is the same list the recycler adapter holds, and updates the title and total. Leaving
 * returns RESULT_CANCELED with an "action" extra: "0" on a user exit, "1" on server error 1003.
 */
package my.com.fendatra.sales_assistant.Kpi

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.util.Calendar
import kotlinx.android.synthetic.main.dialog_kpi_record_filter.*
import kotlinx.android.synthetic.main.kpi_record.*
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.General.TranslateStream
import my.com.fendatra.sales_assistant.Kpi.Adapter.KpiRecordAdapter
import my.com.fendatra.sales_assistant.Kpi.Adapter.KpiRecordFilterMonthAdapter
import my.com.fendatra.sales_assistant.Kpi.Adapter.KpiRecordFilterYearAdapter
import my.com.fendatra.sales_assistant.Object.KpiRecordModel
import my.com.fendatra.sales_assistant.R
import org.json.JSONException
import org.json.JSONObject

class KpiRecord : AppCompatActivity(), View.OnClickListener {

    var menu : Menu? = null

    /**
     * Read once when the activity object is created, so the default filter is the month and year
     * at that moment.
     */
    val calendar : Calendar = Calendar.getInstance()
    /**
     * Zero-based, as Calendar gives it, while DialogFilterSetting runs; onCreate then adds one,
     * and from then on it holds the 1-12 value sent to the server.
     */
    var filter_month : Int = calendar.get(Calendar.MONTH)
    var filter_year : Int = calendar.get(Calendar.YEAR)
    var month_name : String = ""
    var dialog_filter : Dialog? = null
    /**
     * Handed to KpiRecordAdapter by reference in onCreate, so rows change by clearing and adding
     * to this list and then notifying the adapter, never by replacing it.
     */
    var kpi_record_arraylist : ArrayList<KpiRecordModel> = ArrayList<KpiRecordModel>()
    /**
     * Index 0-11 matches a zero-based month, while the "id" entry holds the 1-12 number.
     */
    var month_arraylist : ArrayList<HashMap<String,String>> = ArrayList<HashMap<String, String>>()
    /**
     * Every entry must parse as an Int, since DialogFilterSetting calls toInt on each one.
     */
    var year : ArrayList<String> = PublicFun.get_year_arraylist()
    var krfya : KpiRecordFilterYearAdapter? = null
    var krfma : KpiRecordFilterMonthAdapter? = null
    /**
     * Stays 0, the first year, when no entry equals the current year; with repeated entries the
     * last match wins.
     */
    var current_year_position = 0


    public override fun onStart() {
        super.onStart()

        // Runs on every start, so the action bar glyphs are set again whenever the activity comes
        // back to the foreground.
        action_bar_back.typeface = PublicFun.tf

        action_bar_menu1.text = resources.getString(R.string.icon_sliders)
        action_bar_menu1.typeface = PublicFun.tf
    }

    public override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.kpi_record)

        month_arraylist.add(hashMapOf("id" to "1", "name" to "January"))
        month_arraylist.add(hashMapOf("id" to "2", "name" to "February"))
        month_arraylist.add(hashMapOf("id" to "3", "name" to "March"))
        month_arraylist.add(hashMapOf("id" to "4", "name" to "April"))
        month_arraylist.add(hashMapOf("id" to "5", "name" to "May"))
        month_arraylist.add(hashMapOf("id" to "6", "name" to "June"))
        month_arraylist.add(hashMapOf("id" to "7", "name" to "July"))
        month_arraylist.add(hashMapOf("id" to "8", "name" to "August"))
        month_arraylist.add(hashMapOf("id" to "9", "name" to "September"))
        month_arraylist.add(hashMapOf("id" to "10", "name" to "October"))
        month_arraylist.add(hashMapOf("id" to "11", "name" to "November"))
        month_arraylist.add(hashMapOf("id" to "12", "name" to "December"))

        // Must run before the increment below: the month spinner is selected with the still
        // zero-based month, so in March (Calendar value 2) position 2, "March", is chosen;
        // incrementing first would select April.
        DialogFilterSetting()

        // Calendar months start at 0; the request uses 1-12
        filter_month += 1

        record_rv.setHasFixedSize(true)
        action_bar_back.setOnClickListener(this)
        action_bar_menu1.setOnClickListener(this)
        record_rv.layoutManager = LinearLayoutManager(this)
        record_rv.adapter = KpiRecordAdapter(this, kpi_record_arraylist)

        Log.i("zxc", filter_month.toString())

        // The first load uses the current month and year; the values follow the URL in the order
        // doInBackground reads them from params.
        GetKpiRecord().execute(PublicFun.api_link.plus("sales_person/kpi-records"), PublicFun.device_id, PublicFun.token, filter_year.toString(), filter_month.toString())
    }


    override fun onClick(v: View?) {
        when (v!!.id) {

            R.id.action_bar_back -> {

                // Action "0" marks a plain user exit, matching onBackPressed; error 1003 in
                // onPostExecute sends "1" instead.
                var data = Intent()
                data.putExtra("action", "0")
                setResult(Activity.RESULT_CANCELED, data)
                finish()
            }

            R.id.action_bar_menu1 -> {

                var params = WindowManager.LayoutParams()

                // Copying the current window attributes first means only width and height are
                // overridden; dialog_filter is already set in onCreate before this listener can
                // fire.
                params.copyFrom(dialog_filter!!.window!!.attributes);
                params.width = WindowManager.LayoutParams.MATCH_PARENT
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;

                dialog_filter!!.window!!.attributes = params;
                dialog_filter!!.show()
            }

            R.id.record_filter_apply -> {

                // Uses filter_year and filter_month as last written by the spinner listeners, not
                // values read from the spinners at this point.
                GetKpiRecord().execute(PublicFun.api_link.plus("sales_person/kpi-records"), PublicFun.device_id, PublicFun.token, filter_year.toString(), filter_month.toString())

                dialog_filter!!.dismiss()
            }
        }
    }


    inner class GetKpiRecord: AsyncTask<String, String, String>() {

        override fun onPreExecute() {
            super.onPreExecute()

            // Input stays blocked until onPostExecute re-enables it, so another tap cannot start a
            // second request on top of this one.
            PublicFun.WindowDisableInteraction(this@KpiRecord)
            record_pb.visibility = View.VISIBLE
            record_frame.visibility = View.GONE
        }


        /**
         * Any URL or I/O failure, including a timeout, ends in an empty string rather than an
         * exception, so onPostExecute always receives a value.
         */
        override fun doInBackground(vararg params: String?): String {
            try {
                val url = URL(params[0])
                val connection = url.openConnection()
                // Both the read and the connect timeout are 8000 ms.
                connection.readTimeout = 8000
                connection.connectTimeout = 8000
                // For an HTTP URL, enabling output makes the request a POST carrying the body
                // written below.
                connection.doOutput = true
                connection.connect()

                // Each key and value is URL-encoded in UTF-8 and joined as key=value pairs
                // separated by &, the form-urlencoded layout.
                val post_data = URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(params[1], "UTF-8") + "&" +
                                URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(params[2], "UTF-8") + "&" +
                                URLEncoder.encode("year", "UTF-8") + "=" + URLEncoder.encode(params[3], "UTF-8") + "&" +
                                URLEncoder.encode("month", "UTF-8") + "=" + URLEncoder.encode(params[4], "UTF-8")

                val writer = OutputStreamWriter(connection.getOutputStream())
                writer.write(post_data)
                writer.flush()

                // The whole response body is read and returned as one string for onPostExecute to
                // parse.
                val inputStream = connection.getInputStream()

                return TranslateStream.streamToString(inputStream)
            }
            catch (e: MalformedURLException) {
                e.printStackTrace()
            }
            catch (e: IOException) {
                e.printStackTrace()
            }

            return ""
        }


        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            // Cleared before parsing, so a failed or unparsable response leaves the list empty
            // instead of showing the previous month's rows.
            kpi_record_arraylist.clear()

            // An empty result from a failed request is passed here as well; JSONObject throws on
            // it and the catch below lets the loading state be cleared.
            try {
                val obj_res = JSONObject(result)

                // A status of 0 means the "data" entry is an error object, not an array of
                // records.
                if (obj_res.getInt("status") == 0) {
                    PublicFun.OnFailAsyncTask(this@KpiRecord, obj_res)

                    var obj_data = obj_res.getJSONObject("data")

                    // Error code 1003 closes the screen with action "1" so the caller can tell it
                    // apart from a user exit.
                    if (obj_data.getInt("error_code") == 1003) {
                        var data = Intent()
                        data.putExtra("action", "1")
                        setResult(Activity.RESULT_CANCELED, data)
                        finish()
                    }
                }
                else {
                    val array = obj_res.getJSONArray("data")
                    var total_pts = 0;

                    // Each record gets type "1"; a missing key makes getString throw, which stops
                    // the loop and keeps only the rows added so far.
                    for (i in 0..array.length() - 1) {
                        val obj = array.getJSONObject(i)

                        val model = KpiRecordModel()
                        model.id = obj.getString("id")
                        model.creator_id = obj.getString("creator_id")
                        model.sales_person_id = obj.getString("sales_person_id")
                        model.refer_id = obj.getString("refer_id")
                        model.refer_type = obj.getString("refer_type")
                        model.subject = obj.getString("subject")
                        model.point = obj.getString("point")
                        model.created_at = obj.getString("created_at")
                        model.updated_at = obj.getString("updated_at")
                        model.deleted_at = obj.getString("deleted_at")
                        model.type = "1"

                        // getInt also accepts a numeric string; points 5, 10 and 3 give a total of
                        // 18.
                        total_pts += obj.getInt("point")

                        kpi_record_arraylist.add(model)
                    }

                    // A single type "0" model stands in for an empty month, so the adapter still
                    // has one row to show; the total then reads 0.
                    if (array.length() == 0) {
                        val model = KpiRecordModel()
                        model.type = "0"
                        kpi_record_arraylist.add(model)
                    }


                    month_name = PublicFun.translate_month_number_to_name(filter_month)

                    // Title and total change only on a successful response; after a failure they
                    // keep the earlier text.
                    action_bar_title.text = "KPI Records \n ".plus(month_name).plus(" ").plus(filter_year)
                    record_total_pts.text = "Total : ".plus(total_pts).plus(" Pts")

                    record_rv.adapter!!.notifyDataSetChanged()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // This runs on both the success and failure paths, so the window interaction disabled
            // in onPreExecute is always given back, and the adapter learns of the cleared list.
            record_rv.adapter!!.notifyDataSetChanged()
            PublicFun.WindowEnableInteraction(this@KpiRecord)
            record_pb.visibility = View.GONE
            record_frame.visibility = View.VISIBLE
        }
    }


    /**
     * Gives the same result as the back button in the action bar.
     */
    override fun onBackPressed() {
        var data = Intent()
        data.putExtra("action", "0")
        setResult(Activity.RESULT_CANCELED, data)
        finish()
    }


    fun DialogFilterSetting() {

        dialog_filter = Dialog(this)
        dialog_filter!!.setContentView(R.layout.dialog_kpi_record_filter)


        // Compares each year string, as an Int, with the current year to find the spinner position
        // to preselect.
        for (i in 0..year.size - 1) {

            if (year.get(i).toInt() == filter_year) {

                current_year_position = i
            }
        }

        krfya = KpiRecordFilterYearAdapter(this@KpiRecord, year)
        krfma = KpiRecordFilterMonthAdapter(this@KpiRecord, month_arraylist)


        dialog_filter!!.record_filter_year.adapter = krfya
        dialog_filter!!.record_filter_month.adapter = krfma

        dialog_filter!!.record_filter_year.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                // Stores the row id that the year adapter reports, not the position, so the
                // request year is whatever id that adapter gives the chosen row.
                filter_year = id.toInt()
            }
        }

        dialog_filter!!.record_filter_year.setSelection(current_year_position)

        dialog_filter!!.record_filter_month.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                // Likewise takes the month adapter's row id, replacing the value set in onCreate;
                // it is sent unchanged as the month.
                filter_month = id.toInt()

                Log.i("zxc", "HERE".plus(filter_month))
            }
        }

        // filter_month is still zero-based here, so it is a valid position 0-11 in
        // month_arraylist.
        dialog_filter!!.record_filter_month.setSelection(filter_month)

        // The activity's onClick handles apply by rerunning GetKpiRecord and dismissing the
        // dialog.
        dialog_filter!!.record_filter_apply.setOnClickListener(this)
    }
}
