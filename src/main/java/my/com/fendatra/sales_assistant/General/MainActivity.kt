/*
 * Hosts a drawer-driven set of fragment pages in one frame layout and rebuilds the action bar menu
 * for each page as it is shown. onCreate builds the KPI filter dialog and the loading dialog,
 * reads or requests the device location, opens the page named by the "page" extra, and starts
 * three background requests for company statuses, customer statuses and the drawer header. Those
 * AsyncTasks post device_id and token as form data to PublicFun.api_link endpoints; their results
 * fill the status lists, rebuild the company and customer filter dialogs, and fill the drawer
 * header and badges. A receiver that is registered only between onStart and onStop listens for
 * "connectivity" broadcasts and shows a blocking dialog whose retry reloads the visible fragment
 * by its tag and repeats the three requests. Child activities report back through
 * onActivityResult, where a cancelled result whose "action" extra is "1" logs the user out.
 */
package my.com.fendatra.sales_assistant.General

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Process
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.google.android.material.navigation.NavigationView
import com.squareup.picasso.Picasso

import java.io.IOException
import java.io.OutputStreamWriter
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap

import my.com.fendatra.sales_assistant.Adapter.CompaniesStatusSpinnerAdapter
import my.com.fendatra.sales_assistant.Companies.CompaniesActivity
import my.com.fendatra.sales_assistant.Companies.CompanyAdd.CompanyAddDialogFragment
import my.com.fendatra.sales_assistant.Customer.CustomerActivity
import my.com.fendatra.sales_assistant.Customer.CustomerAdd.CustomerAdd
import my.com.fendatra.sales_assistant.IncomingAppointment.IncomingAppointmentActivity
import my.com.fendatra.sales_assistant.Kpi.Adapter.KpiRecordFilterMonthAdapter
import my.com.fendatra.sales_assistant.Kpi.Adapter.KpiRecordFilterYearAdapter
import my.com.fendatra.sales_assistant.Kpi.KpiRanking
import my.com.fendatra.sales_assistant.Kpi.KpiRecord
import my.com.fendatra.sales_assistant.R
import my.com.fendatra.sales_assistant.Settings.EditProfile.EditProfile
import my.com.fendatra.sales_assistant.Settings.Setting
import my.com.fendatra.sales_assistant.TrackingRequest.TrackingRequests

import org.json.JSONException
import org.json.JSONObject

