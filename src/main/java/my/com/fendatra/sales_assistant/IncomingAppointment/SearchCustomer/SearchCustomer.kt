/*
 * Lets a sales person search customers and book an appointment for one of them, talking to a
 * server through three AsyncTask subclasses. Each task POSTs a form-encoded device_id and token
 * plus its own fields, then parses a JSON reply that carries a status flag. onCreate builds the
 * bottom-sheet form and calls getCustomerList, which fetches appointment types and runs the
 * customer search. Whichever of those two succeeds first creates the SearchCustomerAdapter over
 * the activity's two lists, and later results only refill those same lists and notify it. Tapping
 * a row opens CustomerView, while the adapter's booking callback fills the bottom sheet, whose
 * confirm button checks the form and starts AddAppointment. Outcomes reach the caller through
 * setResult: action "0" by default, action "1" on error code 1003 or when CustomerView returns it,
 * and RESULT_OK with extras after a booking or a successful CustomerView.
 */
package my.com.fendatra.sales_assistant.IncomingAppointment.SearchCustomer

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.app.TimePickerDialog.OnTimeSetListener
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.BottomSheetCallback
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.io.IOException
import java.io.OutputStreamWriter
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.util.Calendar

import my.com.fendatra.sales_assistant.Adapter.SpinnerAdapter
import my.com.fendatra.sales_assistant.Customer.CustomerView.CustomerView
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.General.TranslateStream
import my.com.fendatra.sales_assistant.IncomingAppointment.IncomingAppointmentFragmentCustomers.Companion.dialog_add_appointment_bs
import my.com.fendatra.sales_assistant.IncomingAppointment.SearchCustomer.Adapter.SearchCustomerAdapter
import my.com.fendatra.sales_assistant.Object.CustomerObject
import my.com.fendatra.sales_assistant.R

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements its own click, editor-action, text-watcher and adapter callbacks, so `this` is the
 * listener handed to the search box, the result adapter, and the bottom-sheet fields and buttons.
 */
