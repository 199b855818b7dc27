/*
 * Shows a salesperson's incoming appointments from a remote API and swaps between two child
 * fragments, an appointments list and a customers list, inside one frame layout. On creation and
 * on refresh it starts three AsyncTasks: one loads appointment types into a list of maps, one
 * loads incoming appointments and customers into shared lists and fills the counter TextViews, and
 * one loads pending appointments with their scoring types. Each task posts device_id and token as
 * URL-encoded form data, hides the content frame behind a progress bar while it runs, and on a
 * status 0 reply reports the failure and logs out on error code 1003. Results from the archive
 * screen arrive through an activity-result launcher, which sets flags that onResume reads to
 * choose between a refresh and showing the customers child. Pending appointments are claimed one
 * at a time through a dialog that steps through the pending list by index.
 */
package my.com.fendatra.sales_assistant.IncomingAppointment

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.appbar.AppBarLayout
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.MalformedURLException
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder

import my.com.fendatra.sales_assistant.General.MainActivity
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.General.TranslateStream
import my.com.fendatra.sales_assistant.IncomingAppointment.ArchiveAppointment.ArchiveAppointmentActivity
import my.com.fendatra.sales_assistant.IncomingAppointment.ClaimAppointment.ClaimAppointment
import my.com.fendatra.sales_assistant.IncomingAppointment.SearchCustomer.SearchCustomer
import my.com.fendatra.sales_assistant.Object.AppointmentObject
import my.com.fendatra.sales_assistant.Object.AppointmentTypesObject
import my.com.fendatra.sales_assistant.Object.CustomerObject
import my.com.fendatra.sales_assistant.R

import org.json.JSONException
import org.json.JSONObject

/**
 * Listens for clicks on the archive and pending counters, for app bar offset changes (the handler
 * is empty) and for swipe-to-refresh.
 */
