/*
 * Shows a paged list of archived appointments for one month and year, narrowed further by
 * customer, appointment type and search text chosen in a filter dialog. The year and month
 * spinners and the dialog's Apply button set page to 1 and call FunGetFirstArchiveAppointment,
 * whose task replaces appointments_arraylist. Scrolling to the bottom increments page and calls
 * loadMore, whose task appends to the list instead. Both tasks post the same form built from the
 * shared fields customer_id, appointment_type_id, search, current_month and current_year, so those
 * must be set before a request starts. The activity also keeps a result intent with an "action"
 * extra up to date for its parent.
 */
package my.com.fendatra.sales_assistant.IncomingAppointment.ArchiveAppointment

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.General.TranslateStream
import my.com.fendatra.sales_assistant.IncomingAppointment.ArchiveAppointment.Adapter.ArchiveAppointmentAdapter
import my.com.fendatra.sales_assistant.IncomingAppointment.ArchiveAppointment.Adapter.ArchiveAppointmentMonthFilter
import my.com.fendatra.sales_assistant.IncomingAppointment.ArchiveAppointment.Adapter.ArchiveAppointmentYearFilter
import my.com.fendatra.sales_assistant.IncomingAppointment.ArchiveAppointment.Adapter.ArchiveFilterCustomerSpinnerAdapter
import my.com.fendatra.sales_assistant.IncomingAppointment.ArchiveAppointment.Adapter.ArchiveFilterCustomerStatusSpinnerAdapter
import my.com.fendatra.sales_assistant.IncomingAppointment.SearchCustomer.SearchCustomer
import my.com.fendatra.sales_assistant.Object.AppointmentObject
import my.com.fendatra.sales_assistant.Object.AppointmentTypesObject
import my.com.fendatra.sales_assistant.Object.CustomerObject
import my.com.fendatra.sales_assistant.R
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.util.Calendar

/**
 * Serves as the click listener for the action bar and the dialog's Apply button, and as the
 * adapter's ArchiveItemClick callback, so row taps come back to the methods below.
 */
