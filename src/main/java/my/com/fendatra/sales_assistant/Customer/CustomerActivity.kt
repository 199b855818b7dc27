/*
 * Shows the sales person's customers in a fragment and lets them open a customer's details or book
 * an appointment for one through a bottom sheet. Each load has two steps:
 * get_add_appointment_company_fields fetches the appointment types, and its onPostExecute then
 * starts GetCustomer, which refills the customer list. Both lists belong to the fragment and are
 * cleared and refilled in place, so CustomerAdapter and the sheet's spinner keep reading the same
 * objects. AddAppointment posts a validated sheet and, on success, runs the whole load again.
 * Every request is a form-encoded POST with device_id and token, and server error_code 1003 logs
 * the user out.
 */
package my.com.fendatra.sales_assistant.Customer

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.MalformedURLException
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder
import java.util.ArrayList
import java.util.Calendar
import my.com.fendatra.sales_assistant.Adapter.SpinnerAdapter
import my.com.fendatra.sales_assistant.Customer.Adapter.CustomerAdapter
import my.com.fendatra.sales_assistant.Customer.CustomerView.CustomerView
import my.com.fendatra.sales_assistant.General.MainActivity
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.General.TranslateStream
import my.com.fendatra.sales_assistant.Object.CustomerObject
import my.com.fendatra.sales_assistant.R
import org.json.JSONException
import org.json.JSONObject

/**
 * Fragment that serves as its own refresh listener, adapter row callback, click listener for the
 * sheet's buttons and text watcher for the location field. This is why onClick and
 * afterTextChanged must tell apart which sheet view fired them.
 */
