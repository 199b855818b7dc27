/*
 * Shows one customer's profile inside a host fragment, loads the customer's details, appointments
 * and the appointment types from the server, and lets the user add an appointment, edit the
 * customer or delete them. onCreate reads the customer and a type list from the launching intent
 * and builds the zoom dialog, the loading dialog and the add-appointment bottom sheet. It then
 * starts three AsyncTasks whose onPostExecute callbacks fill obj, the counters and the lists on
 * the main thread. Child activities report back through onActivityResult, which patches obj,
 * updates counts on the basic-info fragment and refetches data. Every exit path sets a result
 * intent whose "action" extra tells the caller what happened.
 */
package my.com.fendatra.sales_assistant.Customer.CustomerView

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.github.chrisbanes.photoview.PhotoView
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
import my.com.fendatra.sales_assistant.Customer.CustomerEdit.CustomerEdit
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.General.TranslateStream
import my.com.fendatra.sales_assistant.IncomingAppointment.IncomingAppointmentFragmentCustomers.Companion.dialog_add_appointment_bs
import my.com.fendatra.sales_assistant.Object.AppointmentObject
import my.com.fendatra.sales_assistant.Object.CustomerObject
import my.com.fendatra.sales_assistant.R
import org.json.JSONException
import org.json.JSONObject

/**
 * Serves as the click listener for every button and dialog control, and as the TextWatcher for the
 * appointment date field, so that field's error clears once a date is set.
 */
class CustomerView : AppCompatActivity(), View.OnClickListener, TextWatcher {

    /**
     * Fragment placed first in make_appointment_fragment. It receives the counters as arguments
     * and is later updated in place through its setter methods when counts, notes or status
     * change.
     */
    var CustomerMakeAppointmentBasicInfo: CustomerMakeAppointmentBasicInfo =
        CustomerMakeAppointmentBasicInfo()
    /**
     * Set to supportFragmentManager only on the first successful details load, so code that begins
     * transactions through it must run after that load.
     */
    var fragment: FragmentManager? = null
    var fragment_transection: FragmentTransaction? = null
    /**
     * Holds 0 while the basic-info fragment is shown and 1 after fragment_basic_info swaps in the
     * details fragment. The toolbar back button reads it to choose between finishing and swapping
     * back.
     */
    var action: Int = 0
    /**
     * Seeded from the details response and then adjusted locally when appointments or attachments
     * change, so the fragment can show new counts without a reload.
     */
    var total_appointments: Int = 0
    var total_attachments: Int = 0
    /**
     * One dialog shared by every AsyncTask here, so overlapping tasks show and dismiss the same
     * window.
     */
    var loadingDialog: Dialog? = null
    /**
     * Kept in fields so the date picker's callback can create the time picker and show it after a
     * date is chosen.
     */
    var tpd: TimePickerDialog? = null
    var dpd: DatePickerDialog? = null
    /**
     * Start time of the new appointment, computed by PublicFun.DateTimeToTimeStamp. It is set only
     * when the date field is non-empty and is sent as text in the request.
     */
    var startTimeInSeconds: Long? = null
    var add_appointment_view: View? = null
    var add_appointment_behavior: BottomSheetBehavior<View>? = null
    /**
     * Full-screen dialog with a zoomable PhotoView that shows the customer's profile image when
     * the header avatar is tapped.
     */
    var dialog_zoom_image: Dialog? = null
    /**
     * Second fragment. fragment_basic_info swaps it in and adds it to the back stack under
     * "details".
     */
    var CustomerMakeAppointmentBasicInfoDetails: CustomerMakeAppointmentBasicInfoDetails =
        CustomerMakeAppointmentBasicInfoDetails()
    /**
     * Filled from the details response and used in the toolbar title and on the bottom sheet.
     */
    var company_id = ""
    var company_name = ""
    /**
     * Appointment type picked in the spinner. It stays empty until the spinner reports a selection
     * and is sent as appointment_type_id.
     */
    var appointment_type_id = ""
    /**
     * Starts as the list passed in the intent and is replaced by
     * get_add_appointment_company_fields. The spinner adapter is rebuilt from it each time the
     * sheet opens, so a refreshed list appears on the next opening.
     */
    var appointment_types_arraylist: ArrayList<HashMap<String, String>> = ArrayList()
    /**
     * Read once when the activity is constructed, so the pickers default to that moment rather
     * than to the time a picker is opened.
     */
    val c = Calendar.getInstance()
    // System current date in day, month and year
    val day = c[Calendar.DAY_OF_MONTH]
    /**
     * Calendar.MONTH is zero-based, which is the form DatePickerDialog expects for its initial
     * month.
     */
    val month = c[Calendar.MONTH]
    val year = c[Calendar.YEAR]
    /**
     * A 24-hour value, which TimePickerDialog accepts as its initial hour even though the picker
     * below shows a 12-hour clock.
     */
    val hour = c[Calendar.HOUR_OF_DAY]
    val minute = c[Calendar.MINUTE]


    /**
     * Builds the dialog only once, so later calls reuse the same instance. Its transparent,
     * untitled window shows only the loading_window layout.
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
     * This and onDismissLoadingWindow do nothing until onCreateLoadingWindow has created the
     * dialog.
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

    /**
     * Cleared and rebuilt from scratch by each GetCustomerAppointment response.
     */
    var appointments_arraylist: ArrayList<AppointmentObject> = ArrayList<AppointmentObject>()
    /**
     * The customer being shown. onCreate replaces it with the intent's "result" extra, and the
     * details response and edits patch it. Its id forms every customer URL.
     */
    var obj: CustomerObject = CustomerObject()

