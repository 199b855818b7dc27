/*
 * Shows a list of customers, each with a profile card and a make-appointment action, or a single
 * placeholder row with a manage action, and books new appointments through a bottom sheet form.
 * Clicks from the rows and from the sheet all reach one onClick, which picks a branch by view id
 * and finds the customer through the view's tag. The sheet lives in the shared
 * IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs field, so
 * DialogAddAppointmentBottomSheet must build it before the close, date, confirm and text-change
 * handlers look views up through it. Confirm checks the form, then AddAppointment posts it in the
 * background and, on success, has the parent activity reload its appointment lists.
 */
package my.com.fendatra.sales_assistant.IncomingAppointment.Adapter

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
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
import my.com.fendatra.sales_assistant.IncomingAppointment.IncomingAppointmentActivity
import my.com.fendatra.sales_assistant.IncomingAppointment.IncomingAppointmentFragmentCustomers
import my.com.fendatra.sales_assistant.Object.CustomerObject
import my.com.fendatra.sales_assistant.R

import org.json.JSONException
import org.json.JSONObject

/**
 * The adapter is its own click listener and text watcher, so every tagged view and the start-date
 * field report back here; parentFragment receives the redirect and refresh calls.
 */
class IncomingAppointmentsCustomersAdapter(var context: Context?, var customers_arraylist: ArrayList<CustomerObject>, var activity: FragmentActivity?, var appointment_types_arraylist: ArrayList<HashMap<String, String>>, var parentFragment: IncomingAppointmentActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener, TextWatcher {
    /**
     * Content view of the current bottom sheet, replaced each time the sheet is rebuilt.
     */
    var add_appointment_view: View? = null
    var add_appointment_behavior: BottomSheetBehavior<View>? = null
    /**
     * Created once, on the first onCreateViewHolder; until then the open and dismiss helpers do
     * nothing.
     */
    var loadingDialog: Dialog? = null
    /**
     * Adapter index of the last clicked customer, kept as text because it is read back from a view
     * tag and passed on as an extra.
     */
    var position = ""
    var dpd: DatePickerDialog? = null
    var tpd: TimePickerDialog? = null
    /**
     * The calendar and the five values below are read once, when the adapter is built, and serve
     * as the pickers' starting date and time; they do not move forward while the adapter lives.
     */
    val c: Calendar = Calendar.getInstance()
    val day = c.get(Calendar.DAY_OF_MONTH)
    val month = c.get(Calendar.MONTH)
    val year = c.get(Calendar.YEAR)
    val hour = c.get(Calendar.HOUR_OF_DAY)
    val minute = c.get(Calendar.MINUTE)
    /**
     * Appointment type id sent with the form; it stays "" until the spinner reports a selection.
     */
    var appointment_type_id = ""
    /**
     * Start time from the last valid confirm; it is refreshed only when the start-date field is
     * not blank.
     */
    var startTimeInSeconds: Long = 0


    /**
     * Builds the dialog only when none exists, so repeated calls from onCreateViewHolder reuse one
     * window: no title bar, a transparent background, and the loading_window layout.
     */
    fun onCreateLoadingWindow(context: Context) {
        if (this.loadingDialog == null) {
            this.loadingDialog = Dialog(context)
            this.loadingDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            this.loadingDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            this.loadingDialog!!.setContentView(R.layout.loading_window)
        }
    }

    /**
     * Guarded on null because the dialog exists only after the first view holder is created.
     */
    fun onOpenLoadingWindow() {
        if (this.loadingDialog != null) {
            this.loadingDialog!!.show()
        }
    }

    fun onDismissLoadingWindow() {
        if (this.loadingDialog != null) {
            this.loadingDialog!!.dismiss()
        }
    }

    /**
     * Chooses the layout from getItemViewType: type 1 inflates the customer row with a GetLayout
     * holder, and any other value inflates the placeholder layout with a GetLayout2 holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val mInflater = LayoutInflater.from(this.context)
        val mainGroup: View
        val viewHolder: RecyclerView.ViewHolder
        // Makes sure the loading dialog exists before any click can start AddAppointment.
        this.onCreateLoadingWindow(context!!)

        if (viewType == 1) {
            mainGroup = mInflater.inflate(R.layout.activity_incoming_appointment_customers_row, parent, false)
            viewHolder = GetLayout(mainGroup)
        } else {
            mainGroup = mInflater.inflate(R.layout.activity_incoming_appointment_customers_empty, parent, false)
            viewHolder = GetLayout2(mainGroup)
        }

        return viewHolder
    }

    /**
     * Fills a row from the customer at this index; the placeholder holder only needs its manage
     * action wired.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is GetLayout) {

            val customer = this.customers_arraylist[position]
            Picasso.get().load(customer.profile).into(holder.incoming_appointment_customers_row_image)
            // The adapter index is stored as the tag so onClick can map the shared listener back
            // to the customer; the make-appointment view gets the same tag below.
            holder.incoming_appointment_customers_profile.tag = position
            holder.incoming_appointment_customers_profile.setOnClickListener(this)
            holder.incoming_appointment_customers_row_name.text = customer.first_name + " " + customer.last_name
            holder.incoming_appointment_customers_row_company_name.text = customer.company_name
            holder.incoming_appointment_customers_row_make_appointment.tag = position
            holder.incoming_appointment_customers_row_make_appointment.setOnClickListener(this)

        } else if (holder is GetLayout2) {

            holder.incoming_appointment_customers_empty_manage.setOnClickListener(this)

        }

    }

    /**
     * Builds a fresh bottom sheet on every call and stores it in the shared field, replacing any
     * earlier one, then sets field behaviour and hide handling; it does not show the sheet.
     */
    fun DialogAddAppointmentBottomSheet() {

        IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs = BottomSheetDialog(context!!)
        add_appointment_view = View.inflate(context, R.layout.dialog_add_appointment, null)
        IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!.setContentView(add_appointment_view!!)

        // The behaviour is attached to the sheet container, which is the parent of the inflated
        // view, so the view must already be set as content.
        add_appointment_behavior = BottomSheetBehavior.from((add_appointment_view!!.parent as View))

        //set sheet height
        val height = context!!.getResources().getDisplayMetrics().heightPixels
        // A peek height equal to the full screen height makes the sheet open showing the whole
        // form instead of a partial strip.
        add_appointment_behavior!!.setPeekHeight(height)



        // Lets onTextChanged clear the "Please Fill Up" error once a date is written into the
        // field.
        IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_start_date)!!
                .addTextChangedListener(this)

        //control EditText Line Amount
        IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_subject)!!
                .setSingleLine()
        // Each field is single-line, so the keyboard action moves from subject to location to
        // remark, and remark closes with Done.
        IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_subject)!!
                .setImeOptions(EditorInfo.IME_ACTION_NEXT)
        IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_location)!!
                .setSingleLine()
        IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_location)!!
                .setImeOptions(EditorInfo.IME_ACTION_NEXT)
        IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_remark)!!
                .setSingleLine()
        IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_remark)!!
                .setImeOptions(EditorInfo.IME_ACTION_DONE)

        add_appointment_behavior!!.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // Swiping the sheet fully down hides it; dismissing the dialog then also removes
                // its dimmed window.
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!.dismiss()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
            }
        })
    }

    /**
     * Handles row clicks and sheet clicks together, so a new clickable view must get a distinct id
     * and a branch here.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.incoming_appointment_customers_profile -> {
                // findViewById matches the clicked view itself, so this reads the index stored in
                // onBindViewHolder; for tag 3 the customer at index 3 is sent to CustomerView
                // along with the type list and the index, and the result comes back under the
                // request code.
                val position = v.findViewById<CardView>(R.id.incoming_appointment_customers_profile).tag.toString()
                this.position = position
                val customer = this.customers_arraylist[Integer.parseInt(position)]

                val intent = Intent(context, CustomerView::class.java)
                intent.putExtra("result", customer)
                intent.putExtra("appointment_types_arraylist", appointment_types_arraylist)
                intent.putExtra("position", this.position)
                activity!!.startActivityForResult(intent, PublicFun.CUSTOMER_MAKE_APPOINTMENT_FROM_INCOMING_INTENT)

            }
            // Rebuilds the sheet first, because every lookup below goes through the new
            // dialog_add_appointment_bs.
            R.id.incoming_appointment_customers_row_make_appointment -> {

                DialogAddAppointmentBottomSheet()

                val position = v.findViewById<TextView>(R.id.incoming_appointment_customers_row_make_appointment).tag.toString()
                this.position = position
                val customer = this.customers_arraylist[Integer.parseInt(position)]

                // Fills the header with the tapped customer's photo, full name and company name.
                IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!.findViewById<TextView>(R.id.add_appointment_close)!!.setTypeface(PublicFun.tf)
                Picasso.get().load(customer.profile)
                        .into(IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!.findViewById<CircleImageView>(R.id.add_appointment_cus_image))
                IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!.findViewById<TextView>(R.id.add_appointment_cus_name)!!.text = customer.first_name + " " + customer.last_name
                IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!.findViewById<TextView>(R.id.add_appointment_cus_company_name)!!.text = customer.company_name.toString()

                //set appointment type list
                IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!.findViewById<Spinner>(R.id.add_appointment_type)!!.adapter = SpinnerAdapter(
                        context!!,
                        appointment_types_arraylist
                )
                // appointment_type_id receives the item id the spinner reports, so its value
                // depends on what SpinnerAdapter returns for getItemId.
                IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!.findViewById<Spinner>(R.id.add_appointment_type)!!
                        .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

                    override fun onItemSelected(parent: AdapterView<*>, view: View?, itemPosition: Int, id: Long) {
                        appointment_type_id = id.toString()
                    }

                    override fun onNothingSelected(parent: AdapterView<*>) {}
                }

                IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!.findViewById<TextView>(R.id.add_appointment_close)!!.setOnClickListener(this)
                IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_start_date)!!.setOnClickListener(this)
                // The customer id is placed on the confirm button as its tag, so the confirm
                // branch can read it back without the row index.
                IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!.findViewById<Button>(R.id.add_appointment_confirm)!!.setOnClickListener(this)
                IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!.findViewById<Button>(R.id.add_appointment_confirm)!!
                        .setTag(customer.id)

                IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!.show()

            }
            // Placeholder row: sends the user to customer management through the parent activity.
            R.id.incoming_appointment_customers_empty_manage -> {
                parentFragment.RedirectToCustomer()
            }

            R.id.add_appointment_close -> IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!.dismiss()
            // Opens a date picker seeded with the adapter's stored date; choosing a date opens a
            // 12-hour time picker seeded with the stored time, and choosing a time writes
            // year-month-day followed by hour, minute and ":00".
            R.id.add_appointment_start_date -> {
                // The date picker's month is zero-based, hence the + 1 below: a month index of 2
                // is written as 3.
                dpd = DatePickerDialog(context!!, DatePickerDialog.OnDateSetListener { view1, year, monthOfYear, dayOfMonth ->
                    tpd = TimePickerDialog(context!!, TimePickerDialog.OnTimeSetListener { view1, hourOfDay, minute ->
                        IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_start_date)!!
                                .setText(year.toString() + "-" + (monthOfYear + 1) + "-" + dayOfMonth + " " + PublicFun.convertDate(hourOfDay) + ":" + PublicFun.convertDate(minute) + ":00")
                    }, hour, minute, false)

                    tpd!!.show()

                }, year, month, day)

                dpd!!.show()
            }
            // Reads all four fields and the customer id, marks every empty required field, and
            // stops with a toast if any check failed; remark may be empty.
            R.id.add_appointment_confirm -> {

                // Set to 1 by any failed check; all three checks still run, so each empty field
                // shows its own error in one pass.
                var error = 0
                val tv = v.findViewById<TextView>(R.id.add_appointment_confirm)
                val customer_id = tv.tag.toString()
                val add_appointment_sub_str = IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_subject)!!.text.toString()
                val add_appointment_start_date_str = IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_start_date)!!.text.toString()
                val add_appointment_location_str = IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_location)!!.text.toString()
                val add_appointment_remark_str = IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_remark)!!.text.toString()

                if (add_appointment_start_date_str.trim().isEmpty()) {
                    error = 1
                    IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_start_date)!!.error = "Please Fill Up"
                } else {
                    // The start-date text is turned into a timestamp only when present, so a blank
                    // date leaves the earlier value in place.
                    startTimeInSeconds = PublicFun.DateTimeToTimeStamp(add_appointment_start_date_str)
                }

                if (add_appointment_sub_str.trim().isEmpty()) {
                    error = 1
                    IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_subject)!!.error = "Please Fill Up"
                }

                if (add_appointment_location_str.trim().isEmpty()) {
                    error = 1
                    IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_location)!!.error = "Please Fill Up"
                }

                if (error == 1) {
                    Toast.makeText(context!!, "Something Goes Wrong", Toast.LENGTH_SHORT).show()
                    return
                } else {

                    // The argument order is fixed: AddAppointment reads the URL at index 0 and the
                    // form values at indexes 1 to 8 in exactly this order.
                    AddAppointment().execute(
                            PublicFun.api_link + "sales_person/new-appointment",
                            PublicFun.device_id, PublicFun.token, add_appointment_sub_str, startTimeInSeconds.toString(), appointment_type_id,
                            add_appointment_location_str, add_appointment_remark_str, customer_id
                    )
                }
            }
        }

    }

    /**
     * Once the start-date field has text, its error marker is cleared; onClick sets the error when
     * the field is blank.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        val add_appointment_start_date = IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_start_date)!!.text.toString()
        if (add_appointment_start_date.trim().isNotEmpty()) {
            IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_start_date)!!.error = null
        }
    }

    /**
     * The count is the list size, so a list holding one placeholder-type item shows the empty
     * layout once.
     */
    override fun getItemCount(): Int {
        return customers_arraylist.size
    }

    /**
     * Inner class so it can reach the adapter's loading dialog, context and parentFragment;
     * loading opens before the request and closes once the result arrives.
     */
    inner class AddAppointment : AsyncTask<String, String, String>() {


        override fun onPreExecute() {
            super.onPreExecute()
            this@IncomingAppointmentsCustomersAdapter.onOpenLoadingWindow()
        }

        /**
         * Posts the form as URL-encoded key=value pairs joined by "&" and returns the response
         * body as text; a malformed URL or an I/O error returns "".
         */
        override fun doInBackground(vararg params: String): String {
            try {
                val url = URL(params[0])
                val urlConnection = url.openConnection()
                // Both reads and connects give up after 8000 ms and surface as an IOException
                // handled below.
                urlConnection.readTimeout = 8000 /* milliseconds */
                urlConnection.connectTimeout = 8000 /* milliseconds */
                // Output must be enabled before connect so the form body can be written to the
                // connection.
                urlConnection.doOutput = true

                urlConnection.connect()

                // Each key and value is encoded as UTF-8, so spaces or "&" in the subject,
                // location or remark cannot break the pairs apart.
                val data =
                        URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(params[1], "UTF-8") + "&" +
                                URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(params[2], "UTF-8") + "&" +
                                URLEncoder.encode("subject", "UTF-8") + "=" + URLEncoder.encode(params[3], "UTF-8") + "&" +
                                URLEncoder.encode("start_date_time", "UTF-8") + "=" + URLEncoder.encode(params[4], "UTF-8") + "&" +
                                URLEncoder.encode("appointment_type_id", "UTF-8") + "=" + URLEncoder.encode(params[5], "UTF-8") + "&" +
                                URLEncoder.encode("location", "UTF-8") + "=" + URLEncoder.encode(params[6], "UTF-8") + "&" +
                                URLEncoder.encode("remark", "UTF-8") + "=" + URLEncoder.encode(params[7], "UTF-8") + "&" +
                                URLEncoder.encode("customer_id", "UTF-8") + "=" + URLEncoder.encode(params[8], "UTF-8")


                // The body is flushed before the input stream is requested, so the server has the
                // full form before the reply is read.
                val out = OutputStreamWriter(urlConnection.outputStream)
                out.write(data)
                out.flush()

                return TranslateStream.streamToString(urlConnection.inputStream)

            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return ""
        }

        /**
         * Runs on the main thread; it expects a JSON body whose integer status is 0 on failure.
         * Any other text, such as the "" of a network error, is caught and the sheet stays open.
         */
        override fun onPostExecute(result: String) {
            super.onPostExecute(result)
            this@IncomingAppointmentsCustomersAdapter.onDismissLoadingWindow()

            try {
                val json: JSONObject

                json = JSONObject(result)
                // Failures are passed to PublicFun.OnFailAsyncTask with the parsed response;
                // success shows a toast, reloads pending appointments and incoming appointments
                // with argument 1, then closes the sheet.
                if (json.getInt("status") == 0) {
                    PublicFun.OnFailAsyncTask(context!!, json)
                } else {
                    Toast.makeText(context!!, "Success", Toast.LENGTH_SHORT).show()

                    parentFragment.FunGetPendingAppointment()
                    parentFragment.FunGetIncomingAppointment(1)
                    IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!.dismiss()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }


    }

    /**
     * Holds the customer row views; the image, name and make-appointment fields are bound to the
     * ids ending in _row_image, _row_name and _row_make_appointment.
     */
    class GetLayout(view: View) : RecyclerView.ViewHolder(view) {
        var incoming_appointment_customers_profile: CardView
        var incoming_appointment_customers_row_image: CircleImageView
        var incoming_appointment_customers_row_name: TextView
        var incoming_appointment_customers_row_company_name: TextView
        var incoming_appointment_customers_row_make_appointment: TextView

        init {
            incoming_appointment_customers_profile = view.findViewById(R.id.incoming_appointment_customers_profile)
            incoming_appointment_customers_row_image = view.findViewById(R.id.incoming_appointment_customers_row_image)
            incoming_appointment_customers_row_name = view.findViewById(R.id.incoming_appointment_customers_row_name)
            incoming_appointment_customers_row_company_name = view.findViewById(R.id.incoming_appointment_customers_row_company_name)
            incoming_appointment_customers_row_make_appointment = view.findViewById(R.id.incoming_appointment_customers_row_make_appointment)
        }
    }

    /**
     * Holds only the manage action of the placeholder layout.
     */
    class GetLayout2(view: View) : RecyclerView.ViewHolder(view) {
        var incoming_appointment_customers_empty_manage: TextView

        init {
            incoming_appointment_customers_empty_manage = view.findViewById(R.id.incoming_appointment_customers_empty_manage)
        }
    }

    /**
     * Left empty: only onTextChanged is used to clear the start-date error.
     */
    override fun afterTextChanged(s: Editable) {

    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    /**
     * The item's type string must parse as an integer, and 1 selects the customer row in
     * onCreateViewHolder; for example, "1" gives a row and "0" gives the placeholder.
     */
    override fun getItemViewType(position: Int): Int {
        return customers_arraylist[position].type!!.toInt()
    }
}