class CustomerActivity : Fragment(), SwipeRefreshLayout.OnRefreshListener ,
    CustomerAdapter.CustomerItemEvent, View.OnClickListener, TextWatcher {

    /**
     * Views are looked up in onCreateView and then used with !! by every AsyncTask, so tasks must
     * only run while the view exists.
     */
    var customer_pb: ProgressBar? = null
    var customer_rv: RecyclerView? = null
    var customerAdapter: CustomerAdapter? = null
    var customer_srl: SwipeRefreshLayout? = null

    /**
     * One sheet is built per view creation and reused for every customer; addAppointmentPrompt
     * only rebinds its contents before showing it.
     */
    var add_appointment_view: View? = null
    var add_appointment_behavior: BottomSheetBehavior<View>? = null
    var dialog_add_appointment_bs: BottomSheetDialog? = null

    /**
     * Held in fields so the date callback can open the time picker after the date has been chosen.
     */
    var dpd: DatePickerDialog? = null

    var tpd: TimePickerDialog? = null

    /**
     * The same list instances are handed to CustomerAdapter in onCreateView, and the loaders
     * refill them rather than replace them, so notifyDataSetChanged sees the new rows.
     */
    var customer_arraylist: ArrayList<CustomerObject> = arrayListOf()
    var appointment_types_arraylist: ArrayList<HashMap<String, String>> = arrayListOf()

    /**
     * position is the row index taken from a clicked view's tag; appointment_type_id is the
     * appointment type id from the sheet's spinner, sent under the same name.
     */
    var position: String = ""
    var appointment_type_id: String = ""
    /**
     * Set only when the start date field is not empty, and sent as the start_date_time form value.
     */
    var startTimeInSeconds: Long? = null

    // Defaults for the date and time pickers, taken when the fragment is created
    val calendar: Calendar = Calendar.getInstance()
    val day = calendar[Calendar.DATE]
    val month = calendar[Calendar.MONTH]
    val year = calendar[Calendar.YEAR]
    val hour = calendar[Calendar.HOUR_OF_DAY]
    val minute = calendar[Calendar.MINUTE]

    /**
     * Wires the list and adapter, builds the add-appointment sheet, then starts the first load.
     * The sheet must exist before any row can call addAppointmentPrompt.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.activity_customer, container, false)

        customer_rv = view.findViewById(R.id.customer_rv)
        customer_pb = view.findViewById(R.id.customer_pb)
        customer_srl = view.findViewById(R.id.customer_srl)

        // Adapter changes never resize the RecyclerView itself, so layout can skip measuring it
        // again after each refill.
        customer_rv!!.setHasFixedSize(true)
        customer_rv!!.layoutManager = LinearLayoutManager(context)
        customerAdapter = CustomerAdapter(requireContext(), customer_arraylist, activity, appointment_types_arraylist)
        customer_rv!!.adapter = customerAdapter
        // Registers this fragment as the adapter's item callback before any data arrives, so the
        // first rows can already report clicks.
        onSetAdapterAction()

        customer_srl!!.setOnRefreshListener(this)

        dialogAddAppointmentBottomSheet()

        onInitialData()

        return view
    }

    /**
     * Starts the two-step load: appointment types first, then customers from that task's
     * onPostExecute. Types therefore always arrive before the customer list is refilled.
     */
    fun onInitialData() {
        get_add_appointment_company_fields().execute(
            PublicFun.api_link + "sales_person/new-appointment-details",
            PublicFun.device_id,
            PublicFun.token
        )
    }

    /**
     * The swipe indicator is turned off right away, since progress is shown by customer_pb while
     * the tasks run.
     */
    override fun onRefresh() {
        onInitialData()
        customer_srl!!.isRefreshing = false
    }

    /**
     * Inflates the add-appointment layout into a BottomSheetDialog and sets how it behaves. Later
     * code finds its views through the dialog, not through add_appointment_view.
     */
    fun dialogAddAppointmentBottomSheet() {
        dialog_add_appointment_bs = BottomSheetDialog(requireContext())
        add_appointment_view = View.inflate(requireContext(), R.layout.dialog_add_appointment, null)

        dialog_add_appointment_bs!!.setContentView(add_appointment_view!!)

        // BottomSheetBehavior is attached to the dialog's container, which is the parent of the
        // content view, not to the content view itself.
        add_appointment_behavior = BottomSheetBehavior.from(add_appointment_view!!.parent as View)
        // A peek height equal to the full screen height makes the sheet open fully expanded
        // instead of half open.
        add_appointment_behavior!!.peekHeight = requireContext().resources.displayMetrics.heightPixels

        dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_location)!!.addTextChangedListener(this)

        // Single-line fields with IME actions let the keyboard move from remark to start date to
        // subject and finish on subject.
        dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_remark)!!.setSingleLine()
        dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_remark)!!.imeOptions = EditorInfo.IME_ACTION_NEXT

        dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_start_date)!!.setSingleLine()
        dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_start_date)!!.imeOptions = EditorInfo.IME_ACTION_NEXT

        dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_subject)!!.setSingleLine()
        dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_subject)!!.imeOptions = EditorInfo.IME_ACTION_DONE

        // When the user drags the sheet fully away, the dialog is dismissed as well, so it does
        // not stay behind as an empty dialog.
        if (add_appointment_behavior != null) {
            add_appointment_behavior!!.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                }

                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    // React to state change
                    if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                        dialog_add_appointment_bs!!.dismiss()
                    }
                }
            })
        }
    }

    /**
     * Posts the current filters from the companion object, status id as status_id and name as
     * search_key, to the customers endpoint.
     */
    fun FunGetCustomer() {
        GetCustomer().execute(
            PublicFun.api_link + "sales_person/customers/1",
            PublicFun.device_id,
            PublicFun.token,
            filter_customer_status_id,
            filter_customer_name
        )
    }

    /**
     * Fetches the customer list and rebuilds customer_arraylist. The window is locked while it
     * runs and unlocked in onPostExecute.
     */
    inner class GetCustomer : AsyncTask<String, String, String>() {
        override fun onPreExecute() {
            super.onPreExecute()

            // Blocks touches until onPostExecute re-enables them, so the user cannot act on a list
            // that is being replaced.
            PublicFun.WindowDisableInteraction(activity)

            customer_pb!!.visibility = View.VISIBLE
            customer_rv!!.visibility = View.GONE
        }

        /**
         * params are, in order: URL, device_id, token, status_id, search_key. On a bad URL or any
         * I/O error the stack trace is printed and an empty string is returned.
         */
        override fun doInBackground(vararg params: String): String {
            var response = ""

            try {
                val url = URL(params[0])
                val conn: URLConnection = url.openConnection()
                conn.readTimeout = 8000
                conn.connectTimeout = 8000
                // Setting doOutput makes the HTTP connection send a request body, so the request
                // goes out as a POST.
                conn.doOutput = true
                conn.connect()

                // Builds an application/x-www-form-urlencoded body; every key and value is
                // URL-encoded as UTF-8, so spaces or '&' in the search text cannot break the
                // pairs.
                val data = URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(
                    params[1],
                    "UTF-8"
                ) + "&" +
                        URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(
                    params[2],
                    "UTF-8"
                ) + "&" +
                        URLEncoder.encode("status_id", "UTF-8") + "=" + URLEncoder.encode(
                    params[3],
                    "UTF-8"
                ) + "&" +
                        URLEncoder.encode("search_key", "UTF-8") + "=" + URLEncoder.encode(
                    params[4],
                    "UTF-8"
                )
                val wr = OutputStreamWriter(conn.outputStream)
                wr.write(data)
                wr.flush()

                val `in` = conn.inputStream
                response = TranslateStream.streamToString(`in`)
            } catch (ex: MalformedURLException) {
                ex.printStackTrace()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }

            return response
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            // The list is cleared before parsing, so on a failure it stays empty; the adapter is
            // told at once, as the rows it shows are gone.
            customer_arraylist.clear()
            customerAdapter?.notifyDataSetChanged()

            try {
                val root = JSONObject(result)

                // Status 0 means the server rejected the call; PublicFun.OnFailAsyncTask handles
                // the failure and data.error_code decides whether to log out.
                if (root.getInt("status") == 0) {

                    PublicFun.OnFailAsyncTask(this@CustomerActivity.context!!, root)

                    val data = root.getJSONObject("data")
                    // Error code 1003 makes MainActivity log the user out, after the failure has
                    // been handled by OnFailAsyncTask.
                    if (data.getInt("error_code") == 1003) {
                        (activity as MainActivity).FunLogOut()
                    }
                } else {

                    val data = root.getJSONObject("data")

                    val customers = data.getJSONArray("customers")
                    for (i in 0 until customers.length()) {
                        val jsonObject = customers.getJSONObject(i)

                        val customerObject = CustomerObject()

                        customerObject.id = jsonObject.getString("id")
                        customerObject.company_id = jsonObject.getString("company_id")

                        customerObject.profile = jsonObject.getString("profile")
                        customerObject.customer_name = jsonObject.getString("customer_name")
                        customerObject.company_name = jsonObject.getString("company_name")

                        customerObject.status_id = jsonObject.getString("status_id")
                        customerObject.status_name = jsonObject.getString("status_name")

                        customerObject.position = jsonObject.getString("position")
                        customerObject.email = jsonObject.getString("email")
                        customerObject.first_name = jsonObject.getString("first_name")
                        customerObject.last_name = jsonObject.getString("last_name")
                        customerObject.gender = jsonObject.getString("gender")
                        customerObject.hp = jsonObject.getString("hp")
                        customerObject.dob = jsonObject.getString("dob")
                        customerObject.last_appointment_date = jsonObject.getString("last_appointment_date")

                        // Type "1" marks a real customer row, as opposed to the type "0" entry
                        // added when the server returns no customers.
                        customerObject.type = "1"

                        customer_arraylist.add(customerObject)
                    }

                    // With zero customers a single blank entry of type "0" is added, so the list
                    // always has one item that stands for the empty case.
                    if (customers.length() == 0) {

                        val customerObject = CustomerObject()

                        customerObject.type = "0"

                        customer_arraylist.add(customerObject)
                    }

                    // Only one notify is needed after the whole list is rebuilt; the adapter holds
                    // the same list instance.
                    if (customerAdapter != null) {
                        customerAdapter!!.notifyDataSetChanged()
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // Runs on both success and failure paths, undoing the lock and the list hiding from
            // onPreExecute.
            PublicFun.WindowEnableInteraction(activity)

            customer_pb!!.visibility = View.GONE
            customer_rv!!.visibility = View.VISIBLE
        }
    }

    private fun onSetAdapterAction() {
        customerAdapter!!.onSetCustomerItemAction(this)
    }

    /**
     * Reloads types and customers each time the fragment comes back into view, for example after
     * returning from CustomerView, and refreshes the side menu. On first display this runs in
     * addition to the load in onCreateView.
     */
    override fun onResume() {
        super.onResume()

        onRefresh()

        (activity as MainActivity).FunGetLeftMenu()
    }

    /**
     * The row's make-appointment view carries its list index as a tag; that index picks the
     * customer, which is passed with the appointment types to CustomerView.
     */
    override fun onCustomerItemClick(view: View?, arrayList: ArrayList<CustomerObject>) {
        position = view!!.findViewById<LinearLayout>(R.id.customer_rv_row_make_appointment).tag.toString()

        val customerObject = customer_arraylist[position.toInt()]

        val intent = Intent(context, CustomerView::class.java)
        intent.putExtra("result", customerObject)
        // appointment_types_arraylist is passed too, so CustomerView gets the types already loaded
        // here and does not need to fetch them.
        intent.putExtra("appointment_types_arraylist", appointment_types_arraylist)
        cus_app_intent.launch(intent)
    }

    /**
     * Created as a property initializer, so it is registered while the fragment is being
     * constructed, before it starts; registering later is not allowed. Results without extras are
     * ignored.
     */
    var cus_app_intent: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result
        ->
        if (result != null && result.data!!.extras != null) {
            val onBack = result.data!!.extras

            // A cancelled result carrying action "1" means the user must be logged out here as
            // well.
            if (result.resultCode == Activity.RESULT_CANCELED) {
                if (onBack!!.getString("action") == "1")
                    (activity as MainActivity).FunLogOut()
            }
        }
    }

    /**
     * Fills the shared sheet for the customer whose index is on the tapped view's tag: picture,
     * names, appointment type spinner and listeners. Text typed in earlier prompts is not cleared
     * here.
     */
    override fun addAppointmentPrompt(view: View?) {
        position = view!!.findViewById<TextView>(R.id.customer_rv_row_add_appointment).tag.toString()

        val customerObject = customer_arraylist[position.toInt()]

        dialog_add_appointment_bs!!.findViewById<TextView>(R.id.add_appointment_close)!!.typeface =
            PublicFun.tf

        Picasso.get().load(customerObject.profile)
            .into(dialog_add_appointment_bs!!.findViewById<CircleImageView>(R.id.add_appointment_cus_image))

        dialog_add_appointment_bs!!.findViewById<TextView>(R.id.add_appointment_cus_name)!!.text =
            customerObject.customer_name
        dialog_add_appointment_bs!!.findViewById<TextView>(R.id.add_appointment_cus_company_name)!!.text =
            customerObject.company_name

        // A new SpinnerAdapter is made on every prompt from the appointment types loaded by
        // get_add_appointment_company_fields.
        dialog_add_appointment_bs!!.findViewById<Spinner>(R.id.add_appointment_type)!!.adapter =
            SpinnerAdapter(requireContext(), appointment_types_arraylist)

        dialog_add_appointment_bs!!.findViewById<Spinner>(R.id.add_appointment_type)!!.onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                // Stores the row id the spinner reports for the chosen item; appointment_type_id
                // keeps its previous value until a selection is reported.
                appointment_type_id = l.toString()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }

        dialog_add_appointment_bs!!.findViewById<TextView>(R.id.add_appointment_close)!!.setOnClickListener(this)
        dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_start_date)!!.setOnClickListener(this)

        dialog_add_appointment_bs!!.findViewById<Button>(R.id.add_appointment_confirm)!!.setOnClickListener(this)
        // The customer id goes on the confirm button's tag, which onClick reads back when the
        // appointment is submitted.
        dialog_add_appointment_bs!!.findViewById<Button>(R.id.add_appointment_confirm)!!.tag = customerObject.id

        dialog_add_appointment_bs!!.show()
    }

    /**
     * Tells apart the close text, the start date field and the confirm button by comparing
     * identity with the views found in the sheet.
     */
    override fun onClick(view: View?) {
        if (view === dialog_add_appointment_bs!!.findViewById<TextView>(R.id.add_appointment_close)) {
            dialog_add_appointment_bs!!.dismiss()

        } else if (view === dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_start_date)) {

            // Picks a date, then a time, and writes them to the start date field as year-month-day
            // hour:minute:00. monthOfYear is zero-based, so January (0) becomes 1. The date
            // callback's year parameter shadows the field, while the time picker starts from the
            // field values hour and minute and uses the 12-hour view (false).
            dpd = DatePickerDialog(
                requireContext(),
                { _, year, monthOfYear, dayOfMonth ->

                    tpd = TimePickerDialog(
                        context,
                        { _, hourOfDay, minute ->
                            dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_start_date)!!.setText(
                                year.toString() + "-" + (monthOfYear + 1) + "-" + dayOfMonth + " " + PublicFun.convertDate(
                                    hourOfDay
                                ) + ":" + PublicFun.convertDate(
                                    minute
                                ) + ":00"
                            )
                        }, hour, minute, false
                    )
                    tpd!!.show()

                }, year, month, day
            )
            dpd!!.show()
        } else if (view === dialog_add_appointment_bs!!.findViewById<Button>(R.id.add_appointment_confirm)) {

            // findViewById on the button itself returns the button, since its id matches, so this
            // reads the customer id stored by addAppointmentPrompt.
            val customer_id = view!!.findViewById<TextView>(R.id.add_appointment_confirm)!!.tag.toString()

            val subject = dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_subject)!!.text.toString()
            val start_date_time = dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_start_date)!!.text.toString()
            val location = dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_location)!!.text.toString()
            val remark = dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_remark)!!.text.toString()

            // Every required field is checked, not just the first empty one, so each empty field
            // shows its own error at the same time.
            var error = false

            if (start_date_time.trim().isEmpty()) {
                dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_start_date)!!.error =
                    "Please Fill Up"
                error = true
            } else {
                // Converted only when a date is present; for an empty field startTimeInSeconds
                // keeps its earlier value, but the request is not sent anyway.
                startTimeInSeconds = PublicFun.DateTimeToTimeStamp(start_date_time)
            }

            if (subject.trim().isEmpty()) {
                dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_subject)!!.error =
                    "Please Fill Up"
                error = true
            }

            if (location.trim().isEmpty()) {
                dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_location)!!.error =
                    "Please Fill Up"
                error = true
            }

            // Any error only shows a toast; the sheet stays open so the marked fields can be
            // filled in.
            if (error) {
                Toast.makeText(requireContext(), "Something Goes Wrong", Toast.LENGTH_SHORT).show()

            } else {

                // Argument order must match AddAppointment's params indices 0 to 8, ending with
                // the customer id from the button tag.
                AddAppointment().execute(
                    PublicFun.api_link + "sales_person/new-appointment",
                    PublicFun.device_id,
                    PublicFun.token,
                    subject,
                    startTimeInSeconds.toString(),
                    appointment_type_id,
                    location,
                    remark,
                    customer_id
                )
            }
        }
    }

    /**
     * Registered on the location field. Each change there clears the start date error if the start
     * date now has text.
     */
    override fun afterTextChanged(s: Editable?) {
        if (dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_start_date)!!.text.trim().isNotEmpty()) {
            dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_start_date)!!.error = null
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    /**
     * Posts a new appointment and, on success, reloads everything and closes the sheet. On failure
     * the sheet stays open with its entries.
     */
    inner class AddAppointment : AsyncTask<String?, String?, String>() {
        override fun onPreExecute() {
            super.onPreExecute()

            PublicFun.WindowDisableInteraction(activity)

            customer_pb!!.visibility = View.VISIBLE
            customer_rv!!.visibility = View.GONE
        }

        override fun doInBackground(vararg params: String?): String {
            var response = ""
            try {
                val url = URL(params[0])
                val conn: URLConnection = url.openConnection()
                conn.readTimeout = 8000
                conn.connectTimeout = 8000
                conn.doOutput = true
                conn.connect()

                // params: URL, device_id, token, subject, start_date_time, appointment_type_id,
                // location, remark, customer_id, each encoded as UTF-8 in a form body.
                val data = URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(
                    params[1],
                    "UTF-8"
                ) + "&" +
                        URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(
                    params[2],
                    "UTF-8"
                ) + "&" +
                        URLEncoder.encode("subject", "UTF-8") + "=" + URLEncoder.encode(
                    params[3],
                    "UTF-8"
                ) + "&" +
                        URLEncoder.encode("start_date_time", "UTF-8") + "=" + URLEncoder.encode(
                    params[4],
                    "UTF-8"
                ) + "&" +
                        URLEncoder.encode("appointment_type_id", "UTF-8") + "=" + URLEncoder.encode(
                    params[5],
                    "UTF-8"
                ) + "&" +
                        URLEncoder.encode("location", "UTF-8") + "=" + URLEncoder.encode(
                    params[6],
                    "UTF-8"
                ) + "&" +
                        URLEncoder.encode("remark", "UTF-8") + "=" + URLEncoder.encode(
                    params[7],
                    "UTF-8"
                ) + "&" +
                        URLEncoder.encode("customer_id", "UTF-8") + "=" + URLEncoder.encode(
                    params[8],
                    "UTF-8"
                )
                val wr = OutputStreamWriter(conn.outputStream)
                wr.write(data)
                wr.flush()
                val `in` = conn.inputStream

                response = TranslateStream.streamToString(`in`)
            } catch (ex: MalformedURLException) {
                ex.printStackTrace()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }

            return response
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            try {
                val root = JSONObject(result)
                if (root.getInt("status") == 0) {

                    PublicFun.OnFailAsyncTask(requireContext(), root)

                    val data = root.getJSONObject("data")
                    if (data.getInt("error_code") == 1003) {
                        (activity as MainActivity).FunLogOut()
                    }
                } else {
                    root.getJSONArray("data")

                    Toast.makeText(requireContext(), "Success", Toast.LENGTH_SHORT).show()

                    // onRefresh runs the full types-then-customers load again, so the new
                    // appointment shows in the list; the side menu is reloaded too.
                    onRefresh()
                    (activity as MainActivity).FunGetLeftMenu()
                    dialog_add_appointment_bs!!.dismiss()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            PublicFun.WindowEnableInteraction(activity)

            customer_pb!!.visibility = View.GONE
            customer_rv!!.visibility = View.VISIBLE
        }
    }

    /**
     * Loads the appointment types into appointment_types_arraylist, then always starts
     * GetCustomer, on success and on failure alike.
     */
    inner class get_add_appointment_company_fields : AsyncTask<String?, String?, String>() {
        override fun onPreExecute() {
            super.onPreExecute()

            PublicFun.WindowDisableInteraction(activity)

            customer_pb!!.visibility = View.VISIBLE
            customer_rv!!.visibility = View.GONE
        }

        override fun doInBackground(vararg params: String?): String {
            var response = ""

            try {
                val url = URL(params[0])
                val conn: URLConnection = url.openConnection()
                conn.readTimeout = 8000
                conn.connectTimeout = 8000
                conn.doOutput = true
                conn.connect()

                val data = URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(
                    params[1],
                    "UTF-8"
                ) + "&" +
                        URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(
                    params[2],
                    "UTF-8"
                )
                val wr = OutputStreamWriter(conn.outputStream)
                wr.write(data)
                wr.flush()

                val `in` = conn.inputStream
                response = TranslateStream.streamToString(`in`)
            } catch (ex: MalformedURLException) {
                ex.printStackTrace()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }

            return response
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)

            // Cleared first, so a failed response leaves no types for the spinner or for
            // CustomerView.
            appointment_types_arraylist.clear()

            val root: JSONObject
            // JSON errors here are caught and printed, so the window is still unlocked and the
            // customer load still starts.
            try {
                root = JSONObject(result)

                if (root.getInt("status") == 0) {

                    PublicFun.OnFailAsyncTask(this@CustomerActivity.context!!, root)

                    val data = root.getJSONObject("data")
                    if (data.getInt("error_code") == 1003) {
                        (activity as MainActivity).FunLogOut()
                    }
                } else {

                    val data = root.getJSONObject("data")

                    val appointment_types = data.getJSONArray("appointment_types")

                    for (i in 0 until appointment_types.length()) {
                        val jsonObject = appointment_types.getJSONObject(i)

                        // Each type is kept as a map of string fields, the form that
                        // SpinnerAdapter and CustomerView are given.
                        val map = HashMap<String, String>()

                        map["id"] = jsonObject.getString("id")
                        map["merchant_id"] = jsonObject.getString("merchant_id")
                        map["name"] = jsonObject.getString("name")
                        map["description"] = jsonObject.getString("description")
                        map["point"] = jsonObject.getString("point")
                        map["active"] = jsonObject.getString("active")
                        map["created_at"] = jsonObject.getString("created_at")
                        map["updated_at"] = jsonObject.getString("updated_at")
                        map["deleted_at"] = jsonObject.getString("deleted_at")

                        appointment_types_arraylist.add(map)
                    }

                }

            } catch (e: JSONException) {
                e.printStackTrace()
            }

            PublicFun.WindowEnableInteraction(activity)

            customer_pb!!.visibility = View.GONE
            customer_rv!!.visibility = View.VISIBLE

            // Chains the customer load only after the types are in place and the window has been
            // unlocked, because GetCustomer locks it again in onPreExecute.
            FunGetCustomer()
        }
    }

    /**
     * Filters for the customers request. They live in the companion object, so they are shared by
     * all instances of this fragment and stay set for the life of the process; status "0" and an
     * empty name are the starting values.
     */
    companion object {
        var filter_customer_name = ""
        var filter_customer_status_id = "0"
    }
}