class ArchiveAppointmentActivity : AppCompatActivity(), View.OnClickListener
    , ArchiveAppointmentAdapter.ArchiveItemClick{

    // Created once in onCreateLoadingWindow and shown only around first-page requests; loadMore
    // requests run without it.
    var loadingDialog : Dialog? = null

    // Created in onCreate before the first request, which the first-page task needs because it
    // sets the dialog's spinner adapters through a non-null assertion.
    var dialog_filter_archive : Dialog? = null

    // Both filter lists are filled only while empty, from the first successful first-page
    // response, with a "None" entry of id "0" inserted at index 0.
    var customers_arraylist = ArrayList<CustomerObject>()
    var appointment_types_arraylist = ArrayList<AppointmentTypesObject>()

    // The adapter holds this same list object, so the tasks clear, add and notify rather than
    // assigning a new list; an empty first page leaves a single placeholder whose type is "0".
    var appointments_arraylist = ArrayList<AppointmentObject>()

    // One-based page number appended to the request URL path; each filter change sets it back to 1
    // and each bottom-of-list scroll adds 1 before loadMore.
    var page = 1
    var aaAdapter: ArchiveAppointmentAdapter? = null

    // Empty until Apply stores the picked dialog spinner item's id as a string; the value is sent
    // unchanged in every request.
    var customer_id = ""
    var appointment_type_id = ""
    // The dialog spinners' current picks, copied to customer_id and appointment_type_id on Apply.
    var picked_customer_id = ""
    var picked_appointment_type_id = ""
    var search = ""
    // Index into the year list that matches current_year, used to preselect the year spinner.
    var current_year_position = 0

    // Cleared when a loadMore response has no appointments and set again with each first-page
    // request; while it is false the scroll listener asks for no further pages.
    var MoreData = true

    var calendar = Calendar.getInstance()
    var current_year = calendar.get(Calendar.YEAR)
    // Calendar months are zero-based, so January is 0; onCreate adds 1 before the first request so
    // the server receives 1 to 12.
    var current_month = calendar.get(Calendar.MONTH)

    // Twelve entries in calendar order with one-based "id" strings, so a zero-based Calendar month
    // works directly as a spinner position.
    var month_arraylist = ArrayList<HashMap<String,String>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_archive_appointment)

        current_year = calendar.get(Calendar.YEAR)
        current_month = calendar.get(Calendar.MONTH)

        var action_bar_title = findViewById(R.id.action_bar_title) as AppCompatTextView
        action_bar_title.text = "Archive Appointments"

        var action_bar_menu1 = findViewById(R.id.action_bar_menu1) as TextView
        action_bar_menu1.text = resources.getString(R.string.icon_sliders)

        var action_bar_back = findViewById(R.id.action_bar_back) as TextView
        action_bar_back.typeface = PublicFun.tf
        action_bar_menu1.typeface = PublicFun.tf
        action_bar_back.setOnClickListener(this)
        action_bar_menu1.setOnClickListener(this)

        // The loading dialog must exist before any task runs, because onOpenLoadingWindow does
        // nothing while loadingDialog is null.
        onCreateLoadingWindow(this@ArchiveAppointmentActivity)

        month_arraylist.add(hashMapOf("id" to "1","name" to "January"))
        month_arraylist.add(hashMapOf("id" to "2","name" to "February"))
        month_arraylist.add(hashMapOf("id" to "3","name" to "March"))
        month_arraylist.add(hashMapOf("id" to "4","name" to "April"))
        month_arraylist.add(hashMapOf("id" to "5","name" to "May"))
        month_arraylist.add(hashMapOf("id" to "6","name" to "June"))
        month_arraylist.add(hashMapOf("id" to "7","name" to "July"))
        month_arraylist.add(hashMapOf("id" to "8","name" to "August"))
        month_arraylist.add(hashMapOf("id" to "9","name" to "September"))
        month_arraylist.add(hashMapOf("id" to "10","name" to "October"))
        month_arraylist.add(hashMapOf("id" to "11","name" to "November"))
        month_arraylist.add(hashMapOf("id" to "12","name" to "December"))

        // improve performance
        var archive_appointment_rv = findViewById(R.id.archive_appointment_rv) as RecyclerView
        archive_appointment_rv.setHasFixedSize(true)

        var archive_appointment_empty_drawable = findViewById(R.id.archive_appointment_empty_drawable) as TextView
        archive_appointment_empty_drawable.typeface = PublicFun.tf

        // use a linear layout manager
        var layoutManager = LinearLayoutManager(applicationContext)
        archive_appointment_rv.layoutManager = layoutManager
        // The adapter receives the shared appointment list and this activity as its click
        // callback.
        aaAdapter = ArchiveAppointmentAdapter(this@ArchiveAppointmentActivity,appointments_arraylist,this)
        archive_appointment_rv.adapter = aaAdapter
        aaAdapter!!.onSetArchiveItemClickEvent(this)
        // Fires only on a downward scroll that has reached the end of the list while MoreData is
        // true; for example, after page 1 loads, reaching the bottom sets page to 2 and calls
        // loadMore.
        archive_appointment_rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0 && !recyclerView.canScrollVertically(130) && MoreData == true) {
                    page ++
                    loadMore()
                }
            }
        })

        // Year entries are parsed as integers; the loop keeps the last index equal to the current
        // year, and current_year_position stays 0 if none matches.
        var year_arraylist = PublicFun.get_year_arraylist()
        for (i in 0..year_arraylist.size-1){
            if (year_arraylist.get(i).toInt() == current_year){
                current_year_position = i
            }
        }

        var archive_appointment_year_adapter = ArchiveAppointmentYearFilter(this@ArchiveAppointmentActivity,year_arraylist)
        var archive_appointment_year = findViewById(R.id.archive_appointment_year) as Spinner
        archive_appointment_year.adapter = archive_appointment_year_adapter
        // Takes the new year from the selected item's id, not its position, then reloads from page
        // 1 with the other filters unchanged.
        archive_appointment_year.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (current_year == id.toInt()){
                    current_year_position = position
                }
                page = 1
                current_year = id.toInt()
                FunGetFirstArchiveAppointment()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        // Preselects the current year, so the list opens on it.
        archive_appointment_year.setSelection(current_year_position)

        var archive_appointment_month_adapter = ArchiveAppointmentMonthFilter(this@ArchiveAppointmentActivity,month_arraylist)
        var archive_appointment_month = findViewById(R.id.archive_appointment_month) as Spinner
        archive_appointment_month.adapter = archive_appointment_month_adapter
        // Like the year listener, this stores the item id in current_month and restarts from page
        // 1.
        archive_appointment_month.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                page = 1
                current_month = id.toInt()
                FunGetFirstArchiveAppointment()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // Uses the zero-based Calendar month as the position, which matches month_arraylist order:
        // a Calendar month of 2 selects the "March" row.
        archive_appointment_month.setSelection(current_month)

        // The dialog's spinner listeners and Apply handler are attached only when the user opens
        // it from the action bar menu.
        dialog_filter_archive = Dialog(this@ArchiveAppointmentActivity)
        dialog_filter_archive!!.setContentView(R.layout.dialog_archive_appointment_filter)

        // Converts to the one-based month the request expects, so a Calendar value of 2 (March) is
        // sent as "3".
        current_month += 1

        FunGetFirstArchiveAppointment()

        // Default result for the parent activity
        var intent = Intent()
        // Unless the launcher callback or a 1003 error replaces it, the parent gets
        // RESULT_CANCELED with action "0" when the user leaves.
        intent.putExtra("action","0")
        setResult(RESULT_CANCELED,intent)
    }

    // Runs only while loadingDialog is null, so repeat calls reuse the first dialog; the missing
    // title and transparent background leave just the loading layout visible.
    fun onCreateLoadingWindow(context: Context) {
        if(loadingDialog == null) {
            loadingDialog = Dialog(context)
            val loadingDialog = loadingDialog as Dialog
            loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            loadingDialog.window!!.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
            loadingDialog.setContentView(R.layout.loading_window)
        }
    }

    // Both helpers are null-guarded, so they do nothing if the dialog was never created.
    fun onOpenLoadingWindow() {
        if(loadingDialog != null) {
            loadingDialog!!.show()
        }
    }

    fun onDismissLoadingWindow() {
        if(loadingDialog != null) {
            loadingDialog!!.dismiss()
        }
    }

    // Handles the back button, the filter menu and the dialog's Apply button.
    override fun onClick(v: View?){
        when(v!!.id) {
            R.id.action_bar_back -> {
                finish()
            }
            R.id.action_bar_menu1 ->{
                // The listeners are set again each time the dialog opens, replacing the previous
                // ones; selections are only kept as picks until Apply puts them in the filter.
                dialog_filter_archive!!.findViewById<Spinner>(R.id.archive_appointment_filter_customer).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        picked_customer_id = id.toString()
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }
                }

                dialog_filter_archive!!.findViewById<Spinner>(R.id.archive_appointment_filter_status).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        picked_appointment_type_id = id.toString()
                    }

                    override fun onNothingSelected(parent: AdapterView<*>?) {
                    }
                }

                // Sends Apply clicks back into this same onClick, to the archive_appointment_apply
                // branch.
                dialog_filter_archive!!.findViewById<Button>(R.id.archive_appointment_apply).setOnClickListener(this)

                // The width is set on the window before show so the dialog spans the screen and
                // wraps its content vertically.
                dialog_filter_archive!!.window!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT)
                dialog_filter_archive!!.show()
            }
            R.id.archive_appointment_apply ->{
                // The fields are updated before the call because FunGetFirstArchiveAppointment
                // reads page, the filter ids and search when it builds its parameters.
                page = 1
                customer_id = picked_customer_id
                appointment_type_id = picked_appointment_type_id
                search = dialog_filter_archive!!.findViewById<EditText>(R.id.archive_appointment_search).text.toString()

                FunGetFirstArchiveAppointment()

                dialog_filter_archive!!.dismiss()
            }
        }
    }


    // Get latest return code
    var pastAppointmentResult: ActivityResultLauncher<Intent> = this.registerForActivityResult(ActivityResultContracts.StartActivityForResult()){
        // Passes the child activity's outcome through as this activity's own result. A canceled
        // child with action "1" forwards "1". A successful child forwards its "updated" int
        // (default 0) and a "yes" marker when it sent "added". A result without data becomes
        // RESULT_OK with action "0". Registering as a field initializer means the launcher exists
        // before the activity starts, which the Activity Result API requires.
        result ->
            var intent = Intent()
            if (result != null){
                if (result.data != null){
                    var data = result.data
                    var args = if (data!!.extras != null) result.data!!.extras else null

                    if (result.resultCode == RESULT_CANCELED){
                        if(args!!.getString("action") == "1") {
                            intent.putExtra("action","1")
                            setResult(RESULT_CANCELED,intent)
                        } else {
                            intent.putExtra("action","0")
                            setResult(RESULT_CANCELED,intent)
                        }
                    } else {
                        intent.putExtra("action","0")
                        intent.putExtra("updated",data!!.getIntExtra("updated",0))
                        if (data.hasExtra("added")){
                            intent.putExtra("added","yes")
                        }
                        setResult(RESULT_OK,intent)
                    }
                }else{
                    intent.putExtra("action","0")
                    setResult(RESULT_OK,intent)
                }
            }
    }

    // Parameter order must match the indexes read in doInBackground: 0 URL, 1 device_id, 2 token,
    // 3 customer_id, 4 appointment_type_id, 5 search, 6 month, 7 year. With page 3 the URL ends in
    // "archive-appointments/3".
    fun FunGetFirstArchiveAppointment(){
        MoreData = true
        GetFirstArchiveAppointment().execute(PublicFun.api_link + "sales_person/archive-appointments/" + page,PublicFun.device_id,PublicFun.token,customer_id,appointment_type_id,search,current_month.toString(),current_year.toString())
    }

    // Builds the same request as FunGetFirstArchiveAppointment, but its task appends to the list
    // and shows no loading dialog.
    fun loadMore(){
        GetArchiveAppointment().execute(PublicFun.api_link + "sales_person/archive-appointments/" + page,PublicFun.device_id,PublicFun.token,customer_id,appointment_type_id,search,current_month.toString(),current_year.toString())
    }


    // Uses the registered launcher, so the SearchCustomer result returns to the callback above.
    override fun onArchiveItemClick() {
        var intent = Intent(this@ArchiveAppointmentActivity, SearchCustomer::class.java)
        pastAppointmentResult.launch(intent)
    }

    // The appointment is looked up through the row layout's tag, read as an index into
    // appointments_arraylist, not through the arrayList parameter, so the tag must hold that row's
    // list position. The details screen is started with startActivity, so no result comes back
    // from it.
    override fun onArchiveSingleItemClick(view: View, arrayList: ArrayList<AppointmentObject>) {
        var rl = view.findViewById<RelativeLayout>(R.id.archive_appointment_row_rl)
        var title = view.findViewById<TextView>(R.id.archive_appointment_row_title).text
        var rlTag = rl.getTag().toString()
        var appointmentObject = appointments_arraylist.get(rlTag.toInt())
        var intent = Intent(this@ArchiveAppointmentActivity, ArchiveAppointmentDetails::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("result",appointmentObject as java.io.Serializable)
        intent.putExtra("subject",title)

        startActivity(intent)
    }

    // Same as the single-item case, but it reads the tag and title from the multi-row layout's
    // view ids.
    override fun onArchiveMultipleItemClick(view: View, arrayList: ArrayList<AppointmentObject>) {
        var rs = view.findViewById<RelativeLayout>(R.id.archive_appointment_rows_rl)
        var title = view.findViewById<TextView>(R.id.archive_appointment_rows_start_title).text
        var rsTag = rs.getTag().toString()
        var appointmentObject = appointments_arraylist.get(rsTag.toInt())
        var intent = Intent(this@ArchiveAppointmentActivity, ArchiveAppointmentDetails::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("result",appointmentObject as java.io.Serializable)
        intent.putExtra("subject",title)

        startActivity(intent)
    }

    // First-page loader: it shows the loading dialog, posts the filters, then replaces the list
    // and, only once, fills the filter spinners.
    inner class GetFirstArchiveAppointment : AsyncTask<String, String, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            onOpenLoadingWindow()
        }

        /**
         * Runs off the main thread. After a malformed URL or an I/O failure it returns "", which
         * makes the JSONObject constructor in onPostExecute throw, so parsing ends in its catch.
         */
        override fun doInBackground(vararg params: String): String? {
            try {
                val url = URL(params[0])
                val conn = url.openConnection()
                conn.setReadTimeout(8000)
                conn.setConnectTimeout(8000)
                // On an HttpURLConnection, enabling output makes the request a POST.
                conn.setDoOutput(true)

                conn.connect()

                // Builds a form-encoded body: each key and value is URL-encoded as UTF-8 and pairs
                // are joined with "&", so a search of "a b" is sent as "search=a+b".
                var data = URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(params[1], "UTF-8")
                data += "&" + URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(params[2], "UTF-8")
                data += "&" + URLEncoder.encode("customer_id", "UTF-8") + "=" + URLEncoder.encode(params[3], "UTF-8")
                data += "&" + URLEncoder.encode("appointment_type_id", "UTF-8") + "=" + URLEncoder.encode(params[4], "UTF-8")
                data += "&" + URLEncoder.encode("search", "UTF-8") + "=" + URLEncoder.encode(params[5], "UTF-8")
                data += "&" + URLEncoder.encode("month", "UTF-8") + "=" + URLEncoder.encode(params[6], "UTF-8")
                data += "&" + URLEncoder.encode("year", "UTF-8") + "=" + URLEncoder.encode(params[7], "UTF-8")

                val wr = OutputStreamWriter(conn.getOutputStream())
                wr.write(data)
                // Flushing pushes the buffered form text to the connection before the response
                // stream is requested.
                wr.flush()

                var responseStream =conn.getInputStream()

                // Read Server Response
                return TranslateStream.streamToString(responseStream)
            } catch (e1: MalformedURLException) {
                e1.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return ""
        }

        override fun onPostExecute(result: String?){
            super.onPostExecute(result)

            // Clearing before parsing is what makes each first-page request replace the list
            // instead of adding to it; the adapter is told at once, so a failed reply leaves no
            // rows pointing past the list.
            appointments_arraylist.clear()
            aaAdapter!!.notifyDataSetChanged()

            onDismissLoadingWindow()
            try {
                var jsonObject = JSONObject(result)
                // A status of 0 is passed to PublicFun.OnFailAsyncTask; if the data object's
                // error_code is also 1003, the parent gets action "1" and the activity closes.
                if(jsonObject.getInt("status") == 0) {

                    PublicFun.OnFailAsyncTask(this@ArchiveAppointmentActivity,jsonObject)

                    if(jsonObject.getJSONObject("data").getInt("error_code") == 1003) {
                        // Report back to the parent activity and close
                        var intent = Intent()
                        intent.putExtra("action","1")
                        setResult(RESULT_CANCELED,intent)
                        finish()
                    }
                }else{
                    // getJSONObject and getJSONArray throw JSONException when a key is missing, so
                    // a response without any of these three arrays is parsed no further.
                    var appointments_jsonObject = jsonObject.getJSONObject("data")
                    var appointments = appointments_jsonObject.getJSONArray("appointments")
                    var customers = appointments_jsonObject.getJSONArray("customers")
                    var appointment_types = appointments_jsonObject.getJSONArray("appointment_types")

                    // Each getString throws when its key is absent, which stops parsing at that
                    // appointment.
                    for (i in 0.. appointments.length()-1){
                        var c = appointments.getJSONObject(i)
                        var appointment = AppointmentObject()
                        appointment.id = c.getString("id")
                        appointment.subject1 = c.getString("subject1")
                        appointment.subject2 = c.getString("subject2")
                        appointment.location = c.getString("location")
                        appointment.remark = c.getString("remark")
                        appointment.feedback = c.getString("feedback")
                        appointment.date1 = c.getString("date1")
                        appointment.date2 = c.getString("date2")
                        appointment.day1 = c.getString("day1")
                        appointment.day2 = c.getString("day2")
                        appointment.start_date = c.getString("start_date")
                        appointment.end_date = c.getString("end_date")
                        appointment.start_date_time = c.getString("start_date_time")
                        appointment.end_date_time = c.getString("end_date_time")
                        appointment.appointment_type_name = c.getString("appointment_type_name")
                        appointment.point = c.getString("point")
                        appointment.type = c.getString("type")
                        appointment.time1 = c.getString("time1")
                        appointment.time2 = c.getString("time2")
                        appointment.customer_name = c.getString("customer_name")
                        appointment.customer_profile = c.getString("customer_profile")
                        appointment.customer_position = c.getString("customer_position")
                        appointment.customer_company_name = c.getString("customer_company_name")
                        appointments_arraylist.add(appointment)
                    }

                    // Built only on the first successful response, because later requests find the
                    // list non-empty; the "None" entry at index 0 carries id "0".
                    if (customers_arraylist.size == 0){
                        for (i in 0..customers.length()-1){
                            var c = customers.getJSONObject(i)
                            var customer = CustomerObject()
                            customer.id = c.getString("id")
                            customer.name = c.getString("name")
                            customers_arraylist.add(customer)
                        }
                        var none = CustomerObject()
                        none.id = "0"
                        none.name = "None"
                        customers_arraylist.add(0,none)
                        dialog_filter_archive!!.findViewById<Spinner>(R.id.archive_appointment_filter_customer).adapter = ArchiveFilterCustomerSpinnerAdapter(this@ArchiveAppointmentActivity,customers_arraylist)
                    }
                    // Same one-time fill for appointment types, also with a "None" entry of id "0"
                    // at index 0.
                    if (appointment_types_arraylist.size == 0){
                        for (i in 0..appointment_types.length()-1){
                            var c = appointment_types.getJSONObject(i)
                            var appointmentType = AppointmentTypesObject()
                            appointmentType.id = c.getString("id")
                            appointmentType.merchant_id = c.getString("merchant_id")
                            appointmentType.name = c.getString("name")
                            appointmentType.description = c.getString("description")
                            appointmentType.point = c.getString("point")
                            appointmentType.active = c.getString("active")
                            appointmentType.created_at = c.getString("created_at")
                            appointmentType.updated_at = c.getString("updated_at")
                            appointmentType.deleted_at = c.getString("deleted_at")
                            appointment_types_arraylist.add(appointmentType)
                        }
                        var none = AppointmentTypesObject()
                        none.id = "0"
                        none.name = "None"
                        appointment_types_arraylist.add(0,none)
                        dialog_filter_archive!!.findViewById<Spinner>(R.id.archive_appointment_filter_status).adapter = ArchiveFilterCustomerStatusSpinnerAdapter(this@ArchiveAppointmentActivity,appointment_types_arraylist)
                    }
                    // For an empty result, a single placeholder with type "0" and no other fields
                    // set becomes the adapter's only row.
                    if (appointments.length() == 0){
                        var empty = AppointmentObject()
                        empty.type = "0"
                        appointments_arraylist.add(empty)
                    }
                    // One notification after every change, so the RecyclerView redraws from the
                    // finished list.
                    aaAdapter!!.notifyDataSetChanged()
                }
            }catch (e: JSONException){
                e.printStackTrace()
            }
        }
    }


    // Next-page loader called by loadMore. It has no onPreExecute, so no loading dialog is shown,
    // and it appends to the list without clearing it.
    inner class GetArchiveAppointment : AsyncTask<String, String, String>() {
        /**
         * Sends the same body as the first-page task, with the page number already included in
         * params[0].
         */
        override fun doInBackground(vararg params: String): String? {
            try {
                val url = URL(params[0])
                val conn = url.openConnection()
                conn.setReadTimeout(8000)
                conn.setConnectTimeout(8000)
                conn.setDoOutput(true)

                conn.connect()

                var data = URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(params[1], "UTF-8")
                data += "&" + URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(params[2], "UTF-8")
                data += "&" + URLEncoder.encode("customer_id", "UTF-8") + "=" + URLEncoder.encode(params[3], "UTF-8")
                data += "&" + URLEncoder.encode("appointment_type_id", "UTF-8") + "=" + URLEncoder.encode(params[4], "UTF-8")
                data += "&" + URLEncoder.encode("search", "UTF-8") + "=" + URLEncoder.encode(params[5], "UTF-8")
                data += "&" + URLEncoder.encode("month", "UTF-8") + "=" + URLEncoder.encode(params[6], "UTF-8")
                data += "&" + URLEncoder.encode("year", "UTF-8") + "=" + URLEncoder.encode(params[7], "UTF-8")

                val wr = OutputStreamWriter(conn.getOutputStream())
                wr.write(data)
                wr.flush()

                var responseStream =conn.getInputStream()

                // Read Server Response
                return TranslateStream.streamToString(responseStream)
            } catch (e1: MalformedURLException) {
                e1.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return ""
        }

        override fun onPostExecute(result: String?){
            super.onPostExecute(result)
            try {
                var jsonObject = JSONObject(result)
                // Failure handling matches the first-page task, including the action "1" result
                // and finish on error code 1003.
                if(jsonObject.getInt("status") == 0) {

                    PublicFun.OnFailAsyncTask(this@ArchiveAppointmentActivity,jsonObject)

                    if(jsonObject.getJSONObject("data").getInt("error_code") == 1003) {
                        // Report back to the parent activity and close
                        var intent = Intent()
                        intent.putExtra("action","1")
                        setResult(RESULT_CANCELED,intent)
                        finish()
                    }
                }else{
                    var appointments_jsonObject = jsonObject.getJSONObject("data")
                    var appointments = appointments_jsonObject.getJSONArray("appointments")
                    // An empty page marks the end of the data; the list keeps its rows and the
                    // loop below adds nothing.
                    if (appointments.length() == 0){
                        // No more data to be loaded
                        MoreData = false
                    }
                    // New appointments are added after the existing rows, so list positions that
                    // earlier row tags refer to stay the same.
                    for (i in 0.. appointments.length()-1){
                        var c = appointments.getJSONObject(i)
                        var appointment = AppointmentObject()
                        appointment.id = c.getString("id")
                        appointment.subject1 = c.getString("subject1")
                        appointment.subject2 = c.getString("subject2")
                        appointment.location = c.getString("location")
                        appointment.remark = c.getString("remark")
                        appointment.feedback = c.getString("feedback")
                        appointment.date1 = c.getString("date1")
                        appointment.date2 = c.getString("date2")
                        appointment.day1 = c.getString("day1")
                        appointment.day2 = c.getString("day2")
                        appointment.start_date = c.getString("start_date")
                        appointment.end_date = c.getString("end_date")
                        appointment.start_date_time = c.getString("start_date_time")
                        appointment.end_date_time = c.getString("end_date_time")
                        appointment.appointment_type_name = c.getString("appointment_type_name")
                        appointment.point = c.getString("point")
                        appointment.type = c.getString("type")
                        appointment.time1 = c.getString("time1")
                        appointment.time2 = c.getString("time2")
                        appointment.customer_name = c.getString("customer_name")
                        appointment.customer_profile = c.getString("customer_profile")
                        appointment.customer_position = c.getString("customer_position")
                        appointment.customer_company_name = c.getString("customer_company_name")
                        appointments_arraylist.add(appointment)
                    }
                    aaAdapter!!.notifyDataSetChanged()
                }
            }catch (e: JSONException){
                e.printStackTrace()
            }
        }
    }
}