/**
 * Pages are identified by the tag string each fragment gets when it replaces the frame: "1"
 * incoming appointments, "2" tracking requests, "4" companies, "5" customers, "6" KPI ranking, "7"
 * settings. The same numbers are used by getPage, onNavigationItemSelected and the retry switch in
 * disconnected.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {
    /**
     * Each page fragment is created once with the activity and then reused on every navigation.
     * The retry handler, the result handler and the menu actions can therefore call into the same
     * instance that is on screen, casting the field to its concrete class.
     */
    val setting_activity: Fragment = Setting();
    val incoming_appointment_activity: Fragment = IncomingAppointmentActivity();
    val kpi_ranking_activity: Fragment = KpiRanking();
    val tracking_request_activity: Fragment = TrackingRequests();
    val companies_activity: Fragment = CompaniesActivity()
    val customer_activity: Fragment = CustomerActivity()
    /**
     * The date is read once, when the activity is constructed, and is not refreshed if the
     * activity outlives midnight or the end of a month.
     */
    val c: Calendar = Calendar.getInstance();
    /**
     * Calendar.MONTH is zero-based, so it doubles as a position in month_arraylist. In March the
     * value is 2, which selects the third row, "March", whose id is "3".
     */
    val  month: Int = c.get(Calendar.MONTH);
    /**
     * Matched against PublicFun.get_year_arraylist() in DialogFilterSetting to find
     * current_year_position.
     */
    val current_year: Int = c.get(Calendar.YEAR)

    /**
     * Assigned in onCreate before getPage runs; getPage and fragment_changing dereference it with
     * !!, so neither may be called before that point.
     */
    var fm: FragmentManager? = null
    var fragmentTransaction: FragmentTransaction? = null

    /**
     * Static holder for the action bar menu that the framework last passed to onCreateOptionsMenu
     * or onPrepareOptionsMenu. The navigation handlers clear and re-inflate it in place. It is
     * null until the options menu has been created, so every main_menu!! use depends on that
     * having happened.
     */
    companion object {
        var main_menu: Menu? = null
    }

    var mainView: FrameLayout? = null

    /**
     * Latest "noConnectivity" value from the broadcast; the TRY AGAIN button reads it to decide
     * whether to show the dialog again or to reload.
     */
    var notConnected: Boolean = false
    /**
     * Rows for the company filter spinner, each a map of string fields from the server, plus the
     * "None" row inserted at position 0 after each successful fetch.
     */
    var company_status_arraylist: ArrayList<HashMap<String, String>> = arrayListOf()
    /**
     * Rows for the customer filter spinner, built the same way as the company list but by
     * GetCustomerStatuses.
     */
    var customer_status_arraylist: ArrayList<HashMap<String, String>> = arrayListOf()
    /**
     * Twelve rows filled in onCreate, with ids "1" to "12". A row's list position equals the
     * zero-based Calendar month.
     */
    var month_arraylist: ArrayList<HashMap<String, String>> = arrayListOf()

    /**
     * One loading dialog is shared by every background task in this class, with no count of
     * running tasks. When several requests are in flight, the first onPostExecute to run dismisses
     * it for all of them.
     */
    var loadingDialog: Dialog? = null;
    /**
     * Builds the dialog only on the first call, so later calls keep the existing instance. The
     * dialog has no title bar and a transparent window background, so only the loading_window
     * layout is visible.
     */
    fun onCreateLoadingWindow(context: Context) {
        if (this.loadingDialog == null) {
            this.loadingDialog = Dialog(context);
            this.loadingDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.loadingDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
            this.loadingDialog!!.setContentView(R.layout.loading_window);
        }
    }

    /**
     * Does nothing until onCreateLoadingWindow has run; showing a dialog that is already showing
     * has no extra effect.
     */
    fun onOpenLoadingWindow() {
        if (this.loadingDialog != null) {
            this.loadingDialog!!.show()
        }
    }

    /**
     * Like onOpenLoadingWindow, this is a no-op when the dialog was never created.
     */
    fun onDismissLoadingWindow() {
        if (this.loadingDialog != null) {
            this.loadingDialog!!.dismiss()
        }
    }

    /**
     * Hold the KPI filter dialog's current choices as strings until Apply parses them with toInt.
     * The year holds the selected row's text; the month starts as the zero-based month from
     * onCreate and is then set by the month spinner listener.
     */
    var filter_setting_year: String = "";
    var filter_setting_month: String = "";
    /**
     * Created in onCreate, so the code can dereference it with !! from then on.
     */
    var dialog_filter_setting: Dialog? = null;
    /**
     * Stay null until the matching status request succeeds and rebuilds them; code that touches
     * these two dialogs uses ?. or runs only after that rebuild.
     */
    var dialog_company_filter: Dialog? = null;
    var dialog_customer_filter: Dialog? = null;
    /**
     * Index of current_year in the year list, used to preselect and to reset the year spinner;
     * stays 0 when the current year is not in the list.
     */
    var current_year_position = 0;
    /**
     * Numeric page tag of the most recent drawer navigation or redirect; it is the value
     * fragment_changing receives as intent_tag.
     */
    var tag: Int = 0

    var nav_view: NavigationView? = null;
    /**
     * Taken from the launching intent and never changed afterwards; onCreateOptionsMenu uses it to
     * pick the first menu even after the user has navigated elsewhere.
     */
    var page: String? = null;
    /**
     * Label appended to the incoming appointments toolbar title; the four filter menu items update
     * it together with PublicFun.incoming_appointment_filter_type.
     */
    var incoming_appointment_filter = "Show All"

    /**
     * Every broadcast overwrites notConnected with its "noConnectivity" extra, which defaults to
     * false when the extra is absent, and then either shows the disconnected dialog or calls
     * connected().
     */
    var broadcastReceiver: BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            notConnected = intent.getBooleanExtra("noConnectivity", false);
            if(notConnected) {
                disconnected(context)
            } else {
                connected()
            }

        }
    }

    /**
     * Registering here and unregistering in onStop keeps the two calls paired. The receiver
     * therefore only reacts while the activity is visible, and unregisterReceiver is never called
     * without a matching registration.
     */
    override fun onStart() {
        super.onStart()
        registerReceiver(this.broadcastReceiver, IntentFilter("connectivity"))
    }

    /**
     * Calling unregisterReceiver for a receiver that is not registered throws
     * IllegalArgumentException, which the pairing with onStart avoids.
     */
    override fun onStop() {
        super.onStop()
        unregisterReceiver(this.broadcastReceiver)
    }

    /**
     * Shows a non-cancelable dialog with two buttons. EXIT ends the app's process outright. TRY
     * AGAIN checks notConnected again: if the connection is still down, a fresh dialog is built by
     * calling this method again; otherwise the visible page is reloaded and the shared data is
     * fetched again.
     */
    fun disconnected(context: Context) {
        val builder = AlertDialog.Builder(context)
        builder.setMessage("Network currently not available.\nPlease try again later")
        builder.setCancelable(false)
        builder.setNegativeButton("EXIT"){_ , _ ->
            Process.killProcess(Process.myPid())
        }

        builder.setPositiveButton("TRY AGAIN"){_ , _ ->
            if(this.notConnected) {
                disconnected(context)
            } else {

                // The fragment currently in the frame is the one whose tag the switch below uses.
                // The !! throws if the frame holds no fragment. A tag missing from the switch
                // reloads nothing on the page, but MainTryAgain still runs.
                val current_fragment = this.fm!!.findFragmentById(R.id.frame_layout_fragment)!!;
                when(current_fragment.tag) {
                    "1" -> {
                        (this.incoming_appointment_activity as IncomingAppointmentActivity).FunGetIncomingAppointment(1)
                        (this.incoming_appointment_activity as IncomingAppointmentActivity).FunGetPendingAppointment()
                        (this.incoming_appointment_activity as IncomingAppointmentActivity).get_add_appointment_company_fields_fun()
                    }
                    "2" -> {
                        (this.tracking_request_activity as TrackingRequests).GetTrackingRequestFun()
                    }
                    "4" -> {
                        (this.companies_activity as CompaniesActivity).FunGetCompanies()
                    }
                    "5" -> {
                        (this.customer_activity as CustomerActivity).onInitialData()
                    }
                    "6" -> {
                        (this.kpi_ranking_activity as KpiRanking).GetKPIRanking()
                        (this.kpi_ranking_activity as KpiRanking).GetKpiRankList()
                    }
                    "7" -> {
                        (this.setting_activity as Setting).FunGetSetting()
                    }
                }
                // Runs after the page-specific reload for every tag, so the status lists and the
                // drawer header are always requested again on retry.
                MainTryAgain()
            }
        }
        builder.show()
    }

    /**
     * Starts the three shared requests. All three onPreExecute calls run immediately on the main
     * thread, while AsyncTask.execute queues the network work on the serial executor, so the
     * requests run one after another in this order. The first onPostExecute (company statuses)
     * dismisses the shared loading dialog.
     */
    fun MainTryAgain() {
        FunGetCompaniesStatuses()
        FunGetCustomerStatuses()
        FunGetLeftMenu()
    }

    /**
     * The order of steps matters. filter_setting_month and month_arraylist must be ready before
     * DialogFilterSetting, the loading dialog must exist before MainTryAgain's tasks try to show
     * it, and fm and nav_view must be set before getPage uses them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Must run before DialogFilterSetting, which parses this value with toInt; the initial
        // empty string would throw NumberFormatException there.
        this.filter_setting_month = this.month.toString()
        // The toolbar becomes the action bar first, so the options menu callbacks and the drawer
        // toggle built later attach to it.
        this.setSupportActionBar(this.findViewById(R.id.toolbar))

        this.mainView = findViewById(R.id.frame_layout_fragment)
        // The month names are built in code in January-to-December order, so a list position
        // equals Calendar.MONTH. The list is filled before DialogFilterSetting hands it to the
        // month adapter.
        this.month_arraylist.add(hashMapOf<String, String>(
            Pair("id", "1"),
            Pair("name", "January")))
        this.month_arraylist.add(hashMapOf<String, String>(
            Pair("id", "2"),
            Pair("name", "February")))
        this.month_arraylist.add(hashMapOf<String, String>(
            Pair("id", "3"),
            Pair("name", "March")))
        this.month_arraylist.add(hashMapOf<String, String>(
            Pair("id", "4"),
            Pair("name", "April")))
        this.month_arraylist.add(hashMapOf<String, String>(
            Pair("id", "5"),
            Pair("name", "May")))
        this.month_arraylist.add(hashMapOf<String, String>(
            Pair("id", "6"),
            Pair("name", "June")))
        this.month_arraylist.add(hashMapOf<String, String>(
            Pair("id", "7"),
            Pair("name", "July")))
        this.month_arraylist.add(hashMapOf<String, String>(
            Pair("id", "8"),
            Pair("name", "August")))
        this.month_arraylist.add(hashMapOf<String, String>(
            Pair("id", "9"),
            Pair("name", "September")))
        this.month_arraylist.add(hashMapOf<String, String>(
            Pair("id", "10"),
            Pair("name", "October")))
        this.month_arraylist.add(hashMapOf<String, String>(
            Pair("id", "11"),
            Pair("name", "November")))
        this.month_arraylist.add(hashMapOf<String, String>(
            Pair("id", "12"),
            Pair("name", "December")))

        // Needed before getPage, which marks a drawer item as checked, and before GetLeftMenu
        // fills the header.
        this.nav_view = findViewById(R.id.nav_view)

        // Builds the KPI filter dialog now, so the ranking filter menu item and fragment_changing
        // can always use it with !!.
        DialogFilterSetting();
        // Must come before MainTryAgain; otherwise each task's onOpenLoadingWindow would find no
        // dialog and show nothing.
        onCreateLoadingWindow(this);

        // Returns the fallback "0.0,0.0" when permission is missing or no network fix is cached;
        // after permission is granted, the location screen flow may replace it later.
        PublicFun.current_location = GetMyCurrentLocation();
        this.fm = supportFragmentManager;
        val intent = this.intent;
        // The activity requires extras that include a "page" string; without either, these !!
        // calls throw during onCreate.
        val bundle = intent.extras!!
        this.page = bundle.getString("page")!!;
        // Only "incoming_appointment" and "tracking_requests" put a fragment into the frame; any
        // other name leaves it empty.
        this.getPage(this.page!!)

        // Creates the hamburger toggle after the toolbar has become the action bar.
        this.toggle_drawer()

        this.nav_view!!.setNavigationItemSelectedListener(this)
        // Starts the first load of the statuses and the drawer header; the company and customer
        // filter dialogs appear only once these requests succeed.
        this.MainTryAgain()
    }

    /**
     * Handles the Apply buttons of the three filter dialogs. Each one copies the dialog's values
     * into static filter fields, asks the page fragment to reload, and closes the dialog.
     */
    override fun onClick(v: View?) {
        when(v!!.id) {
            R.id.record_filter_apply -> {
                // Both strings are parsed here. The year is only set by the year spinner listener,
                // so Apply depends on that listener having run at least once; an empty year would
                // throw NumberFormatException.
                KpiRanking.kpi_month = this.filter_setting_month.toInt()
                KpiRanking.kpi_year = this.filter_setting_year.toInt()
                (this.kpi_ranking_activity as KpiRanking).GetKPIRanking()

                this.dialog_filter_setting!!.dismiss();
            }
            R.id.company_filter_apply -> {
                // Only the name is read on Apply. The distance has already been written to
                // CompaniesActivity by the seek bar listener as it moved.
                CompaniesActivity.filter_company_name = this.dialog_company_filter!!.findViewById<EditText>(R.id.company_filter_company_name).text.toString()
                (this.companies_activity as CompaniesActivity).FunGetCompanies()

                this.dialog_company_filter!!.dismiss();
            }
            R.id.customer_filter_apply -> {
                // The customer name is copied on Apply, and the reload uses FunGetCustomer rather
                // than the onInitialData call that the retry path uses.
                CustomerActivity.filter_customer_name = this.dialog_customer_filter!!.findViewById<EditText>(R.id.customer_filter_customer_name).text.toString()
                (this.customer_activity as CustomerActivity).FunGetCustomer()

                this.dialog_customer_filter!!.dismiss();
            }
        }
    }

    /**
     * Dispatches on the request code used to start each child activity. For most codes, a
     * cancelled result whose "action" extra is "1" logs out, any other cancelled result retries
     * the shared requests, and a success refreshes the affected page.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(requestCode == PublicFun.CUSTOMER_MAKE_APPOINTMENT_FROM_INCOMING_INTENT) {
            // Any result other than RESULT_CANCELED counts as success and reloads the incoming
            // appointments. A cancelled result must carry data, because the action check
            // dereferences it.
            if(resultCode != Activity.RESULT_CANCELED) {
                (this.incoming_appointment_activity as IncomingAppointmentActivity).FunGetIncomingAppointment(1)
            } else if(data!!.getStringExtra("action") == "1") {
                FunLogOut();
            }
        } else if(requestCode == PublicFun.COMPANY_ADD_INTENT) {
            // A result with no data intent is ignored completely, even a success, so the company
            // list is only reloaded when the child activity sets result data.
            if(data != null) {
                var bundle: Bundle? = null
                if(data.extras != null) {
                    bundle = data.extras;
                }

                if(resultCode == Activity.RESULT_CANCELED) {
                    // bundle stays null when the data intent has no extras, so a cancelled result
                    // here must carry extras or the !! throws.
                    if(bundle!!.getString("action") == "1") {
                        FunLogOut();
                    } else {
                        MainTryAgain();
                    }
                } else {
                    (this.companies_activity as CompaniesActivity).FunGetCompanies()
                }
            }
        } else if(requestCode == PublicFun.CUSTOMER_ADD_INTENT) {
            // Handled like company add, except that a success also shows a toast before the
            // customer list reloads.
            if(data != null) {
                var bundle: Bundle? = null
                if(data.extras != null) {
                    bundle = data.extras;
                }

                if(resultCode == Activity.RESULT_CANCELED) {
                    if(bundle!!.getString("action") == "1") {
                        FunLogOut();
                    } else {
                        MainTryAgain();
                    }
                } else {
                    val toast = Toast.makeText(this, "Customer Added", Toast.LENGTH_SHORT);
                    toast.show()
                    (this.customer_activity as CustomerActivity).FunGetCustomer()
                }
            }
        } else if(requestCode == PublicFun.CUSTOMER_EDIT_INTENT) {
            // No data is needed here; every non-cancelled result shows the toast and reloads the
            // customer list, and a cancel does nothing.
            if(resultCode != Activity.RESULT_CANCELED) {
                val toast = Toast.makeText(this, "Customer Edited", Toast.LENGTH_SHORT);
                toast.show()
                (this.customer_activity as CustomerActivity).FunGetCustomer()
            }
        } else if(requestCode == PublicFun.INCOMING_APPOINTMENT_ADD_CUSTOMER) {
            // A customer added from the incoming appointments page refreshes that page's list, not
            // the customer list.
            if(resultCode != Activity.RESULT_CANCELED) {
                val toast = Toast.makeText(this, "Customer Added", Toast.LENGTH_SHORT);
                toast.show()
                (this.incoming_appointment_activity as IncomingAppointmentActivity).FunGetIncomingAppointment(1)
            }
        } else if(requestCode == PublicFun.SEARCH_CUSTOMER_MAKE_APPOINTMENT_REFRESH) {
            // Same cancel rules as company add; a success reloads the incoming appointments.
            if(data != null) {
                var bundle: Bundle? = null
                if(data.extras != null) {
                    bundle = data.extras;
                }

                if(resultCode == Activity.RESULT_CANCELED) {
                    if(bundle!!.getString("action") == "1") {
                        FunLogOut();
                    } else {
                        MainTryAgain();
                    }
                } else {
                    (this.incoming_appointment_activity as IncomingAppointmentActivity).FunGetIncomingAppointment(1)
                }
            }
        } else if(requestCode == PublicFun.INTENT_CLAIM_APPOINTMENT) {
            // A success refreshes only the pending appointments, through
            // RefreshPendingAppointment.
            if(data != null) {
                var bundle: Bundle? = null;
                if(data.extras != null) {
                    bundle = data.extras
                }
                if (resultCode == Activity.RESULT_CANCELED) {
                    if(bundle!!.getString("action") == "1") {
                        FunLogOut();
                    } else {
                        MainTryAgain()
                    }
                } else {
                    (this.incoming_appointment_activity as IncomingAppointmentActivity).RefreshPendingAppointment();
                }
            }
        }
        else if(requestCode == PublicFun.EDIT_PROFILE_RESULT_CODE) {
            // On success the result is passed on unchanged to the Setting fragment, because the
            // activity, not the fragment, started EditProfile.
            if(data != null) {
                var bundle: Bundle? = null
                if(data.extras != null) {
                    bundle = data.extras;
                }

                if(resultCode == Activity.RESULT_CANCELED) {
                    if(bundle!!.getString("action") == "1") {
                        FunLogOut();
                    } else {
                        MainTryAgain();
                    }
                } else {
                    val toast = Toast.makeText(this, "Profile Edited", Toast.LENGTH_SHORT);
                    toast.show()
                    (this.setting_activity as Setting).onActivityResult(requestCode, resultCode, data)
                }
            }
        }
        else if(requestCode == PublicFun.INTENT_KPI_RANKING_RESULT) {
            // Only a cancelled result is handled here; a successful return from KpiRecord triggers
            // nothing.
            if(data != null) {
                var bundle: Bundle? = null;
                if(data.extras != null) {
                    bundle = data.extras;
                }
                if (resultCode == Activity.RESULT_CANCELED) {
                    if(bundle!!.getString("action") == "1") {
                        FunLogOut();
                    } else {
                        MainTryAgain()
                    }
                }
            }
        } else if(requestCode == 400 && resultCode == Activity.RESULT_OK) {
            // Stores the point in the same "lat,lng" form that GetMyCurrentLocation returns. A
            // missing extra comes out as the text "null", because Kotlin string concatenation
            // writes a null String? that way.
            PublicFun.current_location = data!!.getStringExtra("lat") + "," + data.getStringExtra("lng")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // When both requested permissions are granted, the GetLocation activity is started with
        // request code 400; onActivityResult stores the picked point as the current location.
        if (requestCode == PublicFun.GPS_SETTING_INTENT) {
            // Index 1 is read after only an isNotEmpty check; this relies on the request always
            // asking for two permissions, as GetMyCurrentLocation does.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                val intent = Intent(this, GetLocation::class.java)
                // The picked point comes back to onActivityResult with request code 400.
                startActivityForResult(intent, 400)
            }
        }
    }

    /**
     * Opens the page given by the launch extra. The tags "1" and "2" given here are the same tags
     * the retry switch and fragment_changing use for these pages.
     */
    fun getPage(page_name: String) {
        // The transaction is created for every name but committed only inside a matching branch.
        this.fragmentTransaction = fm!!.beginTransaction()

        if(page_name == "incoming_appointment") {
            this.fragmentTransaction!!.replace(R.id.frame_layout_fragment, this.incoming_appointment_activity, "1").commit()
            // The title carries the current filter label on a second line, for example "Incoming
            // Appointment \n Show All" at start-up.
            this.findViewById<TextView>(R.id.toolbar_title).text = "Incoming Appointment \n " + this.incoming_appointment_filter
            // Marks the drawer entry at index 0 as checked by hand, since this page is opened
            // without a drawer tap.
            this.nav_view!!.menu.getItem(0).isChecked = true;
        } else if(page_name == "tracking_requests") {
            this.fragmentTransaction!!.replace(R.id.frame_layout_fragment, this.tracking_request_activity, "2").commit()
            this.findViewById<TextView>(R.id.toolbar_title).text = "Tracking Requests"
            // onCreateOptionsMenu inflates the tracking menu for this page.

            this.nav_view!!.menu.getItem(1).isChecked = true;
        }
    }

    /**
     * The back key first closes an open drawer; only a second press reaches the default handling,
     * which finishes the activity.
     */
    override fun onBackPressed() {
        if(this.findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            this.findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Chooses the first menu from the launch page: "tracking_requests" gets transparent_menu and
     * everything else gets main. Later page changes reinflate main_menu in the navigation handlers
     * instead.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        main_menu = menu
        if(this.page != null) {
            if(this.page == "tracking_requests") {
                menuInflater.inflate(R.menu.transparent_menu, menu)
            } else {
                menuInflater.inflate(R.menu.main, menu)
            }
        } else {
            menuInflater.inflate(R.menu.main, menu)
        }
        // START SET ACTION BAR MENU ICON

        var setting_icon = PublicFun.set_menu_icon_typeface(
            this,
            resources.getString(R.string.icon_cogs),
            ContextCompat.getColor(this, R.color.colorWhite)
        )
        // Only the main menu gets the cog icon on its filter item. For the tracking page that item
        // is not looked up, because setting an icon on a null findItem result would throw.
        when(this.page) {
            "tracking_requests" -> {
                // do noting
            }
            else -> {
                menu!!.findItem(R.id.action_filter_incoming_appointment).icon = setting_icon;
            }
        }

        // END SET ACTION BAR MENU ICON
        return true
    }

    /**
     * Refreshes the static reference each time the framework prepares the menu; returning true
     * keeps the menu displayed.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        main_menu = menu
        return true
    }

    /**
     * The four incoming appointment filters set PublicFun.incoming_appointment_filter_type ("4"
     * show all, "1" today, "2" this week, "3" this month), reload the list, and update the title
     * label. Every item, including unmatched ones, is reported as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_setting_edit_profile -> {
                val i = Intent(this, EditProfile::class.java)
                startActivityForResult(i, PublicFun.EDIT_PROFILE_RESULT_CODE)
            }
            R.id.action_filter_show_all -> {
                PublicFun.incoming_appointment_filter_type = "4"
                (this.incoming_appointment_activity as IncomingAppointmentActivity).FunGetIncomingAppointment(1)

                this.incoming_appointment_filter = "Show All"
                this.findViewById<TextView>(R.id.toolbar_title).text = "Incoming Appointment \n " + this.incoming_appointment_filter
            }
            R.id.action_filter_today -> {
                PublicFun.incoming_appointment_filter_type = "1"
                (this.incoming_appointment_activity as IncomingAppointmentActivity).FunGetIncomingAppointment(1)

                this.incoming_appointment_filter = "Today"
                this.findViewById<TextView>(R.id.toolbar_title).text = "Incoming Appointment \n " + this.incoming_appointment_filter
            }
            R.id.action_filter_this_week -> {
                PublicFun.incoming_appointment_filter_type = "2"
                (this.incoming_appointment_activity as IncomingAppointmentActivity).FunGetIncomingAppointment(1)

                this.incoming_appointment_filter = "This Week"
                this.findViewById<TextView>(R.id.toolbar_title).text = "Incoming Appointment \n " + this.incoming_appointment_filter
            }
            R.id.action_filter_this_month -> {
                PublicFun.incoming_appointment_filter_type = "3"
                (this.incoming_appointment_activity as IncomingAppointmentActivity).FunGetIncomingAppointment(1)

                this.incoming_appointment_filter = "This Month"
                this.findViewById<TextView>(R.id.toolbar_title).text = "Incoming Appointment \n " + this.incoming_appointment_filter
            }
            R.id.action_add_company -> {
                val i = Intent(this, CompanyAddDialogFragment::class.java)
                startActivityForResult(i, PublicFun.COMPANY_ADD_INTENT)
            }
            R.id.action_ranking_filter -> {
                // Copies the dialog window's current attributes first and then changes only the
                // size, so that before each show the dialog is full width and as tall as its
                // content.
                val lp: WindowManager.LayoutParams = WindowManager.LayoutParams();
                lp.copyFrom(this.dialog_filter_setting!!.window!!.attributes);
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                this.dialog_filter_setting!!.window!!.attributes = lp;
                this.dialog_filter_setting!!.show();
            }
            R.id.action_ranking_record -> {
                val i = Intent(this, KpiRecord::class.java)
                startActivityForResult(i, PublicFun.INTENT_KPI_RANKING_RESULT)
            }
            R.id.action_filter_company -> {
                // The ?. makes this a no-op until GetCompaniesStatuses has succeeded once and
                // built the dialog.
                this.dialog_company_filter?.show();
            }
            R.id.action_add_customer -> {
                val i = Intent(this, CustomerAdd::class.java)
                startActivityForResult(i, PublicFun.CUSTOMER_ADD_INTENT)
            }
            R.id.action_filter_customer -> {
                this.dialog_customer_filter?.show();
            }
            R.id.action_add_appointment -> {
                (this.incoming_appointment_activity as IncomingAppointmentActivity).ChangeFragment();
            }
        }

        return true
    }

    /**
     * Each page entry sets the toolbar title and the numeric tag, swaps the fragment, then clears
     * main_menu and inflates that page's menu with font-based icons. Logout clears preferences and
     * logs out only when PublicFun.isNetworkConnected reports a connection. Every entry ends by
     * closing the drawer and returning true, which marks the tapped entry as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.menu_incoming_appointments -> {
                this.findViewById<TextView>(R.id.toolbar_title).text = "Incoming Appointment \n " + this.incoming_appointment_filter
                tag = 1
                // The fragment's toString() is passed as the tag to compare. An androidx
                // Fragment's toString starts with its class name, so it never equals the short
                // tags "1" to "7", and the replace in fragment_changing always runs.
                this.fragment_changing(this.incoming_appointment_activity, this.incoming_appointment_activity.toString(), tag)

                // START SET ACTION BAR ITEM
                main_menu!!.clear()
                menuInflater.inflate(R.menu.main, main_menu)

                var setting_icon = PublicFun.set_menu_icon_typeface(this, resources.getString(R.string.icon_cogs), ContextCompat.getColor(this, R.color.colorWhite))
                main_menu!!.findItem(R.id.action_filter_incoming_appointment).icon = setting_icon;
                // END SET ACTION BAR ITEM
            }
            R.id.menu_tracking -> {
                this.findViewById<TextView>(R.id.toolbar_title).text = "Tracking Requests"
                tag = 2
                this.fragment_changing(this.tracking_request_activity, this.tracking_request_activity.toString(), tag)
                main_menu!!.clear();
                // The tracking page uses transparent_menu; its only icon is a plus on
                // action_transparent, which onOptionsItemSelected does not handle.
                menuInflater.inflate(R.menu.transparent_menu, main_menu)

                var add_icon = PublicFun.set_menu_icon_typeface(this, resources.getString(R.string.icon_plus), ContextCompat.getColor(this, R.color.colorWhite))
                main_menu!!.findItem(R.id.action_transparent).icon = add_icon;
            }
            R.id.menu_companies -> {
                this.findViewById<TextView>(R.id.toolbar_title).text = "Companies"
                tag = 4
                this.fragment_changing(this.companies_activity, this.companies_activity.toString(), tag)

                // START SET ACTION BAR ITEM

                main_menu!!.clear()
                menuInflater.inflate(R.menu.company_menu, main_menu)

                var add_icon = PublicFun.set_menu_icon_typeface(this, resources.getString(R.string.icon_plus), ContextCompat.getColor(this, R.color.colorWhite))
                var setting_icon = PublicFun.set_menu_icon_typeface(this, resources.getString(R.string.icon_sliders), ContextCompat.getColor(this, R.color.colorWhite))
                main_menu!!.findItem(R.id.action_add_company).icon = add_icon;
                main_menu!!.findItem(R.id.action_filter_company).icon = setting_icon;

                // END SET ACTION BAR ITEM
            }
            R.id.menu_customers -> {
                this.findViewById<TextView>(R.id.toolbar_title).text = "Customers"
                tag = 5
                this.fragment_changing(this.customer_activity, this.customer_activity.toString(), tag)

                // START SET ACTION BAR ITEM

                main_menu!!.clear()
                menuInflater.inflate(R.menu.customer_menu, main_menu)

                var add_icon = PublicFun.set_menu_icon_typeface(this, resources.getString(R.string.icon_plus), ContextCompat.getColor(this, R.color.colorWhite))
                var setting_icon = PublicFun.set_menu_icon_typeface(this, resources.getString(R.string.icon_sliders), ContextCompat.getColor(this, R.color.colorWhite))
                main_menu!!.findItem(R.id.action_add_customer).icon = add_icon;
                main_menu!!.findItem(R.id.action_filter_customer).icon = setting_icon;

                // END SET ACTION BAR ITEM
            }
            R.id.menu_kpi -> {
                this.findViewById<TextView>(R.id.toolbar_title).text = "KPI Ranking"
                tag = 6
                this.fragment_changing(this.kpi_ranking_activity, this.kpi_ranking_activity.toString(), tag)

                // START SET ACTION BAR ITEM

                main_menu!!.clear()
                menuInflater.inflate(R.menu.kpi_ranking_menu, main_menu)

                var record_icon = PublicFun.set_menu_icon_typeface(this, resources.getString(R.string.icon_history), ContextCompat.getColor(this, R.color.colorWhite))
                var filter_icon = PublicFun.set_menu_icon_typeface(this, resources.getString(R.string.icon_sliders), ContextCompat.getColor(this, R.color.colorWhite))
                main_menu!!.findItem(R.id.action_ranking_record).icon = record_icon;
                main_menu!!.findItem(R.id.action_ranking_filter).icon = filter_icon;

                // END SET ACTION BAR ITEM

            }
            R.id.menu_settings -> {
                this.findViewById<TextView>(R.id.toolbar_title).text = "Settings"
                tag = 7;
                this.fragment_changing(this.setting_activity, this.setting_activity.toString(), tag)
                // START SET ACTION BAR ITEM

                main_menu!!.clear()
                menuInflater.inflate(R.menu.setting_menu, main_menu)

                var setting_icon = PublicFun.set_menu_icon_typeface(this, resources.getString(R.string.icon_edit), ContextCompat.getColor(this, R.color.colorWhite))
                main_menu!!.findItem(R.id.action_setting_edit_profile).icon = setting_icon;

                // END SET ACTION BAR ITEM
            }
            R.id.menu_logout -> {
                // When offline, this entry only closes the drawer; stored preferences and the
                // session are left as they are.
                if(PublicFun.isNetworkConnected(this)) {
                    val settings: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
                    // Clears all default shared preferences before the logout call, so nothing
                    // stored there survives for the next login.
                    settings.edit().clear().apply()

                    this.FunLogOut();
                }
            }
        }

        this.findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        return true
    }

    fun fragment_changing(fragment: Fragment?, tag: String?, intent_tag: Int) {
        // Leaving the companies page (any tag other than 4) clears its static filters and resets
        // the dialog widgets once the dialog is built. Coming back therefore shows the unfiltered
        // list.
        if(intent_tag != 4) {
            CompaniesActivity.filter_company_status_id = 0;
            CompaniesActivity.filter_company_distance = 0;
            CompaniesActivity.filter_company_name = "";
            this.dialog_company_filter?.findViewById<Spinner>(R.id.company_filter_status)?.setSelection(CompaniesActivity.filter_company_status_id)
            this.dialog_company_filter?.findViewById<SeekBar>(R.id.company_filter_distance)?.progress = CompaniesActivity.filter_company_distance
            this.dialog_company_filter?.findViewById<EditText>(R.id.company_filter_company_name)?.setText(CompaniesActivity.filter_company_name)
        }
        // Leaving the customers page clears the name and status filter, and resets the dialog once
        // it is built. The status id is stored as a string, so it is parsed back to a position for
        // the spinner.
        if(intent_tag != 5) {
            CustomerActivity.filter_customer_status_id = "0";
            CustomerActivity.filter_customer_name = "";
            this.dialog_customer_filter?.findViewById<Spinner>(R.id.customer_filter_status)?.setSelection(CustomerActivity.filter_customer_status_id.toInt())
            this.dialog_customer_filter?.findViewById<TextView>(R.id.customer_filter_customer_name)?.setText(CustomerActivity.filter_customer_name)
        }
        // Leaving the KPI page puts the year and month spinners back on the current year and
        // month. KpiRanking.kpi_year and kpi_month keep their last applied values until the next
        // Apply.
        if(intent_tag != 6) {
            this.dialog_filter_setting!!.findViewById<Spinner>(R.id.record_filter_year).setSelection(this.current_year_position)
            this.dialog_filter_setting!!.findViewById<Spinner>(R.id.record_filter_month).setSelection(this.month)
        }

        // A new transaction is started and committed on every call, even when there is nothing to
        // replace.
        this.fragmentTransaction = fm!!.beginTransaction();
        // The fragment's tag is the number string from its last replace, or null before it has
        // been added; the null-aware equals treats null as unequal, so a fragment that was never
        // added is always placed.
        if(!fragment!!.tag.equals(tag, false)) {
            this.fragmentTransaction!!.replace(R.id.frame_layout_fragment, fragment, intent_tag.toString())
        }
        this.fragmentTransaction!!.commit()

    }

    /**
     * Connects the drawer to the toolbar's hamburger button; syncState sets the icon to match
     * whether the drawer is open.
     */
    fun toggle_drawer() {
        val toggle = ActionBarDrawerToggle(
            this,
            this.findViewById(R.id.drawer_layout),
            this.findViewById(R.id.toolbar),
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close)

        this.findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(toggle)
        toggle.syncState()
    }

    /**
     * Starts the server logout and at once finishes this activity and opens Login without waiting.
     * The reply is handled later by LogOut.onPostExecute, after the activity has finished.
     */
    fun FunLogOut() {
        LogOut().execute(
            PublicFun.api_link + "sales_person/logout",
            PublicFun.device_id,
            PublicFun.token
        )
        finish()
        startActivity(Intent(this, Login::class.java))
    }

    fun FunGetLeftMenu() {
        // Fills the drawer header and the badges on the first two drawer entries once the reply
        // arrives.
        GetLeftMenu().execute(PublicFun.api_link + "sales_person/left-menu", PublicFun.device_id, PublicFun.token)
    }

    fun FunGetCompaniesStatuses() {
        // On success, fills company_status_arraylist and rebuilds the company filter dialog.
        GetCompaniesStatuses().execute(PublicFun.api_link + "company/statuses", PublicFun.device_id, PublicFun.token)
    }

    fun FunGetCustomerStatuses() {
        // On success, fills customer_status_arraylist and rebuilds the customer filter dialog.
        GetCustomerStatuses().execute(PublicFun.api_link + "customer/statuses", PublicFun.device_id, PublicFun.token)
    }

    /**
     * Builds the KPI record filter dialog once, in onCreate. The dialog has a year spinner, a
     * month spinner and an Apply button wired to onClick; both spinners start on today's year and
     * month.
     */
    fun DialogFilterSetting() {
        this.dialog_filter_setting = Dialog(this)
        this.dialog_filter_setting!!.setContentView(R.layout.dialog_kpi_record_filter)

        val year_arraylist = PublicFun.get_year_arraylist()

        // The loop has no break, so if the year appears more than once, the last matching index is
        // kept.
        for(i in 0 until year_arraylist.size) {
            if(year_arraylist[i].toInt() == current_year) {
                current_year_position = i;
            }
        }

        val year_adapter = KpiRecordFilterYearAdapter(this, year_arraylist)
        val month_adapter = KpiRecordFilterMonthAdapter(this, month_arraylist)

        this.dialog_filter_setting!!.findViewById<Spinner>(R.id.record_filter_year).adapter = year_adapter;
        this.dialog_filter_setting!!.findViewById<Spinner>(R.id.record_filter_month).adapter = month_adapter;
        this.dialog_filter_setting!!.findViewById<Spinner>(R.id.record_filter_year).onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                // The year is read from the selected row's R.id.spinner_status text, not from the
                // list, so the year adapter's row layout must contain that view.
                val spinner_selected_text = view!!.findViewById<TextView>(R.id.spinner_status)
                filter_setting_year = spinner_selected_text.text.toString()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {

            }
        }

        this.dialog_filter_setting!!.findViewById<Spinner>(R.id.record_filter_month).onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                // The row id reported by the month adapter is stored in string form and later
                // parsed with toInt in onClick.
                filter_setting_month = l.toString()
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {

            }
        }

        this.dialog_filter_setting!!.findViewById<Spinner>(R.id.record_filter_year).setSelection(this.current_year_position);
        // filter_setting_month still holds the zero-based month from onCreate at this point, so it
        // is a valid position in the twelve-row list.
        this.dialog_filter_setting!!.findViewById<Spinner>(R.id.record_filter_month).setSelection(this.filter_setting_month.toInt());

        // Apply goes through onClick, which tells the buttons apart by view id.
        this.dialog_filter_setting!!.findViewById<Button>(R.id.record_filter_apply).setOnClickListener(this)
    }

    /**
     * Runs after each successful company status fetch and replaces the previous dialog with a new
     * one. The spinner shows company_status_arraylist with "None" at position 0, and the seek bar
     * and name field feed CompaniesActivity's static filters.
     */
    fun DialogFilterCompany() {
        this.dialog_company_filter = Dialog(this)
        this.dialog_company_filter!!.setContentView(R.layout.dialog_company_filter)

        this.dialog_company_filter!!.findViewById<Spinner>(R.id.company_filter_status).adapter = CompaniesStatusSpinnerAdapter(this, this.company_status_arraylist)
        this.dialog_company_filter!!.findViewById<Spinner>(R.id.company_filter_status).onItemSelectedListener = CompanyFilterItemSelectedListener()

        this.dialog_company_filter!!.findViewById<SeekBar>(R.id.company_filter_distance).setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            // Writes the distance as soon as the bar moves, before Apply. Programmatic changes
            // such as the reset in fragment_changing also arrive here, with fromUser false, and
            // are stored the same way.
            override fun onProgressChanged(seekbar: SeekBar?, progress: Int, fromUser: Boolean) {
                CompaniesActivity.filter_company_distance = progress
                dialog_company_filter!!.findViewById<TextView>(R.id.company_filter_distance_progress).text = CompaniesActivity.filter_company_distance.toString()

            }

            override fun onStartTrackingTouch(seekbar: SeekBar?) {}

            override fun onStopTrackingTouch(seekbar: SeekBar?) {}
        })

        // Single-line input with the Done action keeps the name to one line, so the keyboard shows
        // Done instead of inserting new lines.
        this.dialog_company_filter!!.findViewById<EditText>(R.id.company_filter_company_name).setSingleLine()
        this.dialog_company_filter!!.findViewById<EditText>(R.id.company_filter_company_name).setImeOptions(EditorInfo.IME_ACTION_DONE)

        this.dialog_company_filter!!.findViewById<Button>(R.id.company_filter_apply).setOnClickListener(this)
    }

    /**
     * Built the same way as the company dialog, but without a distance bar;
     * CompaniesStatusSpinnerAdapter is reused to show the customer status rows.
     */
    fun DialogFilterCustomer() {
        this.dialog_customer_filter = Dialog(this)
        this.dialog_customer_filter!!.setContentView(R.layout.dialog_customer_filter)

        this.dialog_customer_filter!!.findViewById<EditText>(R.id.customer_filter_customer_name).setSingleLine()
        this.dialog_customer_filter!!.findViewById<EditText>(R.id.customer_filter_customer_name).setImeOptions(EditorInfo.IME_ACTION_DONE)

        this.dialog_customer_filter!!.findViewById<Spinner>(R.id.customer_filter_status).adapter = CompaniesStatusSpinnerAdapter(this, this.customer_status_arraylist)
        this.dialog_customer_filter!!.findViewById<Spinner>(R.id.customer_filter_status).onItemSelectedListener = CustomerFilterItemSelectedListener()

        this.dialog_customer_filter!!.findViewById<Button>(R.id.customer_filter_apply).setOnClickListener(this)
    }

    /**
     * Returns the last cached network-provider fix as "lat,lng", or "0.0,0.0" when permission is
     * missing or nothing is cached. When permission is missing, it asks for it, and the answer
     * arrives in onRequestPermissionsResult.
     */
    fun GetMyCurrentLocation(): String {
        val lm: LocationManager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager;
        // checkSelfPermission returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), so the sum
        // equals PERMISSION_GRANTED only when both are granted. One granted and one denied gives 0
        // + -1 = -1, which leads to the request.
        if (ContextCompat.checkSelfPermission(this,
                PublicFun.permission[3])
            + ContextCompat.checkSelfPermission(this,
                PublicFun.permission[4])
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(PublicFun.permission[3], PublicFun.permission[4]),
                PublicFun.GPS_SETTING_INTENT
            )
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, PublicFun.permission[3])
                || ActivityCompat.shouldShowRequestPermissionRationale(this, PublicFun.permission[4])
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(PublicFun.permission[3], PublicFun.permission[4]),
                    PublicFun.GPS_SETTING_INTENT
                )
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(PublicFun.permission[3], PublicFun.permission[4]),
                    PublicFun.GPS_SETTING_INTENT
                )
            }
        } else {
            // Only a cached fix is read; no location update is requested, so a device with no
            // cached network fix falls through to the default.
            val location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            if(location != null) {
                return ("" + location.latitude + "," + location.longitude)
            }
        }
        return "0.0,0.0";
    }

    /**
     * Lets other code in the app reload the incoming appointments through the activity.
     */
    fun RefreshIncomingAppointment() {
        (this.incoming_appointment_activity as IncomingAppointmentActivity).FunGetIncomingAppointment(1)
    }

    /**
     * Opens the customers page without a drawer tap, following the same steps as the customers
     * entry in onNavigationItemSelected. Because the drawer listener is bypassed, the entry at
     * index 3 is marked as checked here.
     */
    fun RedirectToCustomer() {
        tag = 5
        this.findViewById<TextView>(R.id.toolbar_title).text = "Customers"
        this.fragment_changing(this.customer_activity, this.customer_activity.toString(), tag)

        // START SET ACTION BAR ITEM

        main_menu!!.clear()
        menuInflater.inflate(R.menu.customer_menu, main_menu)

        var add_icon = PublicFun.set_menu_icon_typeface(this, resources.getString(R.string.icon_plus), ContextCompat.getColor(this, R.color.colorWhite))
        var setting_icon = PublicFun.set_menu_icon_typeface(this, resources.getString(R.string.icon_sliders), ContextCompat.getColor(this, R.color.colorWhite))
        main_menu!!.findItem(R.id.action_add_customer).icon = add_icon;
        main_menu!!.findItem(R.id.action_filter_customer).icon = setting_icon;

        // END SET ACTION BAR ITEM

        this.nav_view!!.menu.getItem(3).isChecked = true
    }

    /**
     * Posts device_id and token to the logout endpoint. Any network error yields an empty string,
     * which JSONObject then rejects with a JSONException that is only printed, so a failed logout
     * goes unnoticed.
     */
    inner class LogOut : AsyncTask<String, String, String>()
    {
        override fun doInBackground(vararg params: String?): String?
        {
            try {
                // Each task expects three parameters: the URL, the device id and the token.
                var conn = URL(params[0]).openConnection();
                // Connection and read each time out after 8000 ms, and a timeout ends up in the
                // IOException branch.
                conn.readTimeout = 8000;
                conn.connectTimeout = 8000;
                // Turning on output makes the connection send the form body, which makes the
                // request a POST.
                conn.doOutput = true
                conn.connect()

                var response = "";
                // Builds an application/x-www-form-urlencoded body with UTF-8 encoded keys and
                // values, for example device_id=abc&token=xyz.
                val data = (URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(params[1], "UTF-8")
                    + "&" + URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(params[2], "UTF-8"))
                val wr = OutputStreamWriter(conn.outputStream);
                wr.write(data)
                wr.flush()

                // Reading the input stream waits for the server's reply; TranslateStream turns it
                // into the response text.
                response = TranslateStream.streamToString(conn.inputStream);
                return response
            } catch (e: MalformedURLException){
                e.printStackTrace();
            } catch (e: IOException){
                e.printStackTrace();
            }
            return "";
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            try
            {
                val response = JSONObject(result);
                // Only a status of 0 is acted on, through PublicFun.OnFailAsyncTask; any other
                // status needs no action after logout.
                if(response.getInt("status") == 0) {
                    PublicFun.OnFailAsyncTask(this@MainActivity, response);
                }
            } catch(e: JSONException) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the loading dialog, posts the same form as the other tasks, and on success fills the
     * drawer header and badges.
     */
    inner class GetLeftMenu : AsyncTask<String, String, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            onOpenLoadingWindow()
        }
        override fun doInBackground(vararg params: String?): String? {
            try {
                var conn = URL(params[0]).openConnection();
                conn.readTimeout = 8000;
                conn.connectTimeout = 8000;
                conn.doOutput = true
                conn.connect()

                var response = "";
                val data = (URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(params[1], "UTF-8")
                        + "&" + URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(params[2], "UTF-8"))

                val wr = OutputStreamWriter(conn.outputStream);
                wr.write(data)
                wr.flush()

                response = TranslateStream.streamToString(conn.inputStream);
                return response
            } catch (e: MalformedURLException){
                e.printStackTrace();
            } catch (e: IOException){
                e.printStackTrace();
            }
            return "";
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            onDismissLoadingWindow()
            try {
                val response = JSONObject(result);
                // A status of 0 goes to PublicFun.OnFailAsyncTask, and the header is left
                // unchanged.
                if(response.getInt("status") == 0) {
                    PublicFun.OnFailAsyncTask(this@MainActivity, response);
                } else {
                    val data = response.getJSONObject("data");
                    // The first header view holds the salesperson name, the merchant name and the
                    // merchant logo, which Picasso loads from the returned URL.
                    val nav_view_header = this@MainActivity.nav_view!!.getHeaderView(0);
                    nav_view_header.findViewById<TextView>(R.id.header_main_sales_person_name).text = data.getString("sales_person_name");
                    nav_view_header.findViewById<TextView>(R.id.header_main_company_name).text = data.getString("merchant_name");

                    // get image and set the ImageView to the DrawerLayout
                    Picasso.get().load(data.getString("merchant_logo")).into(nav_view_header.findViewById<ImageView>(R.id.header_main_company_image))

                    // Entry 0 always gets a badge showing the server's "incoming_appointments"
                    // value as sent.
                    this@MainActivity.nav_view!!.menu.getItem(0).setActionView(R.layout.navigation_drawer_right_drawable);
                    this@MainActivity.nav_view!!.menu.getItem(0).actionView.findViewById<TextView>(R.id.drawer_right_drawable).text = data.getString("incoming_appointments");

                    val tracking_request = data.getString("track_request");
                    // Only "1" adds the "!" badge to entry 1. Any other value leaves the entry as
                    // it was, so an earlier badge stays until AfterDecline replaces it.
                    if(tracking_request == "1") {
                        this@MainActivity.nav_view!!.menu.getItem(1).setActionView(R.layout.navigation_drawer_right_drawable);
                        this@MainActivity.nav_view!!.menu.getItem(1).actionView.findViewById<TextView>(R.id.drawer_right_drawable).text = "!"
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    inner class GetCompaniesStatuses : AsyncTask<String, String, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            // The list is emptied before the request so repeated MainTryAgain calls do not stack
            // duplicate statuses. If the request then fails, the list stays empty and the dialog
            // is not rebuilt, so its spinner is told of the change.
            if(this@MainActivity.company_status_arraylist.size > 0) {
                this@MainActivity.company_status_arraylist.clear();
                (this@MainActivity.dialog_company_filter?.findViewById<Spinner>(R.id.company_filter_status)?.adapter as CompaniesStatusSpinnerAdapter?)?.notifyDataSetChanged()
            }
            this@MainActivity.onOpenLoadingWindow()
        }
        /**
         * Same form post as LogOut; a network error yields "", which the JSON parse in
         * onPostExecute rejects.
         */
        override fun doInBackground(vararg params: String?): String? {
            try {
                var conn = URL(params[0]).openConnection();
                conn.readTimeout = 8000;
                conn.connectTimeout = 8000;
                conn.doOutput = true
                conn.connect()

                var response = "";
                val data = (URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(params[1], "UTF-8")
                        + "&" + URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(params[2], "UTF-8"))

                val wr = OutputStreamWriter(conn.outputStream);
                wr.write(data)
                wr.flush()

                response = TranslateStream.streamToString(conn.inputStream)
                return response
            } catch (e: MalformedURLException){
                e.printStackTrace();
            } catch (e: IOException){
                e.printStackTrace();
            }
            return "";
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            this@MainActivity.onDismissLoadingWindow()
            try {
                val response = JSONObject(result);
                // A status of 0 is ignored here without calling OnFailAsyncTask, so the list
                // simply stays empty.
                if(response.getInt("status") != 0) {
                    val data_object = response.getJSONObject("data");
                    val company_statuses_data = data_object.getJSONArray("company_statuses");
                    for(i in 0 until company_statuses_data.length()) {
                        val company_status_data_object = company_statuses_data.getJSONObject(i);
                        // Every field is read with getString, so a status missing any of these
                        // keys throws JSONException. That stops the loop and leaves the partial
                        // list without its "None" row and without a rebuilt dialog.
                        val hashmap = hashMapOf(
                            Pair("id",  company_status_data_object.getString("id") ),
                            Pair("merchant_id",  company_status_data_object.getString("merchant_id") ),
                            Pair("name",  company_status_data_object.getString("name") ),
                            Pair("point",  company_status_data_object.getString("point") ),
                            Pair("active",  company_status_data_object.getString("active") ),
                            Pair("created_at",  company_status_data_object.getString("created_at") ),
                            Pair("updated_at", company_status_data_object.getString("updated_at")),
                            Pair("deleted_at", company_status_data_object.getString("deleted_at"))
                        )
                        this@MainActivity.company_status_arraylist.add(hashmap)
                    }

                    // For example, statuses with ids "3" and "5" end up as [None id "0", id "3",
                    // id "5"] at spinner positions 0, 1 and 2.
                    val new_hashmap = hashMapOf(
                        Pair("id", "0"),
                        Pair("name", "None")
                    );
                    // The "None" row goes in at position 0 after the server rows are added, so
                    // spinner position 0 always means no status filter. fragment_changing resets
                    // CompaniesActivity.filter_company_status_id to 0 and selects position 0,
                    // which relies on this row being first. The listener stores the "id" field
                    // of the row, "0" for this one.
                    this@MainActivity.company_status_arraylist.add(0, new_hashmap);
                    // The company filter dialog is rebuilt here, only after a successful status
                    // fetch. Until this has run once, fragment_changing skips the dialog and the
                    // company filter menu item does nothing. A rebuild also drops any status,
                    // distance or name entered in the previous dialog.
                    this@MainActivity.DialogFilterCompany();
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    inner class GetCustomerStatuses : AsyncTask<String, String, String>() {
        /**
         * Unlike the company task, this task keeps its old rows while the request runs and clears
         * them only in onPostExecute.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            this@MainActivity.onOpenLoadingWindow()
        }
        /**
         * Same form post as the other tasks, returning "" on a network error.
         */
        override fun doInBackground(vararg params: String?): String? {
            try {
                var conn = URL(params[0]).openConnection();
                conn.readTimeout = 8000;
                conn.connectTimeout = 8000;
                conn.doOutput = true
                conn.connect()

                var response = "";
                val data = (URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(params[1], "UTF-8")
                        + "&" + URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(params[2], "UTF-8"))

                val wr = OutputStreamWriter(conn.outputStream);
                wr.write(data)
                wr.flush()

                response = TranslateStream.streamToString(conn.inputStream);
                return response
            } catch (e: MalformedURLException){
                e.printStackTrace();
            } catch (e: IOException){
                e.printStackTrace();
            }
            return "";
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // This list is cleared when the response arrives, while the company list is cleared
            // before the request. Either way the list holds only the latest response plus the
            // "None" row. A failed response leaves it empty, so the spinner is told of the change.
            this@MainActivity.customer_status_arraylist.clear()
            (this@MainActivity.dialog_customer_filter?.findViewById<Spinner>(R.id.customer_filter_status)?.adapter as CompaniesStatusSpinnerAdapter?)?.notifyDataSetChanged()
            this@MainActivity.onDismissLoadingWindow()
            try {
                val response = JSONObject(result);
                // As with companies, a status of 0 is ignored here and the list stays empty.
                if(response.getInt("status") != 0) {
                    val data_object = response.getJSONObject("data");
                    val customer_statuses_data = data_object.getJSONArray("customer_statuses");
                    for(i in 0 until customer_statuses_data.length()) {
                        val customer_status_data_object = customer_statuses_data.getJSONObject(i);
                        // As with companies, a missing key stops the loop and leaves the list
                        // without its "None" row and without a rebuilt dialog.
                        val hashmap = hashMapOf(
                            Pair("id",  customer_status_data_object.getString("id") ),
                            Pair("merchant_id",  customer_status_data_object.getString("merchant_id") ),
                            Pair("name",  customer_status_data_object.getString("name") ),
                            Pair("point",  customer_status_data_object.getString("point") ),
                            Pair("active",  customer_status_data_object.getString("active") ),
                            Pair("created_at",  customer_status_data_object.getString("created_at") ),
                            Pair("updated_at", customer_status_data_object.getString("updated_at")),
                            Pair("deleted_at", customer_status_data_object.getString("deleted_at"))
                        )
                        this@MainActivity.customer_status_arraylist.add(hashmap)
                    }

                    val new_hashmap = hashMapOf(
                        Pair("id", "0"),
                        Pair("name", "None")
                    );
                    // Same rule as the company list: "None" sits at position 0, so
                    // CustomerActivity.filter_customer_status_id "0" and setSelection(0) both mean
                    // no status filter. The filter holds the selected row's status id as a string.
                    this@MainActivity.customer_status_arraylist.add(0, new_hashmap);
                    // The customer filter dialog is created only here, after statuses load.
                    // Until then fragment_changing skips it and the customer filter menu item
                    // does nothing.
                    this@MainActivity.DialogFilterCustomer();
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * main_menu must currently contain action_add_appointment; otherwise findItem returns null and
     * setting the icon throws.
     */
    fun SetActionBarMenuIcon(pending_count: Int) {
        // The add-appointment icon is shown only for a non-zero count. A count of 0 leaves the
        // item as it was; HideRssButton hides it.
        if(pending_count != 0) {
            var add_appointment_icon = PublicFun.set_menu_icon_typeface(this, resources.getString(R.string.icon_calendar_plus), ContextCompat.getColor(this, R.color.colorWhite))
            main_menu!!.findItem(R.id.action_add_appointment).icon = add_appointment_icon;
            main_menu!!.findItem(R.id.action_add_appointment).setVisible(true);
        }
    }

    /**
     * Tag "1" gets the calendar-plus icon and any other value gets the rss icon; visibility is
     * left as it is.
     */
    fun SetAddAppointmentIcon(tag: String) {
        if(tag == "1") {
            var add_appointment_icon = PublicFun.set_menu_icon_typeface(this, resources.getString(R.string.icon_calendar_plus), ContextCompat.getColor(this, R.color.colorWhite))
            main_menu!!.findItem(R.id.action_add_appointment).icon = add_appointment_icon;
        } else {
            var rss_logo = PublicFun.set_menu_icon_typeface(this, resources.getString(R.string.icon_rss), ContextCompat.getColor(this, R.color.colorWhite))
            main_menu!!.findItem(R.id.action_add_appointment).icon = rss_logo;
        }
    }

    /**
     * Like the other icon helpers, this needs main_menu to contain action_add_appointment.
     */
    fun HideRssButton() {
        main_menu!!.findItem(R.id.action_add_appointment).setVisible(false);
    }

    /**
     * Replaces entry 1's action view with an empty layout, which removes the "!" badge that
     * GetLeftMenu sets.
     */
    fun AfterDecline() {
        this.nav_view!!.menu.getItem(1).setActionView(R.layout.navigation_drawer_right_empty_drawable);
    }

    /**
     * Called by the receiver when a broadcast reports connectivity; it does nothing, so an open
     * disconnected dialog stays until the user taps TRY AGAIN.
     */
    fun connected() {}
}