class IncomingAppointmentActivity : Fragment(), View.OnClickListener,
    AppBarLayout.OnOffsetChangedListener, SwipeRefreshLayout.OnRefreshListener {

    var incoming_appointment_frame: CoordinatorLayout? = null
    var incoming_appointment_pb: ProgressBar? = null
    var incoming_appointment_srl: SwipeRefreshLayout? = null
    /**
     * Both children are created again in onCreateView, so each new view gets fresh child
     * instances. In the frame they are identified by tag "3" (appointments) and "1" (customers).
     */
    var incoming_appointment_fragment_appointment: Fragment = IncomingAppointmentFragmentAppointments()
    var incoming_appointment_fragment_customers: Fragment = IncomingAppointmentFragmentCustomers()
    var incoming_appointment_quantity: TextView? = null
    var app_bar_layout: AppBarLayout? = null
    var incoming_appointment_archive: LinearLayout? = null
    var incoming_appointment_pending: LinearLayout? = null
    /**
     * Set true only by pastAppointmentResult when the archive screen returns "updated" or "added",
     * and set false by the click handlers. onResume reads it to decide whether to act.
     */
    var returnAfterResult: Boolean = false
    var addedAppointment : Boolean = false
    /**
     * Holds the "updated" integer extra from the archive screen. onResume refreshes when it is
     * above 0; at 0 or below it refreshes only if addedAppointment is set, and otherwise shows the
     * customers child.
     */
    var app_amt : Int = 0
    var dialog_pending_appointment: Dialog? = null
    /**
     * Its three type arrays are cleared at the start of every pending-appointment reply.
     */
    val ato: AppointmentTypesObject = AppointmentTypesObject()
    var pending_appointment_obj: AppointmentObject? = null
    /**
     * Index into pending_appointment_arraylist of the entry being claimed. ProcessClaimAppointment
     * resets it to 0 when the claimed entry was the last one or the list empties.
     */
    var appointment_collect_qty: Int = 0
    var loadingDialog: Dialog? = null
    var appointments_arraylist: ArrayList<AppointmentObject> = ArrayList()
    var customers_arraylist: ArrayList<CustomerObject> = ArrayList()
    var pending_appointment_arraylist: ArrayList<AppointmentObject> = ArrayList()
    /**
     * One map per appointment type from new-appointment-details, keyed by the JSON field names,
     * with every value stored as a string.
     */
    var appointment_types_arraylist: ArrayList<HashMap<String, String>> = ArrayList()
    /**
     * Appointment types parsed from the pending-appointments reply, stored as typed objects
     * instead of maps.
     */
    var appointment_score_arraylist: ArrayList<AppointmentTypesObject> = ArrayList()

    companion object {
        // Companion fields are shared by every instance. The two TextViews are reassigned each
        // time a view is inflated, and total_archive_appointments keeps the last value parsed by
        // any instance.
        var incoming_appointment_archive_quantity: TextView? = null
        var incoming_appointment_pending_quantity: TextView? = null
        var total_archive_appointments: Int = 0
    }

    /**
     * Builds the dialog only once per fragment instance; later calls do nothing while
     * loadingDialog is non-null. It must run before onOpenLoadingWindow, because the safe call
     * there skips show() on a null dialog.
     */
    fun onCreateLoadingWindow(context: Context) {
        if(loadingDialog == null){
            loadingDialog  = Dialog(context)
            loadingDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // A transparent background and no title bar leave only the loading_window layout
            // visible.
            loadingDialog!!.window!!.setBackgroundDrawable(
                ColorDrawable(Color.TRANSPARENT))
            loadingDialog!!.setContentView(R.layout.loading_window)
        }
    }

    /**
     * Does nothing if onCreateLoadingWindow has not run yet.
     */
    fun onOpenLoadingWindow(){
        loadingDialog?.show()
    }

    /**
     * Safe to call when the dialog was never shown; dismiss on a hidden dialog has no effect.
     */
    fun onDismissLoadingWindow(){
        loadingDialog?.dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        var fragment_incoming_appointment = inflater.inflate(R.layout.activity_incoming_appointment, container, false)
        // The children are replaced on every view creation, so no child instance from an earlier
        // view is reused.
        incoming_appointment_fragment_appointment = IncomingAppointmentFragmentAppointments()
        incoming_appointment_fragment_customers = IncomingAppointmentFragmentCustomers()
        app_bar_layout = fragment_incoming_appointment.findViewById(R.id.app_bar_layout)
        incoming_appointment_frame = fragment_incoming_appointment.findViewById(R.id.incoming_appointment_frame)
        incoming_appointment_pb = fragment_incoming_appointment.findViewById(R.id.incoming_appointment_pb)
        incoming_appointment_quantity = fragment_incoming_appointment.findViewById(R.id.incoming_appointment_quantity)
        // The registered listener's onOffsetChanged has an empty body, so offset changes have no
        // effect.
        app_bar_layout!!.addOnOffsetChangedListener(this)
        incoming_appointment_srl = fragment_incoming_appointment.findViewById(R.id.incoming_appointment_srl)
        incoming_appointment_archive = fragment_incoming_appointment.findViewById(R.id.incoming_appointment_archive)
        incoming_appointment_pending = fragment_incoming_appointment.findViewById(R.id.incoming_appointment_pending)
        // Writes into the companion fields, which replaces whatever an earlier instance stored
        // there.
        incoming_appointment_archive_quantity = fragment_incoming_appointment.findViewById(R.id.incoming_appointment_archive_quantity)
        incoming_appointment_pending_quantity = fragment_incoming_appointment.findViewById(R.id.incoming_appointment_pending_quantity)
        incoming_appointment_archive!!.setOnClickListener(this)
        incoming_appointment_pending!!.setOnClickListener(this)
        incoming_appointment_srl!!.setOnRefreshListener(this)
        app_bar_layout!!.setExpanded(true,true)
        // Prepares the loading dialog before any ProcessClaimAppointment can open it.
        onCreateLoadingWindow(requireContext())
        // Mode 1 marks a first load; GetIncomingAppointment then chooses which child to place in
        // the frame.
        generateAppointmentData(1)
        return fragment_incoming_appointment
    }

    /**
     * Starts three tasks in order. Every onPreExecute runs as soon as execute is called, so all
     * three hide the frame at once, and the frame reappears when the first of them finishes, not
     * the last.
     */
    private fun generateAppointmentData(mode: Int) {
        get_add_appointment_company_fields_fun()
        // Any mode other than 1 is sent on as 2; onRefresh passes 2, so a refresh never replaces
        // the current child.
        if (mode == 1){
            FunGetIncomingAppointment(1)
        }else{
            FunGetIncomingAppointment(2)
        }
        FunGetPendingAppointment()
    }

    /**
     * Acts only after the archive screen returned "updated" or "added". For example, updated=3
     * refreshes; updated=0 with added refreshes; updated=0 without added hides the RSS button and
     * shows a new customers child.
     */
    override fun onResume() {
        super.onResume()
        // The flag is not reset here, so every later resume repeats this branch until a click
        // handler clears it.
        if (returnAfterResult){
            if (app_amt <= 0){
                if(addedAppointment){
                    onRefresh()
                }else {
                    // A new instance replaces the field before fragment_changing, so the frame
                    // gets a fresh customers child tagged "1".
                    incoming_appointment_fragment_customers = IncomingAppointmentFragmentCustomers()
                    (activity as MainActivity).HideRssButton()
                    fragment_changing(incoming_appointment_fragment_customers, incoming_appointment_fragment_customers.toString(), "1")
                }
            }else{
                onRefresh()
            }
        }
    }

    override fun onClick(v: View?) {
        // The archive screen opens through the launcher, so its result returns to
        // pastAppointmentResult. The claim screen opens through the host activity's
        // startActivityForResult, so its result goes to the activity and not to this fragment.
        when (v!!.id) {
            R.id.incoming_appointment_archive -> {
                val callIntent = Intent(context, ArchiveAppointmentActivity::class.java)
                pastAppointmentResult.launch(callIntent)
                // Clearing both flags before returning means onResume does nothing unless the
                // result callback sets them again.
                returnAfterResult = false
                addedAppointment = false
            }
            R.id.incoming_appointment_pending -> {
                val intent = Intent(requireContext(), ClaimAppointment::class.java)
                // The current pending list is passed as a parcelable list extra, so
                // AppointmentObject must be Parcelable.
                intent.putParcelableArrayListExtra("result", pending_appointment_arraylist)
                // The result goes to the host activity under PublicFun.INTENT_CLAIM_APPOINTMENT.
                requireActivity().startActivityForResult(intent, PublicFun.INTENT_CLAIM_APPOINTMENT)
                returnAfterResult = false
                addedAppointment = false
            }
        }
    }

    // for archive appointment result registration
    private val pastAppointmentResult: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Registered in a property initializer, so it exists before the fragment is created,
            // as the Activity Result API requires. A result with no data intent refreshes at once;
            // a result with data but no extras does nothing.
            result : ActivityResult? ->
        if (result != null) {
            if (result.data != null) {
                val extras: Bundle? = result.data!!.extras
                if (extras != null) {
                    // "action" equal to "1" logs out and ignores the other extras. Otherwise,
                    // updated=2 plus added sets app_amt to 2 and both flags; added alone sets both
                    // flags and leaves app_amt at its previous value.
                    if(extras.getString("action") == "1"){
                        (activity as MainActivity).FunLogOut()
                    }else if(result.data!!.hasExtra("updated")){
                        // Bundle.getInt returns 0 when the value is not an int, and 0 leads
                        // onResume into the branch that checks addedAppointment.
                        app_amt = extras.getInt("updated")
                        returnAfterResult = true
                        if(result.data!!.hasExtra("added")){
                            addedAppointment = true
                        }
                    }else if(result.data!!.hasExtra("added")){
                        addedAppointment = true
                        returnAfterResult = true
                    }
                }
            }else{
                // Reached when the result carries no data intent.
                this.onRefresh()
            }
        }
    }

    /**
     * Asks the host to run MainTryAgain, then reloads in mode 2 so the current child stays. The
     * spinner stops straight away, before the tasks finish, and the progress bar covers the
     * loading instead.
     */
    override fun onRefresh() {
        (activity as MainActivity).MainTryAgain()
        generateAppointmentData(2)
        incoming_appointment_srl!!.isRefreshing = false
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
    }

    /**
     * Posts device_id and token to new-appointment-details; the reply refills
     * appointment_types_arraylist.
     */
    fun get_add_appointment_company_fields_fun(){
        get_add_appointment_company_fields().execute(
            PublicFun.api_link + "sales_person/new-appointment-details",
            PublicFun.device_id,
            PublicFun.token)
    }

    /**
     * Sends the PublicFun.incoming_appointment_filter_type value as filter_type. The mode goes to
     * the task as a fifth parameter and is not sent to the server.
     */
    fun FunGetIncomingAppointment(mode : Int){
        GetIncomingAppointment().execute(
            PublicFun.api_link + "sales_person/incoming-appointments",
            PublicFun.device_id,
            PublicFun.token,
            PublicFun.incoming_appointment_filter_type,
            mode.toString())
    }

    /**
     * The reply refills pending_appointment_arraylist and appointment_score_arraylist.
     */
    fun FunGetPendingAppointment(){
        GetPendingAppointment().execute(
            PublicFun.api_link + "sales_person/pending-appointments",
            PublicFun.device_id,
            PublicFun.token
        )
    }

    /**
     * Replaces the frame's child and tags it nTag. commit() is asynchronous, so findFragmentById
     * may still return the old child right after this call.
     */
    @SuppressLint("CommitTransaction")
    fun fragment_changing(fragment: Fragment?, tag: String, nTag: String){
        val t = childFragmentManager.beginTransaction()
        t.replace(R.id.incoming_appointment_fl, fragment!!, nTag)
        t.commit()
    }

    /**
     * Switches children based on the tag of the current one, so a child must already be in the
     * frame. From "1" it moves to appointments "3" only when appointments_arraylist is non-empty;
     * from "3" it moves to customers "1"; any other case changes nothing. The host receives the
     * old tag for its add-appointment icon.
     */
    fun ChangeFragment(){
        var currentFragment = childFragmentManager.findFragmentById(R.id.incoming_appointment_fl)!!
        var _tag: String? = currentFragment.tag
        if(_tag == "1" && appointments_arraylist.size != 0){
            (activity as MainActivity).SetAddAppointmentIcon(_tag)
            // Reuses the field instances, which GetIncomingAppointment keeps refreshed through
            // onUpdateListData.
            childFragmentManager.beginTransaction().replace(R.id.incoming_appointment_fl, incoming_appointment_fragment_appointment, "3").commit()
        }else if(_tag == "3"){
            (activity as MainActivity).SetAddAppointmentIcon(_tag)
            childFragmentManager.beginTransaction().replace(R.id.incoming_appointment_fl, incoming_appointment_fragment_customers, "1").commit()
        }
    }

    /**
     * Returns the live list and not a copy. GetIncomingAppointment clears and refills it in place,
     * so a child holding this reference sees each new load.
     */
    fun GetIncomingAppointmentArraylist(): ArrayList<AppointmentObject>{
        return appointments_arraylist
    }

    /**
     * Loads appointment types. onPreExecute hides the frame behind the progress bar,
     * doInBackground posts the form, and onPostExecute parses the reply on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    inner class get_add_appointment_company_fields : AsyncTask<String, String, String>() {

        override fun onPreExecute() {
            super.onPreExecute()
            // Window interaction stays disabled until onPostExecute turns it back on.
            PublicFun.WindowDisableInteraction(activity)
            incoming_appointment_pb!!.visibility = View.VISIBLE
            incoming_appointment_frame!!.visibility = View.GONE
        }

        /**
         * On HttpURLConnection, doOutput=true makes the request a POST with an 8000 ms connect and
         * read timeout. A malformed URL or an IO failure returns "", which JSONObject cannot
         * parse, so onPostExecute goes to its catch with the list already cleared.
         */
        override fun doInBackground(vararg params: String?): String {
            return try {
                val url = URL(params[0])
                val connection: URLConnection = url.openConnection()
                connection.readTimeout = 8000
                connection.connectTimeout = 8000
                connection.doOutput = true
                connection.connect()
                // The body is application/x-www-form-urlencoded. For example, a device_id of "a b"
                // and a token of "x+y" give "device_id=a+b&token=x%2By".
                var data = URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(params[1], "UTF-8")
                data += "&" + URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(params[2], "UTF-8")
                val outputStream = OutputStreamWriter(connection.getOutputStream())
                outputStream.write(data)
                outputStream.flush()
                val inputStream: InputStream = connection.getInputStream()
                // The string from TranslateStream.streamToString becomes the task result.
                TranslateStream.streamToString(inputStream)
            } catch (exception: MalformedURLException) {
                exception.printStackTrace()
                ""
            } catch (exception: IOException) {
                exception.printStackTrace()
                ""
            }
        }

        override fun onPostExecute(s: String) {
            super.onPostExecute(s)
            // Cleared before parsing, so a failed or error reply leaves the list empty instead of
            // holding old entries.
            appointment_types_arraylist.clear()
            try {
                val jsonObject = JSONObject(s)
                // A status of 0 is passed to PublicFun.OnFailAsyncTask; error code 1003 in data
                // additionally logs the user out.
                if(jsonObject.getInt("status") == 0){
                    PublicFun.OnFailAsyncTask(context!!,jsonObject)
                    if(jsonObject.getJSONObject("data").getInt("error_code") == 1003){
                        (activity as MainActivity).FunLogOut()
                    }
                }else{
                    val jsonObject2 = jsonObject.getJSONObject("data")
                    val arrayAppointmentTypes = jsonObject2.getJSONArray("appointment_types")
                    // getString throws JSONException if any of the nine keys is missing, which
                    // stops the loop and keeps only the entries added before it.
                    for (i in 0 until arrayAppointmentTypes.length()){
                        val appointmentTypesObj = arrayAppointmentTypes.getJSONObject(i)
                        val hashmap = HashMap<String, String>()
                        hashmap["id"] = appointmentTypesObj.getString("id")
                        hashmap["merchant_id"] = appointmentTypesObj.getString("merchant_id")
                        hashmap["name"] = appointmentTypesObj.getString("name")
                        hashmap["description"] = appointmentTypesObj.getString("description")
                        hashmap["point"] = appointmentTypesObj.getString("point")
                        hashmap["active"] = appointmentTypesObj.getString("active")
                        hashmap["created_at"] = appointmentTypesObj.getString("created_at")
                        hashmap["updated_at"] = appointmentTypesObj.getString("updated_at")
                        hashmap["deleted_at"] = appointmentTypesObj.getString("deleted_at")
                        appointment_types_arraylist.add(hashmap)
                    }
                }
            } catch (ex: JSONException) {
                ex.printStackTrace()
            }
            // Runs after success and after a caught JSONException, so the frame returns in both
            // cases.
            PublicFun.WindowEnableInteraction(activity)
            incoming_appointment_pb!!.visibility = View.GONE
            incoming_appointment_frame!!.visibility = View.VISIBLE
        }
    }

    /**
     * Loads incoming appointments and customers. mode is written in doInBackground from params[4]
     * and read in onPostExecute.
     */
    @SuppressLint("StaticFieldLeak")
    inner class GetIncomingAppointment : AsyncTask<String, String, String>() {
        var mode = "0"
        override fun onPreExecute() {
            super.onPreExecute()
            PublicFun.WindowDisableInteraction(activity)
            incoming_appointment_pb!!.visibility = View.VISIBLE
            incoming_appointment_frame!!.visibility = View.GONE
        }

        override fun doInBackground(vararg params: String): String {
            // "1" from the first load or "2" from a refresh; it stays "0" only if the task is run
            // without a fifth parameter.
            mode = params[4]
            return try {
                val url = URL(params[0])
                val connection: URLConnection = url.openConnection()
                connection.readTimeout = 8000
                connection.connectTimeout = 8000
                connection.doOutput = true
                connection.connect()
                var data = URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(params[1], "UTF-8")
                data += "&" + URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(params[2], "UTF-8")
                // filter_type is added to the same form body after device_id and token.
                data += "&" + URLEncoder.encode("filter_type", "UTF-8") + "=" + URLEncoder.encode(params[3], "UTF-8")
                val outputStream = OutputStreamWriter(connection.getOutputStream())
                outputStream.write(data)
                outputStream.flush()
                val inputStream: InputStream = connection.getInputStream()
                TranslateStream.streamToString(inputStream)
            } catch (exception: MalformedURLException) {
                exception.printStackTrace()
                ""
            } catch (exception: IOException) {
                exception.printStackTrace()
                ""
            }
        }

        /**
         * On the main thread, it fills the two shared lists, sends the appointment count to the
         * host, chooses or redraws the child, and writes the three totals.
         */
        override fun onPostExecute(s: String) {
            super.onPostExecute(s)
            // Both lists are cleared even when parsing later fails, so the children see empty
            // lists after a bad reply; their adapters are told at once.
            appointments_arraylist.clear()
            customers_arraylist.clear()
            (incoming_appointment_fragment_appointment as IncomingAppointmentFragmentAppointments).onUpdateListData()
            (incoming_appointment_fragment_customers as IncomingAppointmentFragmentCustomers).getIaca()?.notifyDataSetChanged()
            try {
                val jsonObject = JSONObject(s)
                if(jsonObject.getInt("status") == 0){
                    PublicFun.OnFailAsyncTask(context!!,jsonObject)
                    if(jsonObject.getJSONObject("data").getInt("error_code") == 1003){
                        (activity as MainActivity).FunLogOut()
                    }
                }else{
                    val jsonObject2 = jsonObject.getJSONObject("data")
                    // The totals are read before the arrays, so a missing total throws and skips
                    // the lists, the child choice and the counters.
                    val total_appointments = jsonObject2.getInt("total_appointments")
                    val total_pending_appointments = jsonObject2.getInt("total_pending_appointments")
                    // Stored in the companion, unlike the other two totals, which are locals
                    // written only to the TextViews below.
                    total_archive_appointments = jsonObject2.getInt("total_archive_appointments")
                    val arrayAppointments = jsonObject2.getJSONArray("appointments")
                    val arrayCustomers = jsonObject2.getJSONArray("customers")
                    // Every listed key must be present in each entry, or JSONException ends
                    // parsing and keeps only the entries already added.
                    for (i in 0 until arrayAppointments.length()){
                        val appointmentsObj = arrayAppointments.getJSONObject(i)
                        val appointmentObject = AppointmentObject()
                        appointmentObject.id = appointmentsObj.getString("id")
                        appointmentObject.merchant_id = appointmentsObj.getString("merchant_id")
                        appointmentObject.sales_person_id = appointmentsObj.getString("sales_person_id")
                        appointmentObject.customer_id = appointmentsObj.getString("customer_id")
                        appointmentObject.appointment_type_id = appointmentsObj.getString("appointment_type_id")
                        appointmentObject.creator_id = appointmentsObj.getString("creator_id")
                        appointmentObject.creator_type = appointmentsObj.getString("creator_type")
                        appointmentObject.subject = appointmentsObj.getString("subject")
                        appointmentObject.appointment_start_at = appointmentsObj.getString("appointment_start_at")
                        appointmentObject.appointment_end_at = appointmentsObj.getString("appointment_end_at")
                        appointmentObject.location = appointmentsObj.getString("location")
                        appointmentObject.latlng = appointmentsObj.getString("latlng")
                        appointmentObject.remark = appointmentsObj.getString("remark")
                        appointmentObject.is_claim = appointmentsObj.getString("is_claim")
                        appointmentObject.created_at = appointmentsObj.getString("created_at")
                        appointmentObject.updated_at = appointmentsObj.getString("updated_at")
                        appointmentObject.deleted_at = appointmentsObj.getString("deleted_at")
                        appointmentObject.customer_name = appointmentsObj.getString("customer_name")
                        appointmentObject.customer_email = appointmentsObj.getString("customer_email")
                        appointmentObject.customer_position = appointmentsObj.getString("customer_position")
                        appointmentObject.customer_profile = appointmentsObj.getString("customer_profile")
                        appointmentObject.customer_note = appointmentsObj.getString("customer_note")
                        appointmentObject.customer_status = appointmentsObj.getString("customer_status")
                        appointmentObject.customer_status_point = appointmentsObj.getString("customer_status_point")
                        appointmentObject.company_name = appointmentsObj.getString("company_name")
                        appointmentObject.appointment_start_at_day = appointmentsObj.getString("appointment_start_at_day")
                        appointmentObject.appointment_start_at_time = appointmentsObj.getString("appointment_start_at_time")
                        appointmentObject.appointment_type_name = appointmentsObj.getString("appointment_type_name")
                        appointmentObject.appointment_type_point = appointmentsObj.getString("appointment_type_point")
                        // "1" marks a real entry, as opposed to the "0" placeholder used for an
                        // empty customer list below.
                        appointmentObject.type = "1"
                        appointments_arraylist.add(appointmentObject)
                    }
                    (activity as MainActivity).SetActionBarMenuIcon(arrayAppointments.length())
                    for (i in 0 until arrayCustomers.length()){
                        val customersObj = arrayCustomers.getJSONObject(i)
                        val customerObject = CustomerObject()
                        customerObject.id = customersObj.getString("id")
                        customerObject.merchant_id = customersObj.getString("merchant_id")
                        customerObject.merchant_company_id = customersObj.getString("merchant_company_id")
                        customerObject.sales_person_id = customersObj.getString("sales_person_id")
                        customerObject.status_id = customersObj.getString("status_id")
                        customerObject.position = customersObj.getString("position")
                        customerObject.first_name = customersObj.getString("first_name")
                        customerObject.last_name = customersObj.getString("last_name")
                        customerObject.profile = customersObj.getString("profile")
                        customerObject.dob = customersObj.getString("dob")
                        customerObject.gender = customersObj.getString("gender")
                        customerObject.email = customersObj.getString("email")
                        customerObject.hp = customersObj.getString("hp")
                        customerObject.note = customersObj.getString("note")
                        customerObject.created_at = customersObj.getString("created_at")
                        customerObject.updated_at = customersObj.getString("updated_at")
                        customerObject.deleted_at = customersObj.getString("deleted_at")
                        customerObject.name = customersObj.getString("name")
                        customerObject.company_name = customersObj.getString("company_name")
                        customerObject.type = "1"
                        customers_arraylist.add(customerObject)
                    }
                    // placeholder entry marking an empty customer list
                    if (arrayCustomers.length() == 0){
                        // The placeholder sets only type; every other field keeps its
                        // CustomerObject default.
                        val customerObject = CustomerObject()
                        customerObject.type = "0"
                        customers_arraylist.add(customerObject)
                    }

                    // On first load, zero appointments shows the customers child and hides the RSS
                    // button; one or more shows the appointments child (redrawn if it is already
                    // shown, as after an update or a delete). On refresh the child is
                    // not replaced, and the appointments list is only redrawn if that child is the
                    // one currently shown.
                    if(mode == "1"){
                        // For example, mode "1" with 0 appointments shows customers under tag "1",
                        // and with 4 appointments shows appointments under tag "3".
                        if(arrayAppointments.length() == 0){
                            (activity as MainActivity).HideRssButton()
                            fragment_changing(incoming_appointment_fragment_customers, incoming_appointment_fragment_customers.toString(), "1")
                        }else if(arrayAppointments.length() >= 1){
                            fragment_changing(incoming_appointment_fragment_appointment, incoming_appointment_fragment_appointment.toString(),"3")
                            (incoming_appointment_fragment_appointment as IncomingAppointmentFragmentAppointments).onUpdateListData()
                        }
                    }else{
                        // Compares identity with the field instance, so the redraw happens only
                        // when that exact appointments child is the one in the frame.
                        if (childFragmentManager.findFragmentById(R.id.incoming_appointment_fl) == incoming_appointment_fragment_appointment){
                            (childFragmentManager.findFragmentById(R.id.incoming_appointment_fl) as IncomingAppointmentFragmentAppointments).onUpdateListData()
                        }
                    }

                    // The counters are updated only on a successful reply, so after a failure they
                    // keep their previous numbers.
                    incoming_appointment_archive_quantity!!.text = total_archive_appointments.toString()
                    incoming_appointment_pending_quantity!!.text = total_pending_appointments.toString()
                    incoming_appointment_quantity!!.text = total_appointments.toString()
                }
            } catch (ex: JSONException) {
                ex.printStackTrace()
            }
            // Restores interaction and the frame whether or not parsing succeeded.
            PublicFun.WindowEnableInteraction(activity)
            incoming_appointment_pb!!.visibility = View.GONE
            incoming_appointment_frame!!.visibility = View.VISIBLE
        }
    }

    /**
     * Loads pending appointments and appointment types. The same class also builds the claim
     * dialog and handles its clicks, and ProcessClaimAppointment calls it on a fresh instance that
     * is never executed.
     */
    @SuppressLint("StaticFieldLeak")
    inner class GetPendingAppointment : AsyncTask<String, String, String>() , View.OnClickListener{
        override fun onPreExecute() {
            super.onPreExecute()
            PublicFun.WindowDisableInteraction(activity)
            incoming_appointment_pb!!.visibility = View.VISIBLE
            incoming_appointment_frame!!.visibility = View.GONE
        }

        override fun doInBackground(vararg params: String?): String {
            return try {
                val url = URL(params[0])
                val connection: URLConnection = url.openConnection()
                connection.readTimeout = 8000
                connection.connectTimeout = 8000
                connection.doOutput = true
                connection.connect()
                var data = URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(params[1], "UTF-8")
                data += "&" + URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(params[2], "UTF-8")
                val outputStream = OutputStreamWriter(connection.getOutputStream())
                outputStream.write(data)
                outputStream.flush()
                val inputStream: InputStream = connection.getInputStream()
                TranslateStream.streamToString(inputStream)
            } catch (exception: MalformedURLException) {
                exception.printStackTrace()
                ""
            } catch (exception: IOException) {
                exception.printStackTrace()
                ""
            }
        }

        override fun onPostExecute(s: String) {
            super.onPostExecute(s)
            // All five collections are cleared before parsing, so a failed reply leaves them
            // empty.
            ato.appointment_types_array_id.clear()
            ato.appointment_types_array_name.clear()
            ato.appointment_types_array_point.clear()
            pending_appointment_arraylist.clear()
            appointment_score_arraylist.clear()
            try {
                val jsonObject = JSONObject(s)
                val _status = jsonObject.getInt("status")
                // data is read before the status test, so a reply without it throws and skips both
                // the failure report and the parsing.
                val jsonObject2 = jsonObject.getJSONObject("data")
                if(_status == 0){
                    PublicFun.OnFailAsyncTask(context!!,jsonObject)
                    if(jsonObject.getJSONObject("data").getInt("error_code") == 1003){
                        (activity as MainActivity).FunLogOut()
                    }
                }else{
                    // Both arrays are read before any entry is parsed, so if either is missing
                    // both lists stay empty.
                    val arrayPendingAppointment = jsonObject2.getJSONArray("pending_appointments")
                    val arrayAppointmentTypes = jsonObject2.getJSONArray("appointment_types")
                    // A pending entry fills only a subset of AppointmentObject fields; the rest
                    // keep their defaults.
                    for (i in 0 until arrayPendingAppointment.length()){
                        val pendingAppointmentObj = arrayPendingAppointment.getJSONObject(i)
                        val appointmentObject = AppointmentObject()
                        appointmentObject.id = pendingAppointmentObj.getString("id")
                        appointmentObject.subject = pendingAppointmentObj.getString("subject")
                        appointmentObject.appointment_start_at = pendingAppointmentObj.getString("appointment_start_at")
                        appointmentObject.location = pendingAppointmentObj.getString("location")
                        appointmentObject.latlng = pendingAppointmentObj.getString("latlng")
                        appointmentObject.appointment_type_name = pendingAppointmentObj.getString("appointment_type_name")
                        appointmentObject.appointment_type_point = pendingAppointmentObj.getString("appointment_type_point")
                        appointmentObject.customer_profile = pendingAppointmentObj.getString("customer_profile")
                        appointmentObject.customer_name = pendingAppointmentObj.getString("customer_name")
                        appointmentObject.customer_position = pendingAppointmentObj.getString("customer_position")
                        appointmentObject.company_name = pendingAppointmentObj.getString("company_name")
                        appointmentObject.type = "1"
                        pending_appointment_arraylist.add(appointmentObject)
                    }
                    // The same type fields as in get_add_appointment_company_fields, stored as
                    // AppointmentTypesObject entries.
                    for (i in 0 until arrayAppointmentTypes.length()){
                        val appointmentTypesObj = arrayAppointmentTypes.getJSONObject(i)
                        val appointmentTypesObject = AppointmentTypesObject()
                        appointmentTypesObject.id = appointmentTypesObj.getString("id")
                        appointmentTypesObject.merchant_id = appointmentTypesObj.getString("merchant_id")
                        appointmentTypesObject.name = appointmentTypesObj.getString("name")
                        appointmentTypesObject.description = appointmentTypesObj.getString("description")
                        appointmentTypesObject.point = appointmentTypesObj.getString("point")
                        appointmentTypesObject.active = appointmentTypesObj.getString("active")
                        appointmentTypesObject.created_at = appointmentTypesObj.getString("created_at")
                        appointmentTypesObject.updated_at = appointmentTypesObj.getString("updated_at")
                        appointmentTypesObject.deleted_at = appointmentTypesObj.getString("deleted_at")
                        appointment_score_arraylist.add(appointmentTypesObject)
                    }
                }
            } catch (ex: JSONException) {
                ex.printStackTrace()
            }
            PublicFun.WindowEnableInteraction(activity)
            incoming_appointment_pb!!.visibility = View.GONE
            incoming_appointment_frame!!.visibility = View.VISIBLE
        }

        /**
         * Builds a new dialog for the pending entry at the given index, which must lie within
         * pending_appointment_arraylist. The new dialog replaces dialog_pending_appointment and
         * pending_appointment_obj. The collect, delete and end-time views route their clicks to
         * this instance's onClick.
         */
        @SuppressLint("CutPasteId")
        fun set_pending_appointment_dialog(appointmentCollectQty : Int){
            val layoutParams = WindowManager.LayoutParams()
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            dialog_pending_appointment = Dialog(context!!)
            dialog_pending_appointment!!.setContentView(R.layout.dialog_pending_appointment)
            pending_appointment_obj = pending_appointment_arraylist.get(appointmentCollectQty)
            dialog_pending_appointment!!.findViewById<TextView>(R.id.pending_appointment_subject).text = pending_appointment_obj!!.subject
            dialog_pending_appointment!!.findViewById<TextView>(R.id.pending_appointment_start_at).text = pending_appointment_obj!!.appointment_start_at
            // The point value and "PTS" go on two lines; for example, "15" becomes "15\nPTS".
            dialog_pending_appointment!!.findViewById<TextView>(R.id.pending_appointment_point).text = pending_appointment_obj!!.appointment_type_point + "\nPTS"
            dialog_pending_appointment!!.findViewById<TextView>(R.id.pending_appointment_name).text = pending_appointment_obj!!.customer_name
            dialog_pending_appointment!!.findViewById<TextView>(R.id.pending_appointment_position).text = pending_appointment_obj!!.customer_position
            dialog_pending_appointment!!.findViewById<TextView>(R.id.pending_appointment_location).text = pending_appointment_obj!!.location
            dialog_pending_appointment!!.findViewById<Button>(R.id.pending_appointment_delete).typeface = PublicFun.tf
            // The delete button's tag carries the appointment id.
            dialog_pending_appointment!!.findViewById<Button>(R.id.pending_appointment_delete).tag = pending_appointment_obj!!.id
            dialog_pending_appointment!!.findViewById<Button>(R.id.pending_appointment_delete).setOnClickListener(this)
            // The end date/time view starts with the start time, and collect parses this view's
            // text as the end time.
            dialog_pending_appointment!!.findViewById<TextView>(R.id.pending_appointment_end_date_time).text = pending_appointment_obj!!.appointment_start_at
            dialog_pending_appointment!!.findViewById<TextView>(R.id.pending_appointment_end_date_time).setOnClickListener(this)
            dialog_pending_appointment!!.findViewById<Button>(R.id.pending_appointment_collect).setOnClickListener(this)
            Picasso.get().load(pending_appointment_obj!!.customer_profile.toString()).into(dialog_pending_appointment!!.findViewById<CircleImageView>(R.id.pending_appointment_image))
            dialog_pending_appointment!!.show()
            // The window spans the full width and wraps its content in height.
            dialog_pending_appointment!!.window!!.attributes = layoutParams
        }

        @SuppressLint("SetTextI18n")
        override fun onClick(v: View?) {
            when (v!!.id) {
                R.id.incoming_appointment_customers_search -> {
                    val intent: Intent = Intent(context, SearchCustomer::class.java)
                    // The result goes to the host activity under
                    // PublicFun.SEARCH_CUSTOMER_MAKE_APPOINTMENT_REFRESH, and both flags are
                    // cleared so onResume stays idle.
                    requireActivity().startActivityForResult(intent, PublicFun.SEARCH_CUSTOMER_MAKE_APPOINTMENT_REFRESH)
                    returnAfterResult = false
                    addedAppointment = false
                }
                R.id.pending_appointment_collect -> {
                    // The type id is read from the tag of pending_appointment_type, so that tag
                    // must be non-null when collect is pressed.
                    val pa_aoid : String = dialog_pending_appointment!!.findViewById<TextView>(R.id.pending_appointment_type).tag.toString()
                    val pa_edt : String = dialog_pending_appointment!!.findViewById<TextView>(R.id.pending_appointment_end_date_time).text.toString()
                    val pa_feedback : String = dialog_pending_appointment!!.findViewById<EditText>(R.id.pending_appointment_feedback).text.toString()
                    // PublicFun.DateTimeToTimeStamp converts the shown end time, and the resulting
                    // long is sent as a decimal string.
                    val resultDate : Long = PublicFun.DateTimeToTimeStamp(pa_edt)
                    var isNotValid : Boolean = false
                    // Blank feedback is the only check. For example, "   " trims to length 0, so
                    // both toasts appear and no request is sent.
                    if(pa_feedback.trim().length == 0){
                        Toast.makeText(context!!, "Please Fill Feedback", Toast.LENGTH_SHORT).show()
                        isNotValid = true
                    }
                    if(isNotValid){
                        Toast.makeText(context!!, "Please Try Again", Toast.LENGTH_SHORT).show()
                    }else{
                        // Claims the entry at appointment_collect_qty, the same index the dialog
                        // was built from when callers pass that value.
                        ProcessClaimAppointment().execute(
                            PublicFun.api_link + "sales_person/claim-appointment",
                            PublicFun.device_id,
                            PublicFun.token,
                            pending_appointment_arraylist.get(appointment_collect_qty).id,
                            pa_aoid,
                            resultDate.toString(),
                            pa_feedback
                        )
                    }
                }
            }
        }

    }

    /**
     * Submits one claim. The loading dialog covers the wait, and window interaction is not
     * disabled.
     */
    @SuppressLint("StaticFieldLeak")
    inner class ProcessClaimAppointment : AsyncTask<String, String, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            onOpenLoadingWindow()
        }

        /**
         * Posts six form fields: device_id, token, appointment_id, appointment_type_id,
         * end_date_time and feedback.
         */
        override fun doInBackground(vararg params: String?): String {
            return try {
                val url = URL(params[0])
                val connection: URLConnection = url.openConnection()
                connection.readTimeout = 8000
                connection.connectTimeout = 8000
                connection.doOutput = true
                connection.connect()
                var data = URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(params[1], "UTF-8")
                data += "&" + URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(params[2], "UTF-8")
                data += "&" + URLEncoder.encode("appointment_id", "UTF-8") + "=" + URLEncoder.encode(params[3], "UTF-8")
                data += "&" + URLEncoder.encode("appointment_type_id", "UTF-8") + "=" + URLEncoder.encode(params[4], "UTF-8")
                data += "&" + URLEncoder.encode("end_date_time", "UTF-8") + "=" + URLEncoder.encode(params[5], "UTF-8")
                data += "&" + URLEncoder.encode("feedback", "UTF-8") + "=" + URLEncoder.encode(params[6], "UTF-8")
                val outputStream = OutputStreamWriter(connection.getOutputStream())
                outputStream.write(data)
                outputStream.flush()
                val inputStream: InputStream = connection.getInputStream()
                TranslateStream.streamToString(inputStream)
            } catch (exception: MalformedURLException) {
                exception.printStackTrace()
                ""
            } catch (exception: IOException) {
                exception.printStackTrace()
                ""
            }
        }

        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)
            // The loading dialog is dismissed before parsing, so an empty or unparsable reply
            // leaves the claim dialog open without a spinner.
            onDismissLoadingWindow()
            try {
                val jsonObject = JSONObject(s)
                if(jsonObject.getInt("status") == 0){
                    PublicFun.OnFailAsyncTask(context!!,jsonObject)
                    if(jsonObject.getJSONObject("data").getInt("error_code") == 1003){
                        (activity as MainActivity).FunLogOut()
                    }
                }else{
                    dialog_pending_appointment!!.dismiss()
                    // Worked cases at index 0: size 3 removes entry 0 and shows the new entry 0;
                    // size 1 clears the list. At index 2 with size 3, it removes entry 2, resets
                    // the index to 0 and shows no dialog.
                    if (pending_appointment_arraylist.size-1 > appointment_collect_qty){
                        pending_appointment_arraylist.removeAt(appointment_collect_qty)
                        // The index stays the same because removing an entry shifts the next one
                        // into that slot. A fresh instance is used only for its dialog method and
                        // is never executed, so the list is not reloaded.
                        GetPendingAppointment().set_pending_appointment_dialog(appointment_collect_qty)
                    }else if(pending_appointment_arraylist.size-1 == 0){
                        pending_appointment_arraylist.clear()
                        appointment_collect_qty = 0
                    }else{
                        pending_appointment_arraylist.removeAt(appointment_collect_qty)
                        appointment_collect_qty = 0
                    }
                }
            } catch (ex: JSONException) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Sends the host to its customer screen.
     */
    fun RedirectToCustomer(){
        (activity as MainActivity).RedirectToCustomer()
    }

    /**
     * Reloads the pending list and score types without touching incoming appointments.
     */
    fun RefreshPendingAppointment(){
        FunGetPendingAppointment()
    }
}