    /**
     * Order matters: the zoom dialog, the loading dialog and the bottom sheet must exist before
     * listeners are attached to them and before customerDetail starts tasks whose callbacks write
     * into them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.customer_view)

        // Built up front and only shown or dismissed later, so GetCustomerDetails can load the
        // image into it before it is ever opened.
        dialog_zoom_image = Dialog(this@CustomerView, R.style.FullScreenDialog)
        dialog_zoom_image!!.setContentView(R.layout.dialog_zoom_image)

        dialog_zoom_image!!.findViewById<TextView>(R.id.zoom_image_back).setTypeface(PublicFun.tf)
        dialog_zoom_image!!.findViewById<TextView>(R.id.zoom_image_back).setOnClickListener(this)

        var bundle = intent.extras
        // The launching intent must carry both the "result" and "appointment_types_arraylist"
        // extras. The !! and the casts throw if either is missing or of another type.
        obj = bundle!!.getSerializable("result") as CustomerObject
        appointment_types_arraylist =
            bundle.getSerializable("appointment_types_arraylist") as ArrayList<HashMap<String, String>>

        findViewById<TextView>(R.id.action_bar_back).setTypeface(PublicFun.tf)
        // The overflow button shows an ellipsis icon as text, drawn with the shared PublicFun.tf
        // typeface.
        findViewById<TextView>(R.id.action_bar_menu1).setText(resources.getString(R.string.icon_ellipsis))
        findViewById<TextView>(R.id.action_bar_menu1).setTypeface(PublicFun.tf)
        findViewById<CircleImageView>(R.id.customer_make_appointment_img).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.customer_make_appointment_new_appointment).setOnClickListener(
            this
        )
        findViewById<TextView>(R.id.action_bar_back).setOnClickListener(this)
        findViewById<TextView>(R.id.action_bar_menu1).setOnClickListener(this)
        onCreateLoadingWindow(this)
        findViewById<TextView>(R.id.customer_make_appointment_new_appointment_drawable).setTypeface(
            PublicFun.tf
        )
        // Replaces the shared dialog_add_appointment_bs with a sheet bound to this activity. This
        // has to happen before the lines below look up views inside it.
        DialogAddAppointmentBottomSheet()
        dialog_add_appointment_bs!!.findViewById<TextView>(R.id.add_appointment_close)!!
            .setTypeface(PublicFun.tf)
        dialog_add_appointment_bs!!.findViewById<TextView>(R.id.add_appointment_close)!!
            .setOnClickListener(this)
        dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_start_date)!!
            .setOnClickListener(this)
        dialog_add_appointment_bs!!.findViewById<Button>(R.id.add_appointment_confirm)!!
            .setOnClickListener(this)

        // Default result: a user who leaves without changing anything sends the caller
        // RESULT_CANCELED with action "0". Later branches overwrite this result.
        var i = Intent()
        i.putExtra("action", "0")
        setResult(Activity.RESULT_CANCELED, i)

        customerDetail()

    }

    /**
     * Starts the three requests in a row. With AsyncTask.execute their background work runs one
     * task at a time on the serial executor, and each posts its result on the main thread when
     * done. All three send only the device id and the token as form fields.
     */
    private fun customerDetail() {
        GetCustomerDetails().execute(
            PublicFun.api_link + "sales_person/customer/" + obj.id + "/details",
            PublicFun.device_id,
            PublicFun.token
        )
        GetCustomerAppointment().execute(
            PublicFun.api_link + "sales_person/customer/" + obj.id + "/appointments",
            PublicFun.device_id,
            PublicFun.token
        )
        get_add_appointment_company_fields().execute(
            PublicFun.api_link + "sales_person/new-appointment-details",
            PublicFun.device_id,
            PublicFun.token
        )
    }