class SearchCustomer : AppCompatActivity(),View.OnClickListener,TextView.OnEditorActionListener,SearchCustomerAdapter.SearchedCustomerClick,TextWatcher {
    /**
     * The same list instance is handed to SearchCustomerAdapter. The tasks clear and refill it in
     * place, so reassigning it would leave the adapter showing a stale list.
     */
    var customers_arraylist = arrayListOf<CustomerObject>()
    /**
     * Sent as search_key. It is set only from the search box on the IME search action, and cleared
     * by the no-result button.
     */
    var search_key = ""
    var sca: SearchCustomerAdapter? = null
    /**
     * Holds one map per appointment type, keyed id, merchant_id, name, description, point, active,
     * created_at, updated_at and deleted_at. It is shared by reference with the result adapter and
     * the type spinner, and is also sent to CustomerView.
     */
    var appointment_types_arraylist  = arrayListOf<HashMap<String, String>>()
    var add_appointment_behavior: BottomSheetBehavior<View>? = null
    var add_appointment_view: View? = null
    var dpd: DatePickerDialog? = null
    var tpd: TimePickerDialog? = null
    /**
     * Read once when the activity object is built, so the date and time pickers open at that
     * moment rather than at the time of the tap.
     */
    val currentCalendar: Calendar = Calendar.getInstance()
    val day = currentCalendar[Calendar.DAY_OF_MONTH]
    val month = currentCalendar[Calendar.MONTH]
    val year = currentCalendar[Calendar.YEAR]
    val hour = currentCalendar[Calendar.HOUR_OF_DAY]
    val minute = currentCalendar[Calendar.MINUTE]
    /**
     * Holds whatever id the type spinner last reported. It survives across rebuilt sheets and is
     * sent as appointment_type_id.
     */
    var appointment_type_id = ""
    /**
     * Set from the start field only when that field is non-blank. The conversion is done by
     * PublicFun.DateTimeToTimeStamp.
     */
    var startTimeInSeconds : Long? = null
    var loadingDialog: Dialog? = null
    /**
     * Builds the loading dialog only once, and later calls keep the first instance. Open and
     * dismiss below do nothing until this has run, so onCreate calls it before any task starts.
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
        setContentView(R.layout.search_customer)
        findViewById<TextView>(R.id.search_customer_back).typeface = PublicFun.tf
        findViewById<TextView>(R.id.search_customer_back).setOnClickListener(this)
        findViewById<EditText>(R.id.search_customer_row_name).setSingleLine()
        findViewById<EditText>(R.id.search_customer_row_name).imeOptions = EditorInfo.IME_ACTION_SEARCH
        findViewById<EditText>(R.id.search_customer_row_name).setOnEditorActionListener(this)
        findViewById<RecyclerView>(R.id.search_customer_rv).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.search_customer_rv).layoutManager = LinearLayoutManager(this)
        findViewById<Button>(R.id.no_result_button).text = "Search"
        findViewById<Button>(R.id.no_result_button).setOnClickListener(this)
        onCreateLoadingWindow(this)
        // The top padding equals the status bar height so the layout starts below it; the sides
        // get 5 px.
        findViewById<LinearLayout>(R.id.search_customer_main).setPadding(5, statusBarHeight,5,0)
        // Built before any row can offer booking, because onClick and afterTextChanged read
        // dialog_add_appointment_bs and would fail with `!!` if it were still null.
        generateAppDialog()
        getCustomerList()
        // Sets the default outcome: if the user simply leaves, the caller gets RESULT_CANCELED
        // with action "0". Later setResult calls replace it.
        val resultIntent = Intent()
        resultIntent.putExtra("action",0.toString())
        setResult(Activity.RESULT_CANCELED, resultIntent)
    }

    /**
     * Starts both loads. AsyncTask.execute queues tasks one after another on the default serial
     * executor, so the types request runs before the search. AddAppointment calls this again after
     * a booking to refresh both lists.
     */
    fun getCustomerList(){
        get_add_appointment_company_fields().execute(PublicFun.api_link+"sales_person/new-appointment-details", PublicFun.device_id, PublicFun.token)
        GetSearchCustomerFun()
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.search_customer_back -> {
                CloseSoftKeyboard()
                finish()
            }
            R.id.no_result_button->{
                // Clears the query in both the field and search_key, then reruns the search with
                // that empty key.
                search_key = ""
                findViewById<EditText>(R.id.search_customer_row_name).setText("")
                GetSearchCustomerFun()
            }
            // Add Appointment
            R.id.add_appointment_start_date->{
                    // Chains two pickers. Choosing a date opens a time picker, and only choosing
                    // the time writes text into the start field; that write then clears the
                    // field's error through afterTextChanged.
                    dpd = DatePickerDialog(
                        this,
                        { view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int ->
                            val month = monthOfYear + 1
                            // DatePicker months are zero-based, so month is shifted by one:
                            // monthOfYear 2 is written as 3. The text has the form year-month-day
                            // hour:minute:00, with hour and minute passed through
                            // PublicFun.convertDate. The hour and minute arguments below are the
                            // activity's creation-time fields, and false asks for a 12-hour
                            // picker.
                            tpd =
                                TimePickerDialog(
                                    this,
                                    OnTimeSetListener { view1: TimePicker?, hourOfDay: Int, minute: Int ->
                                        dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_start_date)!!.setText(
                                            "" + year + "-" + month + "-" + dayOfMonth + " " + PublicFun.convertDate(
                                                hourOfDay
                                            ) + ":" + PublicFun.convertDate(minute) + ":00"
                                        )
                                    },
                                    hour,
                                    minute,
                                    false
                                )
                            tpd!!.show()
                        },
                        year,
                        month,
                        day
                    )
                dpd!!.show()
            }
            R.id.add_appointment_confirm->{
                // v is the confirm button itself, and findViewById on a view whose id matches
                // returns that view. So this reads the customer id tag set in
                // onGenerateAddAppointmentDialog.
                val customer_id = v.findViewById<TextView>(R.id.add_appointment_confirm).tag.toString()
                val subject = dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_subject)!!.text
                    .toString()
                val start_date_time = dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_start_date)!!.text
                    .toString()
                val location = dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_location)!!.text
                    .toString()
                val remark = dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_remark)!!.text
                    .toString()
                // All three checks always run, so every empty required field gets its own "Please
                // Fill Up" marker in one pass. Remark is not checked and may be empty.
                var isNotValid = false
                if(start_date_time.trim().isEmpty()){
                    dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_start_date)!!.error = "Please Fill Up"
                    isNotValid = true
                }else{
                    // Converted only for non-blank input. On a blank start the previous value
                    // stays, but no request is sent because isNotValid is true.
                    startTimeInSeconds = PublicFun.DateTimeToTimeStamp(start_date_time)
                }
                if(subject.trim().isEmpty()){
                    dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_subject)!!.error = "Please Fill Up"
                    isNotValid = true
                }
                if(location.trim().isEmpty()){
                    dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_location)!!.error = "Please Fill Up"
                    isNotValid = true
                }
                if(isNotValid){
                    Toast.makeText(this, "Please fill up the necessary information", Toast.LENGTH_SHORT).show()
                }else{
                    // The parameter order must match the param indexes in
                    // AddAppointment.doInBackground.
                    AddAppointment().execute(PublicFun.api_link+"sales_person/new-appointment", PublicFun.device_id,
                        PublicFun.token,subject,startTimeInSeconds.toString(), appointment_type_id,location,remark, customer_id)
                }
            }
            R.id.add_appointment_close->{
                dialog_add_appointment_bs!!.dismiss()
            }
        }
    }
    /**
     * Handles only the CustomerView request. On RESULT_OK it reruns the search and reports
     * RESULT_OK onward, copying the integer "updated" extra when present; this replaces any
     * earlier result intent, including one carrying "added". Otherwise an "action" of "1" is
     * passed to the caller unchanged and this screen closes too.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == PublicFun.INTENT_MAKE_APPOINTMENT){
            if(resultCode == Activity.RESULT_OK){
                GetSearchCustomerFun()
                val resultIntent = Intent()
                if(data != null && data.hasExtra("updated")) {
                    resultIntent.putExtra("updated", data.getIntExtra("updated",0))
                }
                setResult(Activity.RESULT_OK, resultIntent)
            } else if(data!!.getStringExtra("action") == "1") {
                setResult(Activity.RESULT_CANCELED, data)
                finish()
            }
        }
    }
    /**
     * Searches only on the IME search action, reading the field at that moment. It returns true
     * for every action, so each editor action counts as handled.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if(actionId == EditorInfo.IME_ACTION_SEARCH){
            search_key = findViewById<EditText>(R.id.search_customer_row_name).text.toString()
            GetSearchCustomerFun()
        }
        return true
    }

    /**
     * search_key must be set before this is called. The argument order matches the indexes read in
     * GetSearchCustomer.doInBackground: url, device_id, token, search_key.
     */
    fun GetSearchCustomerFun(){
        GetSearchCustomer().execute(PublicFun.api_link+"sales_person/customers/search",PublicFun.device_id,PublicFun.token,search_key)
    }

    /**
     * Runs one search: it empties the shared list before the request, POSTs the query, and in
     * onPostExecute refills the list or switches to the empty view.
     */
    internal inner class GetSearchCustomer : AsyncTask<String, String, String>(){
        override fun onPreExecute() {
            super.onPreExecute()
            onOpenLoadingWindow()
            // The list is emptied before the request returns. The adapter shares this list, so it
            // is told at once and onPostExecute notifies it again once the list is refilled.
            customers_arraylist.clear()
            sca?.notifyDataSetChanged()
        }

        /**
         * Writes the body from param[1] device_id, param[2] token and param[3] search_key, each
         * URL-encoded as UTF-8 and joined by &. For example, a key "A & B" is sent as
         * search_key=A+%26+B. The connect and read waits are each capped at 8000 ms. On a bad URL
         * or an I/O error it returns an empty string, which JSONObject rejects in onPostExecute;
         * that lands in the JSONException catch, so the list stays empty.
         */
        override fun doInBackground(vararg param: String): String {
            try {
                val url = URL(param[0])
                val conn = url.openConnection()
                conn.readTimeout = 8000
                conn.connectTimeout = 8000
                conn.doOutput = true
                conn.connect()
                val postData =  URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(param[1], "UTF-8")+"&"+
                        URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(param[2], "UTF-8")+"&"+
                        URLEncoder.encode("search_key", "UTF-8") + "=" + URLEncoder.encode(param[3], "UTF-8")
                val wr = OutputStreamWriter(conn.getOutputStream())
                wr.write(postData)
                wr.flush()
                val inputStream = conn.inputStream
                return TranslateStream.streamToString(inputStream)
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return ""
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            onDismissLoadingWindow()
            try {
                val jsonObject = JSONObject(result)
                // Status 0 is the failure path: PublicFun.OnFailAsyncTask handles the reply, then
                // data is read as an object holding error_code. Any other status is success, with
                // data read as an array of customers.
                if (jsonObject.getInt("status") == 0) {
                    PublicFun.OnFailAsyncTask(this@SearchCustomer,jsonObject)
                    val data = jsonObject.getJSONObject("data")
                    // Error code 1003 reports action 1 to the caller and closes this screen
                    if(data.getInt("error_code")==1003){
                        val intent = Intent()
                        intent.putExtra("action", 1.toString())
                        setResult(RESULT_CANCELED,intent)
                        finish()
                    }
                } else {
                    val data = jsonObject.getJSONArray("data")
                    // Every field is read with getString, so a missing key throws JSONException
                    // and ends the loop. Rows added before that point stay in the list, but the
                    // visibility and adapter steps below are skipped.
                    for (i in 0 until data.length()) {
                        val dt = data.getJSONObject(i)
                        val customerObject = CustomerObject()
                        customerObject.id = dt.getString("id")
                        customerObject.company_id = dt.getString("company_id")
                        customerObject.customer_name = dt.getString("name")
                        customerObject.profile = dt.getString("profile")
                        customerObject.company_name = dt.getString("company_name")
                        customerObject.last_appointment = dt.getString("last_appointment")
                        customers_arraylist.add(customerObject)
                    }
                    // An empty result hides the list, shows result_empty and hides the keyboard.
                    if(customers_arraylist.isEmpty()){
                        findViewById<RecyclerView>(R.id.search_customer_rv).visibility = View.GONE
                        findViewById<View>(R.id.result_empty).visibility = View.VISIBLE
                        CloseSoftKeyboard()
                    }else {
                        findViewById<RecyclerView>(R.id.search_customer_rv).visibility = View.VISIBLE
                        findViewById<View>(R.id.result_empty).visibility = View.GONE
                        // The adapter is created once, by whichever of this task or the types task
                        // succeeds first. Both pass the same two lists, so every later result only
                        // needs a notify.
                        if (sca != null) {
                            sca!!.notifyDataSetChanged()
                        } else {
                            sca = SearchCustomerAdapter(this@SearchCustomer, customers_arraylist,appointment_types_arraylist,this@SearchCustomer)
                            findViewById<RecyclerView>(R.id.search_customer_rv).adapter = sca
                            onSetItemClickEvent()
                        }
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Registers this activity for row clicks. sca must already be non-null, which is why this is
     * called only right after the adapter is created.
     */
    private fun onSetItemClickEvent() {
        sca!!.onSetItemClickEvent(this)
    }


    /**
     * The row index comes from the tag on the row's LinearLayout and selects from
     * customers_arraylist; the passed arrayList is not used. CustomerView starts for result with
     * INTENT_MAKE_APPOINTMENT, so onActivityResult receives its outcome.
     */
    override fun onSearchCustomerItemClick(view: View, arrayList: ArrayList<CustomerObject>) {

        val position = view.findViewById<LinearLayout>(R.id.search_customer_row_ll).tag.toString()
        val customerObject = customers_arraylist[position.toInt()]
        val intent = Intent(this, CustomerView::class.java)
        intent.putExtra("result",customerObject)
        intent.putExtra("appointment_types_arraylist",appointment_types_arraylist)
        startActivityForResult(intent,PublicFun.INTENT_MAKE_APPOINTMENT)

    }

    /**
     * The start field is filled by the pickers rather than typed. This watcher, registered in
     * generateAppDialog, clears the field's "Please Fill Up" error as soon as it holds non-blank
     * text.
     */
    override fun afterTextChanged(p0: Editable?) {
        val edt = dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_start_date)!!
            .text
        if(edt.trim().isNotEmpty()){
            dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_start_date)!!.error = null
        }
    }

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
    }

    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

    }

    /**
     * Rebuilds the sheet through generateAppDialog on every booking, so earlier input and errors
     * are gone. The customer index comes from the tag on the row's appointment view.
     */
    override fun onGenerateAddAppointmentDialog(view: View) {
        generateAppDialog()
        val position = view.findViewById<TextView>(R.id.search_customer_row_appointment).tag.toString().toInt()
        val customerObject = customers_arraylist[position]

        dialog_add_appointment_bs!!.findViewById<TextView>(R.id.add_appointment_close)!!.typeface = PublicFun.tf
        // Picasso loads the customer's profile URL into the avatar asynchronously.
        Picasso.get().load(customerObject.profile).into(
            dialog_add_appointment_bs!!.findViewById<CircleImageView>(R.id.add_appointment_cus_image)
        )
        dialog_add_appointment_bs!!.findViewById<TextView>(R.id.add_appointment_cus_name)!!.text = customerObject.customer_name
        dialog_add_appointment_bs!!.findViewById<TextView>(R.id.add_appointment_cus_company_name)!!.text = customerObject.company_name
        dialog_add_appointment_bs!!.findViewById<Spinner>(R.id.add_appointment_type)!!.adapter =
            SpinnerAdapter(this, appointment_types_arraylist)
        dialog_add_appointment_bs!!.findViewById<Spinner>(R.id.add_appointment_type)!!.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            // Stores the selected row's item id as text, which is whatever
            // SpinnerAdapter.getItemId returns for that row.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                appointment_type_id = id.toString()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        dialog_add_appointment_bs!!.findViewById<TextView>(R.id.add_appointment_close)!!.setOnClickListener(this)
        dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_start_date)!!.setOnClickListener(this)
        dialog_add_appointment_bs!!.findViewById<Button>(R.id.add_appointment_confirm)!!.setOnClickListener(this)
        // The customer id travels on the confirm button's tag and is read back in onClick.
        dialog_add_appointment_bs!!.findViewById<Button>(R.id.add_appointment_confirm)!!.tag = customerObject.id
        dialog_add_appointment_bs!!.show()
    }
    /**
     * Loads appointment types. It empties the shared type list before the request, then refills it
     * from data.appointment_types.
     */
    internal inner class get_add_appointment_company_fields : AsyncTask<String, String, String>(){
        override fun onPreExecute() {
            super.onPreExecute()
            onOpenLoadingWindow()
            appointment_types_arraylist.clear()
        }

        /**
         * Has the same request shape as the search, but the body carries only param[1] device_id
         * and param[2] token. It returns an empty string on failure, which then ends in the
         * JSONException catch below.
         */
        override fun doInBackground(vararg param: String): String {
            try {
                val url = URL(param[0])
                val conn = url.openConnection()
                conn.readTimeout = 8000
                conn.connectTimeout = 8000
                conn.doOutput = true
                conn.connect()
                val postData =  URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(param[1], "UTF-8")+"&"+
                        URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(param[2], "UTF-8")
                val wr = OutputStreamWriter(conn.getOutputStream())
                wr.write(postData)
                wr.flush()
                val inputStream = conn.inputStream
                return TranslateStream.streamToString(inputStream)
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return ""
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            onDismissLoadingWindow()
            try {
                val jsonObject = JSONObject(result)
                val status = jsonObject.getInt("status")
                if (status == 0) {
                    PublicFun.OnFailAsyncTask(this@SearchCustomer,jsonObject)
                    val data = jsonObject.getJSONObject("data")
                    // Error code 1003 reports action 1 to the caller and closes this screen
                    if(data.getInt("error_code")==1003){
                        val intent = Intent()
                        intent.putExtra("action", 1.toString())
                        setResult(RESULT_CANCELED,intent)
                        finish()
                    }
                } else {
                    // On success, data is an object whose appointment_types array yields one
                    // string map per type. getString throws on a missing key, which aborts the
                    // rest of the loop and leaves earlier entries in the list.
                    val data = jsonObject.getJSONObject("data")
                    val appointment_types = data.getJSONArray("appointment_types")
                    for (i in 0 until appointment_types.length()) {
                        val appointmentType = appointment_types.getJSONObject(i)
                        val map = HashMap<String, String>()
                        map["id"] = appointmentType.getString("id")
                        map["merchant_id"] = appointmentType.getString("merchant_id")
                        map["name"] = appointmentType.getString("name")
                        map["description"] = appointmentType.getString("description")
                        map["point"] = appointmentType.getString("point")
                        map["active"] = appointmentType.getString("active")
                        map["created_at"] = appointmentType.getString("created_at")
                        map["updated_at"] = appointmentType.getString("updated_at")
                        map["deleted_at"] = appointmentType.getString("deleted_at")
                        appointment_types_arraylist.add(map)
                    }
                    // Uses the same lazy creation as the search task. If this task finishes first,
                    // the adapter starts over the customer list the search has already emptied,
                    // and the search's notify later shows the rows.
                    if (sca != null) {
                        sca!!.notifyDataSetChanged()
                    } else {
                        sca = SearchCustomerAdapter(
                            this@SearchCustomer,
                            customers_arraylist,
                            appointment_types_arraylist,
                            this@SearchCustomer
                        )
                        findViewById<RecyclerView>(R.id.search_customer_rv).adapter = sca
                        onSetItemClickEvent()
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Submits one booking. The argument indexes are fixed by the call in onClick.
     */
    internal inner class AddAppointment : AsyncTask<String, String, String>(){
        override fun onPreExecute() {
            super.onPreExecute()
            onOpenLoadingWindow()
        }

        override fun doInBackground(vararg param: String): String {
            try {
                val url = URL(param[0])
                val conn = url.openConnection()
                conn.readTimeout = 8000
                conn.connectTimeout = 8000
                conn.doOutput = true
                conn.connect()
                // The body has eight fields from param[1] to param[8]. start_date_time carries
                // startTimeInSeconds as text, and appointment_type_id carries the spinner's last
                // reported id.
                val postData =  URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(param[1], "UTF-8")+"&"+
                        URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(param[2], "UTF-8")+"&"+
                        URLEncoder.encode("subject", "UTF-8") + "=" + URLEncoder.encode(param[3], "UTF-8")+"&"+
                        URLEncoder.encode("start_date_time", "UTF-8") + "=" + URLEncoder.encode(param[4], "UTF-8")+"&"+
                        URLEncoder.encode("appointment_type_id", "UTF-8") + "=" + URLEncoder.encode(param[5], "UTF-8")+"&"+
                        URLEncoder.encode("location", "UTF-8") + "=" + URLEncoder.encode(param[6], "UTF-8")+"&"+
                        URLEncoder.encode("remark", "UTF-8") + "=" + URLEncoder.encode(param[7], "UTF-8")+"&"+
                        URLEncoder.encode("customer_id", "UTF-8") + "=" + URLEncoder.encode(param[8], "UTF-8")
                val wr = OutputStreamWriter(conn.getOutputStream())
                wr.write(postData)
                wr.flush()
                val inputStream = conn.inputStream
                return TranslateStream.streamToString(inputStream)
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return ""
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            onDismissLoadingWindow()
            try {
                val jsonObject = JSONObject(result)
                if (jsonObject.getInt("status") == 0) {
                    PublicFun.OnFailAsyncTask(this@SearchCustomer,jsonObject)
                    val data = jsonObject.getJSONObject("data")
                    // Error code 1003 reports action 1 to the caller and closes this screen
                    if(data.getInt("error_code")==1003){
                        val intent = Intent()
                        intent.putExtra("action", 1.toString())
                        setResult(RESULT_CANCELED,intent)
                        finish()
                    }
                } else {
                    // The success path reads data as a JSON array. If the server sends anything
                    // else there, JSONException is thrown at this point, and the toast, the result
                    // and the refresh below do not run.
                    val data = jsonObject.getJSONArray("data")
                    Toast.makeText(this@SearchCustomer, "Success", Toast.LENGTH_SHORT).show()
                    // Reports RESULT_OK with action "0" and added "yes", then closes the sheet and
                    // reloads both lists through getCustomerList.
                    val resultIntent = Intent()
                    resultIntent.putExtra("action",0.toString())
                    resultIntent.putExtra("added","yes")
                    setResult(Activity.RESULT_OK, resultIntent)
                    dialog_add_appointment_bs!!.dismiss()
                    getCustomerList()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    private fun generateAppDialog(){
        // Stored in a companion field of IncomingAppointmentFragmentCustomers, so the sheet is
        // shared statically and replaced each time this activity is created and before each booking.
        dialog_add_appointment_bs = BottomSheetDialog(this)
        add_appointment_view = View.inflate(this, R.layout.dialog_add_appointment, null)
        dialog_add_appointment_bs!!.setContentView(add_appointment_view!!)
        // After setContentView the inflated view sits inside the sheet container, and
        // BottomSheetBehavior.from needs that parent view.
        add_appointment_behavior = BottomSheetBehavior.from(add_appointment_view!!.parent as View)
        // Sets the peek height to the full screen height in pixels, so the sheet opens at its full
        // content height rather than partly collapsed.
        add_appointment_behavior!!.peekHeight = resources.displayMetrics.heightPixels
        // Uses this activity as the watcher, so afterTextChanged can clear the start-date error.
        dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_start_date)!!.addTextChangedListener(this)
        dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_subject)!!.setSingleLine()
        dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_subject)!!.imeOptions = EditorInfo.IME_ACTION_NEXT
        dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_location)!!.setSingleLine()
        dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_location)!!.imeOptions = EditorInfo.IME_ACTION_NEXT
        dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_remark)!!.setSingleLine()
        dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_remark)!!.imeOptions = EditorInfo.IME_ACTION_DONE
        add_appointment_behavior?.addBottomSheetCallback(object : BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Dragging the sheet fully down to the hidden state dismisses the dialog.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    dialog_add_appointment_bs!!.dismiss()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })
    }

    /**
     * Hides the keyboard only when some view holds focus; otherwise it does nothing.
     */
    fun CloseSoftKeyboard(){
        val view = this.currentFocus
        if (view != null) {
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Looks up Android's status_bar_height dimension by name. An identifier of 0 means it was not
     * found, and the getter then returns 0 px.
     */
    val statusBarHeight: Int
        get() {
            val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
            var result = 0
            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId)
            }
            return result
        }
}