    override fun onClick(v: View?) {
        when (v!!.getId()) {
            R.id.zoom_image_back -> {
                dialog_zoom_image!!.dismiss()
            }
            // Chains two pickers. Choosing a date opens the time picker, and only choosing a time
            // writes the text, so cancelling the time picker leaves the field unchanged.
            R.id.add_appointment_start_date -> {
                dpd = DatePickerDialog(
                    this@CustomerView,
                    DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                        val s_month = monthOfYear + 1
                        // monthOfYear is zero-based, so it is shifted by one. For monthOfYear 2
                        // and dayOfMonth 5 the text reads year-3-5 followed by the converted hour
                        // and minute and :00. Month and day are joined as plain numbers without
                        // padding.
                        tpd = TimePickerDialog(
                            this@CustomerView,
                            TimePickerDialog.OnTimeSetListener { timePicker, selectedHour, selectedMinute ->
                                dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_start_date)!!
                                    .setText(
                                        // set day of month , month and year value in the edit text
                                        year.toString() + "-" + s_month + "-" + dayOfMonth + " " + PublicFun.convertDate(
                                            selectedHour
                                        ) + ":" + PublicFun.convertDate(selectedMinute) + ":00"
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
            // With action 1 the details fragment is on screen, so this button pops the "details"
            // back-stack entry to bring the basic-info fragment back instead of finishing.
            R.id.action_bar_back -> {
                if (action == 0) {
                    finish()
                } else {
                    fragment!!.popBackStack()
                    action = 0
                }
            }
            // The adapter and listener are set again on every opening, so the spinner reflects the
            // current appointment_types_arraylist.
            R.id.customer_make_appointment_new_appointment -> {
                dialog_add_appointment_bs!!.findViewById<Spinner>(R.id.add_appointment_type)!!
                    .setAdapter(SpinnerAdapter(this@CustomerView, appointment_types_arraylist))
                dialog_add_appointment_bs!!.findViewById<Spinner>(R.id.add_appointment_type)!!
                    .setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                        override fun onItemSelected(
                            parent: AdapterView<*>?,
                            view: View?,
                            position: Int,
                            id: Long
                        ) {
                            // Stores the id that the adapter reports for the row, not its
                            // position, as the type to send.
                            appointment_type_id = id.toString()
                        }

                        override fun onNothingSelected(parent: AdapterView<*>?) {}
                    })
                dialog_add_appointment_bs!!.show()
            }
            R.id.add_appointment_close -> {
                dialog_add_appointment_bs!!.dismiss()
            }
            // Every required field is checked before any decision, so each empty field shows its
            // error at once, and remark is optional. AddAppointment runs only when none is empty.
            // Its params follow the order its doInBackground reads them: url, device id, token,
            // subject, start time, type, location, remark and customer id.
            R.id.add_appointment_confirm -> {
                var is_empty = 0

                val subject =
                    dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_subject)!!.text.toString()
                val start_date =
                    dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_start_date)!!.text.toString()
                val location =
                    dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_location)!!.text.toString()
                val remark =
                    dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_remark)!!.text.toString()

                if (start_date.trim().isEmpty()) {
                    dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_start_date)!!
                        .setError("Please Fill Up")
                    is_empty = 1
                } else {
                    // Converted only here, so startTimeInSeconds always matches a non-empty date
                    // string when a request is sent.
                    startTimeInSeconds = PublicFun.DateTimeToTimeStamp(start_date);
                }
                if (subject.trim().isEmpty()) {
                    dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_subject)!!
                        .setError("Please Fill Up")
                    is_empty = 1
                }
                if (location.trim().isEmpty()) {
                    dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_location)!!
                        .setError("Please Fill Up")
                    is_empty = 1
                }

                // is_empty is a 0/1 flag; any failed check blocks the request and only the toast
                // and the field errors appear.
                if (is_empty == 1) {
                    val toast = Toast.makeText(
                        this,
                        "Please fill up the necessary information",
                        Toast.LENGTH_SHORT
                    )
                    toast.show()
                } else {
                    AddAppointment().execute(
                        PublicFun.api_link + "sales_person/new-appointment",
                        PublicFun.device_id,
                        PublicFun.token,
                        subject,
                        startTimeInSeconds.toString(),
                        appointment_type_id,
                        location,
                        remark,
                        obj.id
                    )
                }
            }
            // Shows the zoom dialog that GetCustomerDetails has already filled with the profile
            // image.
            R.id.customer_make_appointment_img -> {
                dialog_zoom_image!!.show()
            }
            R.id.action_bar_menu1 -> {
                val contextThemeWrapper = ContextThemeWrapper(this, R.style.MyPopUpMenu)

                val popup = PopupMenu(contextThemeWrapper, v)
                // The menu is themed through a ContextThemeWrapper, so MyPopUpMenu styles only
                // this popup.
                popup.inflate(R.menu.customer_view_menu)
                popup.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { item ->
                    when (item.itemId) {
                        R.id.action_customer_view_edit -> {
                            val i = Intent(this@CustomerView, CustomerEdit::class.java)
                            i.putExtra("result", obj)
                            // The edit screen returns through onActivityResult under
                            // CUSTOMER_EDIT_INTENT.
                            startActivityForResult(i, PublicFun.CUSTOMER_EDIT_INTENT)
                        }
                        R.id.action_customer_view_delete -> {
                            val builderDel = AlertDialog.Builder(this)
                            builderDel.setTitle("Confirmation")
                                .setMessage("Are you sure you want to delete this customer? This action cannot be undone!")
                            builderDel.setNegativeButton(
                                "No"
                            ) { dialog, id ->

                            }
                            // Deletion runs only after the user confirms; No just closes the
                            // dialog.
                            builderDel.setPositiveButton("Yes") { dialog, id ->
                                DeleteCustomer().execute(
                                    PublicFun.api_link + "sales_person/customer/" + obj.id + "/delete",
                                    PublicFun.device_id,
                                    PublicFun.token
                                )
                            }
                            builderDel.show()
                        }
                    }
                    true
                })
                popup.show()
            }
        }
    }

    /**
     * Every branch ignores a null data intent. When a child is cancelled and sends action "1",
     * this activity sets the same cancelled result and finishes, so the caller sees action "1" as
     * though it came from here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == PublicFun.CUSTOMER_ATTACHMENT_INTENT) {
            if (data != null) {
                val b = data.extras
                if (resultCode == Activity.RESULT_CANCELED) {
                    if (b!!.getString("action") == "1") {
                        var i = Intent()
                        i.putExtra("action", "1")
                        setResult(Activity.RESULT_CANCELED, i)
                        finish()
                    }
                } else {
                    // A successful return carries the number of attachments the screen now holds.
                    total_attachments = b!!.getInt("total")
                    CustomerMakeAppointmentBasicInfo.SetAttachmentQuantity(total_attachments.toString())
                }
            }
        } else if (requestCode == PublicFun.CUSTOMER_EDIT_NOTES_INTENT) {
            if (data != null) {
                val b = data.extras
                if (resultCode == Activity.RESULT_CANCELED) {
                    if (b!!.getString("action") == "1") {
                        var i = Intent()
                        i.putExtra("action", "1")
                        setResult(Activity.RESULT_CANCELED, i)
                        finish()
                    }
                } else {
                    // A successful result must carry a "note" extra, or the !! throws.
                    obj.note = data.extras!!.getString("note")!!
                    CustomerMakeAppointmentBasicInfo.SetNotes(obj.note)

                    val toast = Toast.makeText(this, "Notes Edited", Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
        } else if (requestCode == PublicFun.CUSTOMER_APPOINTMENTS_INTENT) {
            if (data != null) {
                val b = data.extras
                if (resultCode == Activity.RESULT_CANCELED) {
                    if (b!!.getString("action") == "1") {
                        var i = Intent()
                        i.putExtra("action", "1")
                        setResult(Activity.RESULT_CANCELED, i)
                        finish()
                    }
                } else {
                    // Unless the child marks action_appointment "1", a successful return counts as
                    // one removed appointment, so a total of 4 becomes 3. Either way the caller
                    // gets RESULT_OK with the new total under "updated", and the list is
                    // refetched.
                    if (b!!.getString("action_appointment") != "1") {
                        total_appointments--
                        CustomerMakeAppointmentBasicInfo.SetAppointmentQuantity(
                            total_appointments.toString()
                        )
                    }
                    val intent = Intent()
                    intent.putExtra(
                        "updated",
                        total_appointments
                    )
                    setResult(Activity.RESULT_OK, intent)
                    GetCustomerAppointment().execute(
                        PublicFun.api_link + "sales_person/customer/" + obj.id + "/appointments",
                        PublicFun.device_id,
                        PublicFun.token
                    )
                }
            }
        } else if (requestCode == PublicFun.CUSTOMER_EDIT_INTENT) {
            if (data != null) {
                val b = data.extras
                if (resultCode == Activity.RESULT_CANCELED) {
                    if (b!!.getString("action") == "1") {
                        var i = Intent()
                        i.putExtra("action", "1")
                        setResult(Activity.RESULT_CANCELED, i)
                        finish()
                    }
                } else {
                    // The edit screen must return every one of these keys, because a missing key
                    // throws at its !!.
                    val editBundle = data.extras!!
                    obj.first_name = editBundle.getString("fn")!!
                    obj.last_name = editBundle.getString("ln")!!
                    obj.gender = editBundle.getString("gender")!!
                    obj.status_id = editBundle.getString("status_id")!!
                    obj.status_name = editBundle.getString("status_name")!!
                    obj.email = editBundle.getString("email")!!
                    obj.hp = editBundle.getString("hp")!!
                    obj.dob = editBundle.getString("dob")!!
                    obj.position = editBundle.getString("position")!!
                    obj.img_path = editBundle.getString("img_path")!!

                    if (obj.img_path.trim().isNotEmpty()) {
                        Picasso.get().load("file:///" + obj.img_path)
                            .into(findViewById<ImageView>(R.id.customer_make_appointment_img))
                    }

                    // This title separates the two parts with a bare newline, while
                    // GetCustomerDetails pads the newline with spaces.
                    findViewById<AppCompatTextView>(R.id.action_bar_title).setText(
                        company_name + "\n" + obj.first_name + " " + obj.last_name
                    )

                    CustomerMakeAppointmentBasicInfo.SetStatusName(obj.status_name)

                    // Refetches the details, so obj and every view fed from them take the server's
                    // values after the edit.
                    GetCustomerDetails().execute(
                        PublicFun.api_link + "sales_person/customer/" + obj.id + "/details",
                        PublicFun.device_id,
                        PublicFun.token
                    )

                    // A plain RESULT_OK without extras tells the caller that the customer changed.
                    setResult(Activity.RESULT_OK, Intent())
                }
            }
        }
    }


    /**
     * Swaps the details fragment in and records it on the back stack, so system back pops to the
     * basic-info fragment, and action 1 lets the toolbar back button do the same. It needs
     * fragment, which is set only after the first successful details load.
     */
    fun fragment_basic_info() {
        fragment_transection = fragment!!.beginTransaction()
        fragment_transection!!.replace(
            R.id.make_appointment_fragment,
            CustomerMakeAppointmentBasicInfoDetails
        ).addToBackStack("details");
        fragment_transection!!.commit()
        action = 1
    }

    /**
     * Loads the customer's full record and the counts. The first success also places the
     * basic-info fragment and fills the header, the sheet and the zoom dialog.
     */
    inner class GetCustomerDetails() : AsyncTask<String, String, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            onOpenLoadingWindow()
        }

        /**
         * Sends device_id and token as a URL-encoded form body; setDoOutput gives the connection a
         * request body. Connect and read timeouts are 8 seconds each. A malformed URL or an I/O
         * failure is printed and leaves response as the empty string.
         */
        override fun doInBackground(vararg params: String?): String {
            var response = ""

            try {
                val url = URL(params[0])
                val connection = url.openConnection()
                connection.setReadTimeout(8000)
                connection.setConnectTimeout(8000)
                connection.setDoOutput(true)
                connection.connect()

                // URLEncoder escapes reserved characters, so a token x+y is sent as token=x%2By
                // and the & and = separators stay unambiguous.
                val content = URLEncoder.encode("device_id", "UTF-8") + "=" +
                        URLEncoder.encode(params[1], "UTF-8") + "&" + URLEncoder.encode(
                    "token",
                    "UTF-8"
                ) + "=" +
                        URLEncoder.encode(params[2], "UTF-8")
                val out = OutputStreamWriter(
                    connection.getOutputStream()
                )
                out.write(content)
                out.flush()

                val instream = connection.getInputStream()
                response = TranslateStream.streamToString(instream)

            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }


            return response
        }

        /**
         * Runs on the main thread. A status of 0 means failure, and PublicFun.OnFailAsyncTask
         * handles the response. Error code 1003 also ends this activity with a cancelled result
         * carrying action "1". Any other status is treated as success.
         */
        override fun onPostExecute(result: String?) {

            super.onPostExecute(result)
            onDismissLoadingWindow()

            try {
                val jobj = JSONObject(result)

                val jStatus = jobj.getInt("status")

                if (jStatus == 0) {
                    PublicFun.OnFailAsyncTask(this@CustomerView, jobj)
                    val jData = jobj.getJSONObject("data")
                    val jErrorCode = jData.getInt("error_code")
                    if (jErrorCode == 1003) {
                        var i = Intent()
                        i.putExtra("action", "1")
                        setResult(Activity.RESULT_CANCELED, i)
                        finish()
                    }
                } else {
                    // Copies the server's view of the customer into obj. Every key must be present, or
                    // getString throws.
                    val jData = jobj.getJSONObject("data")
                    obj.merchant_id = jData.getString("merchant_id")
                    obj.merchant_company_id = jData.getString("merchant_company_id")
                    obj.status_id = jData.getString("status_id")
                    obj.status_name = jData.getString("status_name")
                    obj.position = jData.getString("position")
                    obj.first_name = jData.getString("first_name")
                    obj.last_name = jData.getString("last_name")
                    obj.profile = jData.getString("profile")
                    obj.dob = jData.getString("dob")
                    obj.gender = jData.getString("gender")
                    obj.email = jData.getString("email")
                    obj.hp = jData.getString("hp")
                    obj.note = jData.getString("note")
                    obj.created_at = jData.getString("created_at")
                    obj.updated_at = jData.getString("updated_at")
                    obj.deleted_at = jData.getString("deleted_at")
                    obj.value_position = jData.getString("value_position")

                    // Seeds the counters that the local increments and decrements later adjust.
                    total_appointments = jData.getInt("total_appointments")
                    total_attachments = jData.getInt("total_attachments")
                    company_name = jData.getString("company_name")

                    var bundle1 = Bundle()
                    bundle1.putString("total_appointments", total_appointments.toString())
                    bundle1.putString("total_attachments", total_attachments.toString())
                    // The counts are handed over as strings in the arguments before the fragment is
                    // added on the first load, so the fragment has them when it starts.
                    CustomerMakeAppointmentBasicInfo.setArguments(bundle1)

                    // fragment_transection is null only before the first successful load, so the
                    // fragment is added once, and later reloads after an edit only refresh the views
                    // below. This is also where fragment receives its FragmentManager.
                    if (fragment_transection == null) {
                        fragment = supportFragmentManager
                        fragment_transection = fragment!!.beginTransaction()
                        fragment_transection!!.add(
                            R.id.make_appointment_fragment,
                            CustomerMakeAppointmentBasicInfo
                        );
                        fragment_transection!!.commit()

                    }

                    // The title puts the company name on one line and the full name on the next.
                    findViewById<AppCompatTextView>(R.id.action_bar_title)!!.setText(
                        company_name + " \n " + obj.first_name + " " + obj.last_name
                    )

                    // Fills the sheet's read-only header, so the new-appointment form names the
                    // customer it is for.
                    dialog_add_appointment_bs!!.findViewById<TextView>(R.id.add_appointment_cus_company_name)!!
                        .setText(company_name)
                    dialog_add_appointment_bs!!.findViewById<TextView>(R.id.add_appointment_cus_name)!!
                        .setText(obj.first_name + " " + obj.last_name)
                    // The same profile URL feeds the sheet avatar, the header avatar and the zoom
                    // dialog.
                    Picasso.get().load(obj.profile)
                        .into(dialog_add_appointment_bs!!.findViewById<CircleImageView>(R.id.add_appointment_cus_image))
                    Picasso.get().load(obj.profile)
                        .into(findViewById<CircleImageView>(R.id.customer_make_appointment_img))
                    Picasso.get().load(obj.profile)
                        .into(dialog_zoom_image!!.findViewById<PhotoView>(R.id.zoom_image))
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }


    /**
     * Returns the current counter as text and does not change it.
     */
    fun get_total_appointments(): String {
        return total_appointments.toString()
    }

    fun get_total_attachments(): String {
        return total_attachments.toString()
    }

    /**
     * Builds the add-appointment sheet and stores it in the shared dialog_add_appointment_bs. The
     * view is stretched to MATCH_PARENT and the peek height set to the full screen height, so the
     * sheet opens fully expanded. Subject, location and remark are single-line with Next, Next and
     * Done, so the keyboard moves through them in order. The sheet callback is attached, but its
     * handlers do nothing.
     */
    private fun DialogAddAppointmentBottomSheet(
    ) {
        dialog_add_appointment_bs = BottomSheetDialog(this)

        add_appointment_view = View.inflate(this, R.layout.dialog_add_appointment, null)

        dialog_add_appointment_bs!!.setContentView(add_appointment_view!!)
        add_appointment_view!!.getLayoutParams().height = MATCH_PARENT;

        // The behavior belongs to the sheet's container, the parent of the inflated view, and that
        // container exists only after setContentView.
        add_appointment_behavior =
            BottomSheetBehavior.from<View>(add_appointment_view!!.getParent() as View)

        add_appointment_behavior!!.setPeekHeight(getResources().getDisplayMetrics().heightPixels)

        // Registers this activity as the watcher, which routes date edits to onTextChanged below.
        dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_start_date)!!
            .addTextChangedListener(this)

        dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_subject)!!
            .setSingleLine()
        dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_subject)!!
            .setImeOptions(EditorInfo.IME_ACTION_NEXT);

        dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_location)!!
            .setSingleLine()
        dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_location)!!
            .setImeOptions(EditorInfo.IME_ACTION_NEXT);

        dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_remark)!!
            .setSingleLine()
        dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_remark)!!
            .setImeOptions(EditorInfo.IME_ACTION_DONE);

        if (add_appointment_behavior != null) {
            add_appointment_behavior!!.addBottomSheetCallback(
                object : BottomSheetBehavior.BottomSheetCallback() {
                    override fun onSlide(bottomSheet: View, slideOffset: Float) {

                    }

                    override fun onStateChanged(bottomSheet: View, newState: Int) {

                    }
                }
            )
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    /**
     * Called on every change to the date field, including the picker's setText, so the "Please
     * Fill Up" error set in onClick disappears once a date is present.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val start_date =
            dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_start_date)!!.text.toString()

        if (!start_date.trim().isEmpty()) {
            dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_start_date)!!
                .setError(null)
        }
    }

    override fun afterTextChanged(s: Editable?) {

    }

    /**
     * While the details fragment is shown (action 1) the back stack is popped instead of leaving
     * the activity.
     */
    override fun onBackPressed() {
        if (action == 1) {
            fragment!!.popBackStack()
            action = 0
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Creates the appointment from the sheet's form; the success path refreshes the list and
     * updates the count.
     */
    inner class AddAppointment() : AsyncTask<String, String, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            onOpenLoadingWindow()
        }

        override fun doInBackground(vararg params: String?): String {
            var response = ""

            try {
                val url = URL(params[0])
                val connection = url.openConnection()
                connection.setReadTimeout(8000)
                connection.setConnectTimeout(8000)
                connection.setDoOutput(true)
                connection.connect()

                // The field order follows the params built in onClick, with params[3] the subject
                // through params[8] the customer id.
                val content = URLEncoder.encode("device_id", "UTF-8") + "=" +
                        URLEncoder.encode(params[1], "UTF-8") + "&" + URLEncoder.encode(
                    "token",
                    "UTF-8"
                ) + "=" +
                        URLEncoder.encode(params[2], "UTF-8") + "&" +
                        URLEncoder.encode("subject", "UTF-8") + "=" +
                        URLEncoder.encode(params[3], "UTF-8") + "&" +
                        URLEncoder.encode("start_date_time", "UTF-8") + "=" +
                        URLEncoder.encode(params[4], "UTF-8") + "&" +
                        URLEncoder.encode("appointment_type_id", "UTF-8") + "=" +
                        URLEncoder.encode(params[5], "UTF-8") + "&" +
                        URLEncoder.encode("location", "UTF-8") + "=" +
                        URLEncoder.encode(params[6], "UTF-8") + "&" +
                        URLEncoder.encode("remark", "UTF-8") + "=" +
                        URLEncoder.encode(params[7], "UTF-8") + "&" +
                        URLEncoder.encode("customer_id", "UTF-8") + "=" +
                        URLEncoder.encode(params[8], "UTF-8")
                val out = OutputStreamWriter(
                    connection.getOutputStream()
                )
                out.write(content)
                out.flush()

                val instream = connection.getInputStream()
                response = TranslateStream.streamToString(instream)

            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }


            return response
        }

        /**
         * Uses the same status 0 and error code 1003 handling as GetCustomerDetails.
         */
        override fun onPostExecute(result: String?) {

            super.onPostExecute(result)
            onDismissLoadingWindow()

            try {
                val jobj = JSONObject(result)

                val jStatus = jobj.getInt("status")

                if (jStatus == 0) {
                    PublicFun.OnFailAsyncTask(this@CustomerView, jobj)
                    val jData = jobj.getJSONObject("data")
                    val jErrorCode = jData.getInt("error_code")
                    if (jErrorCode == 1003) {
                        var i = Intent()
                        i.putExtra("action", "1")
                        setResult(Activity.RESULT_CANCELED, i)
                        finish()
                    }
                } else {
                    // On success the list is refetched, the local count rises by one, and the caller
                    // gets RESULT_OK with action "1" and the new total under "updated".
                    val toast = Toast.makeText(this@CustomerView, "Success", Toast.LENGTH_SHORT)
                    toast.show()

                    GetCustomerAppointment().execute(
                        PublicFun.api_link + "sales_person/customer/" + obj.id + "/appointments",
                        PublicFun.device_id,
                        PublicFun.token
                    )

                    total_appointments++
                    CustomerMakeAppointmentBasicInfo.SetAppointmentQuantity(total_appointments.toString())

                    var intent = Intent()
                    intent.putExtra("action", "1")
                    intent.putExtra(
                        "updated",
                        total_appointments
                    )
                    setResult(Activity.RESULT_OK, intent)
                    // Clears the form and resets the spinner to the first type, so the next opening
                    // starts empty. The sheet closes only on success, so a failed request keeps the
                    // user's input.
                    dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_subject)!!
                        .setText("")
                    dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_start_date)!!
                        .setText("")
                    dialog_add_appointment_bs!!.findViewById<Spinner>(R.id.add_appointment_type)!!
                        .setSelection(0)
                    dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_location)!!
                        .setText("")
                    dialog_add_appointment_bs!!.findViewById<EditText>(R.id.add_appointment_remark)!!
                        .setText("")
                    dialog_add_appointment_bs!!.dismiss()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Deletes the customer on the server; a success closes this screen.
     */
    inner class DeleteCustomer() : AsyncTask<String, String, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            onOpenLoadingWindow()
        }

        /**
         * Uses the same form body, timeouts and empty-string result on failure as
         * GetCustomerDetails.
         */
        override fun doInBackground(vararg params: String?): String {
            var response = ""

            try {
                val url = URL(params[0])
                val connection = url.openConnection()
                connection.setReadTimeout(8000)
                connection.setConnectTimeout(8000)
                connection.setDoOutput(true)
                connection.connect()

                val content = URLEncoder.encode("device_id", "UTF-8") + "=" +
                        URLEncoder.encode(params[1], "UTF-8") + "&" + URLEncoder.encode(
                    "token",
                    "UTF-8"
                ) + "=" +
                        URLEncoder.encode(params[2], "UTF-8")
                val out = OutputStreamWriter(
                    connection.getOutputStream()
                )
                out.write(content)
                out.flush()

                val instream = connection.getInputStream()
                response = TranslateStream.streamToString(instream)

            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }


            return response
        }

        override fun onPostExecute(result: String?) {

            super.onPostExecute(result)
            onDismissLoadingWindow()

            try {
                val jobj = JSONObject(result)

                val jStatus = jobj.getInt("status")

                if (jStatus == 0) {
                    PublicFun.OnFailAsyncTask(this@CustomerView, jobj)
                    val jData = jobj.getJSONObject("data")
                    val jErrorCode = jData.getInt("error_code")
                    if (jErrorCode == 1003) {
                        var i = Intent()
                        i.putExtra("action", "1")
                        setResult(Activity.RESULT_CANCELED, i)
                        finish()
                    }
                } else {
                    // Action "2" with RESULT_OK tells the caller that this customer no longer exists.
                    val toast = Toast.makeText(this@CustomerView, "Customer Deleted", Toast.LENGTH_SHORT)
                    toast.show()
                    val i = Intent()
                    i.putExtra("action", "2")
                    setResult(Activity.RESULT_OK, i)
                    finish()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Reloads the customer's appointments into appointments_arraylist after the first load, after
     * an appointment is added and after the appointments screen returns.
     */
    inner class GetCustomerAppointment() : AsyncTask<String, String, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            onOpenLoadingWindow()
        }

        override fun doInBackground(vararg params: String?): String {
            var response = ""

            try {
                val url = URL(params[0])
                val connection = url.openConnection()
                connection.setReadTimeout(8000)
                connection.setConnectTimeout(8000)
                connection.setDoOutput(true)
                connection.connect()

                val content = URLEncoder.encode("device_id", "UTF-8") + "=" +
                        URLEncoder.encode(params[1], "UTF-8") + "&" + URLEncoder.encode(
                    "token",
                    "UTF-8"
                ) + "=" +
                        URLEncoder.encode(params[2], "UTF-8")
                val out = OutputStreamWriter(
                    connection.getOutputStream()
                )
                out.write(content)
                out.flush()

                val instream = connection.getInputStream()
                response = TranslateStream.streamToString(instream)

            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }


            return response
        }

        override fun onPostExecute(result: String?) {

            super.onPostExecute(result)
            Log.i("customer", result + "")
            onDismissLoadingWindow()
            // Cleared before parsing, so a failure response leaves the list empty.
            appointments_arraylist.clear()

            try {
                val jobj = JSONObject(result)

                val jStatus = jobj.getInt("status")

                if (jStatus == 0) {
                    PublicFun.OnFailAsyncTask(this@CustomerView, jobj)
                    val jData = jobj.getJSONObject("data")
                    val jErrorCode = jData.getInt("error_code")
                    if (jErrorCode == 1003) {
                        var i = Intent()
                        i.putExtra("action", "1")
                        setResult(Activity.RESULT_CANCELED, i)
                        finish()
                    }
                } else {
                    val jData = jobj.getJSONObject("data")
                    // Each row's base keys are read with getString and throw if absent; the keys after
                    // them are optional and are copied only when present.
                    val jAppointments = jData.getJSONArray("appointments")
                    for (i in 0 until jAppointments.length()) {
                        val jO = jAppointments.getJSONObject(i)

                        val obj = AppointmentObject()

                        obj.id = jO.getString("id")
                        obj.merchant_id = jO.getString("merchant_id")
                        obj.sales_person_id = jO.getString("sales_person_id")
                        obj.customer_id = jO.getString("customer_id")
                        obj.appointment_type_id = jO.getString("appointment_type_id")
                        obj.creator_id = jO.getString("creator_id")
                        obj.creator_type = jO.getString("creator_type")
                        obj.subject = jO.getString("subject")
                        obj.appointment_start_at = jO.getString("appointment_start_at")
                        obj.appointment_end_at = jO.getString("appointment_end_at")
                        obj.location = jO.getString("location")
                        obj.latlng = jO.getString("latlng")
                        obj.remark = jO.getString("remark")
                        obj.is_claim = jO.getString("is_claim")
                        obj.created_at = jO.getString("created_at")
                        obj.customer_name = jO.getString("customer_name")
                        obj.customer_email = jO.getString("customer_email")
                        obj.customer_position = jO.getString("customer_position")
                        obj.customer_profile = jO.getString("customer_profile")
                        obj.customer_note = jO.getString("customer_note")
                        obj.customer_status = jO.getString("customer_status")
                        obj.customer_status_point = jO.getString("customer_status_point")
                        obj.company_name = jO.getString("company_name")
                        obj.customer_company_name = jO.getString("customer_company_name")
                        obj.appointment_start_at_day = jO.getString("appointment_start_at_day")
                        obj.appointment_start_at_time = jO.getString("appointment_start_at_time")
                        obj.appointment_type_name = jO.getString("appointment_type_name")
                        obj.appointment_type_point = jO.getString("appointment_type_point")

                        if (jO.has("subject1")) {
                            obj.subject1 = jO.getString("subject1")
                        }
                        if (jO.has("subject2")) {
                            obj.subject2 = jO.getString("subject2")
                        }
                        if (jO.has("feedback")) {
                            obj.feedback = jO.getString("feedback")
                        }
                        if (jO.has("date1")) {
                            obj.date1 = jO.getString("date1")
                        }
                        if (jO.has("date2")) {
                            obj.date2 = jO.getString("date2")
                        }
                        if (jO.has("day1")) {
                            obj.day1 = jO.getString("day1")
                        }
                        if (jO.has("day2")) {
                            obj.day2 = jO.getString("day2")
                        }
                        if (jO.has("start_date")) {
                            obj.start_date = jO.getString("start_date")
                        }
                        if (jO.has("end_date")) {
                            obj.end_date = jO.getString("end_date")
                        }
                        if (jO.has("start_date_time")) {
                            obj.start_date_time = jO.getString("start_date_time")
                        }
                        if (jO.has("end_date_time")) {
                            obj.end_date_time = jO.getString("end_date_time")
                        }
                        if (jO.has("point")) {
                            obj.point = jO.getString("point")
                        }
                        if (jO.has("type")) {
                            obj.type = jO.getString("type")
                        }
                        if (jO.has("time1")) {
                            obj.time1 = jO.getString("time1")
                        }
                        if (jO.has("time2")) {
                            obj.time2 = jO.getString("time2")
                        }
                        // Every parsed row ends with type "1", whatever the optional type key held,
                        // which marks it as a real appointment.
                        obj.type = "1"

                        appointments_arraylist.add(obj)
                    }

                    // An empty reply still adds one entry, with type "0", as a placeholder that stands
                    // for no appointments.
                    if (jAppointments.length() == 0) {
                        val obj = AppointmentObject()
                        obj.type = "0"
                        appointments_arraylist.add(obj)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Fetches the appointment types offered in the sheet's spinner.
     */
    inner class get_add_appointment_company_fields() : AsyncTask<String, String, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            onOpenLoadingWindow()
        }

        /**
         * Uses the same request shape and failure handling as the other tasks: the device id and
         * token are posted, and the result is empty on failure.
         */
        override fun doInBackground(vararg params: String?): String {
            var response = ""

            try {
                val url = URL(params[0])
                val connection = url.openConnection()
                connection.setReadTimeout(8000)
                connection.setConnectTimeout(8000)
                connection.setDoOutput(true)
                connection.connect()

                val content = URLEncoder.encode("device_id", "UTF-8") + "=" +
                        URLEncoder.encode(params[1], "UTF-8") + "&" + URLEncoder.encode(
                    "token",
                    "UTF-8"
                ) + "=" +
                        URLEncoder.encode(params[2], "UTF-8")
                val out = OutputStreamWriter(
                    connection.getOutputStream()
                )
                out.write(content)
                out.flush()

                val instream = connection.getInputStream()
                response = TranslateStream.streamToString(instream)

            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return response
        }

        /**
         * A JSONException, including one from an empty reply, is printed and leaves the type list
         * empty, because the list was cleared first.
         */
        override fun onPostExecute(s: String) {

            super.onPostExecute(s)
            appointment_types_arraylist.clear()
            onDismissLoadingWindow()

            try {
                val jobj = JSONObject(s)

                val jStatus = jobj.getInt("status")

                if (jStatus == 0) {
                    PublicFun.OnFailAsyncTask(this@CustomerView, jobj)
                    val jData = jobj.getJSONObject("data")
                    val jErrorCode = jData.getInt("error_code")
                    if (jErrorCode == 1003) {
                        var i = Intent()
                        i.putExtra("action", "1")
                        setResult(Activity.RESULT_CANCELED, i)
                        finish()
                    }
                } else {
                    val jData = jobj.getJSONObject("data")
                    val jAppointmentTypes = jData.getJSONArray("appointment_types")
                    for (i in 0 until jAppointmentTypes.length()) {
                        val jO = jAppointmentTypes.getJSONObject(i)
                        // Each type becomes a map of its string fields, and SpinnerAdapter
                        // receives these maps when the sheet next opens.
                        val hm = HashMap<String, String>()
                        hm.put("id", jO.getString("id"))
                        hm.put("merchant_id", jO.getString("merchant_id"))
                        hm.put("name", jO.getString("name"))
                        hm.put("description", jO.getString("description"))
                        hm.put("point", jO.getString("point"))
                        hm.put("active", jO.getString("active"))
                        hm.put("created_at", jO.getString("created_at"))
                        hm.put("updated_at", jO.getString("updated_at"))
                        hm.put("deleted_at", jO.getString("deleted_at"))

                        appointment_types_arraylist.add(hm)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }
}
