/*
 * Drives the Customers screens under Robolectric against a fresh TestServer: each test signs in
 * through Login into MainActivity, opens the drawer's Customers page, then works the list, its
 * filter dialog, the appointment bottom sheet or the two-step Add Customer form. Outcomes are
 * checked on screen and also by posting straight to the server with the app's device id and token
 * from session(). Between a tap and an assertion, quiet() or waitUntil lets background requests
 * finish. openMain resets the static customer filters first, because statics outlive a single
 * activity.
 */
package my.com.fendatra.sales_assistant

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import my.com.fendatra.sales_assistant.Customer.CustomerActivity
import my.com.fendatra.sales_assistant.Customer.CustomerAdd.CustomerAdd
import my.com.fendatra.sales_assistant.Customer.CustomerAdd.FragmentCustomerAddInfo
import my.com.fendatra.sales_assistant.General.BrowsePicForOne
import my.com.fendatra.sales_assistant.General.Login
import my.com.fendatra.sales_assistant.General.MainActivity
import my.com.fendatra.sales_assistant.General.PublicFun
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CustomersTest {

    /**
     * A new TestServer is made for each test by the JUnit rule.
     */
    @get:Rule
    val server = TestServer()

    @After
    fun letTheAppFinishTalking() = server.quiet()

    @Test
    fun listShowsTheServersCustomersAndPullToRefreshBringsNewOnes() {
        val (main, page) = openCustomers(server)
        assertEquals(listOf("Farid Hassan", "Mei Ling Wong", "Ravi Kumar", "Siti Aminah"), shownNames(page))
        val farid = texts(page.customer_rv!!.rowWith("Farid Hassan"))
        assertTrue(farid.contains("Customer"))
        // The row also shows a date text beginning year-month-day.
        assertTrue(farid.any { it.matches(Regex("\\d{4}-\\d{2}-\\d{2}.*")) })

        // The customer is created on the server directly, bypassing the app, so only a reload can
        // bring it into the list.
        server.post("customer/create", *session(), "status_id" to "2", "first_name" to "Aaron", "last_name" to "Lee")
        // onRefresh is called directly, standing in for the pull gesture.
        page.onRefresh()
        server.quiet()
        assertEquals("Aaron Lee", shownNames(page).first())
        assertFalse(main.isFinishing)
    }

    @Test
    fun filterDialogNarrowsByNameAndStatusAndNoMatchShowsTheEmptyRow() {
        val (main, page) = openCustomers(server)
        main.onOptionsItemSelected(MainActivity.main_menu!!.findItem(R.id.action_filter_customer))
        // The same Dialog object is reused after each reopening, so selections made earlier carry
        // into the next apply.
        val filter = ShadowDialog.getLatestDialog()
        filter.findViewById<Spinner>(R.id.customer_filter_status).select("Lead")
        filter.findViewById<Button>(R.id.customer_filter_apply).performClick()
        server.quiet()
        assertEquals(listOf("Ravi Kumar", "Siti Aminah"), shownNames(page))

        main.onOptionsItemSelected(MainActivity.main_menu!!.findItem(R.id.action_filter_customer))
        // Status is still Lead from the first apply, so name "siti" plus Lead leaves one match.
        filter.findViewById<EditText>(R.id.customer_filter_customer_name).setText("siti")
        filter.findViewById<Button>(R.id.customer_filter_apply).performClick()
        server.quiet()
        assertEquals(listOf("Siti Aminah"), shownNames(page))

        main.onOptionsItemSelected(MainActivity.main_menu!!.findItem(R.id.action_filter_customer))
        // Name "siti" is still set, so "siti" with Customer matches nobody and the adapter shows a
        // single empty row.
        filter.findViewById<Spinner>(R.id.customer_filter_status).select("Customer")
        filter.findViewById<Button>(R.id.customer_filter_apply).performClick()
        server.quiet()
        val empty = page.customer_rv!!.rows().single()
        assertEquals(View.GONE, empty.findViewById<Button>(R.id.no_result_button).visibility)
    }

    @Test
    fun bookingFromARowCreatesTheAppointmentOnTheServer() {
        val (_, page) = openCustomers(server)
        // rowWith scrolls the row into view so the click lands on an attached, bound view.
        page.customer_rv!!.rowWith("Ravi Kumar").findViewById<View>(R.id.customer_rv_row_add_appointment).performClick()
        val sheet = page.dialog_add_appointment_bs!!
        assertTrue(sheet.isShowing)
        assertEquals("Ravi Kumar", sheet.findViewById<TextView>(R.id.add_appointment_cus_name)!!.text.toString())
        // Picks 15 March 2027 at 10:30; DatePicker months are zero-based, so 2 is March.
        fillAppointmentSheet(sheet, "Quarterly review", "Product Demo", "Penang office", "Bring samples")
        sheet.findViewById<Button>(R.id.add_appointment_confirm)!!.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Success" }

        // The test treats Ravi Kumar as customer 3 on the server.
        val row = appointmentsOf(server, 3).first { it.getString("subject") == "Quarterly review" }
        assertEquals("Product Demo", row.getString("appointment_type_name"))
        assertEquals("Penang office", row.getString("location"))
        assertEquals("Bring samples", row.getString("remark"))
        // take(16) compares only date, hour and minute, ignoring any seconds the server adds.
        assertEquals("2027-03-15 10:30", row.getString("appointment_start_at").take(16))
        assertFalse(sheet.isShowing)
    }

    @Test
    fun theSheetRefusesBlankSubjectDateAndLocation() {
        val (_, page) = openCustomers(server)
        page.customer_rv!!.rowWith("Ravi Kumar").findViewById<View>(R.id.customer_rv_row_add_appointment).performClick()
        val sheet = page.dialog_add_appointment_bs!!
        sheet.findViewById<Button>(R.id.add_appointment_confirm)!!.performClick()
        // quiet() gives any wrongly sent request time to show in the log before asserting none
        // did.
        server.quiet()
        for (id in listOf(R.id.add_appointment_subject, R.id.add_appointment_start_date, R.id.add_appointment_location)) {
            assertEquals("Please Fill Up", sheet.findViewById<EditText>(id)!!.error)
        }
        assertFalse(server.log.contains("new-appointment "))
        assertTrue(sheet.isShowing)
    }

    @Test
    fun addingACustomerInTwoStepsShowsItInTheListWithItsPictureAndPosition() {
        val (main, page) = openCustomers(server)
        val (add, info) = openAddForm(main, "Acme Supplies")
        // Storage permissions 0 and 1 are granted first, so tapping the picture opens the picker
        // rather than a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PublicFun.permission[0], PublicFun.permission[1])
        info.requireView().findViewById<View>(R.id.customer_add_image).performClick()
        pickPicture(add)
        fillAddForm(info, "Nora", "Aziz", "Female", "Buyer", "nora@acme-supplies.example", "013-220 1100", "Prospect")
        info.requireView().findViewById<Button>(R.id.customer_add_create).performClick()
        // The loading dialog is up right after the tap, showing the create request is in flight.
        assertTrue(info.loadingDialog!!.isShowing)
        waitUntil { add.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)

        // Robolectric does not deliver the result itself; the test hands CustomerAdd's result
        // intent to MainActivity together with the request intent main started.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, shadowOf(add).resultIntent)
        assertEquals("Customer Added", ShadowToast.getTextOfLatestToast())
        server.quiet()
        assertTrue(shownNames(page).contains("Nora Aziz"))
        val nora = customersOf(server).first { it.getString("customer_name") == "Nora Aziz" }
        assertEquals("Buyer", nora.getString("position"))
        assertEquals("Acme Supplies", nora.getString("company_name"))
        assertEquals("Prospect", nora.getString("status_name"))
        // The server stores the gender chosen as Female as "2".
        assertEquals("2", nora.getString("gender"))
        // A profile path containing /files/ shows the picked picture was uploaded with the
        // customer.
        assertTrue(nora.getString("profile").contains("/files/"))
    }

    @Test
    fun aRefusedAddKeepsTheFormWithTheServersMessageAndAnExpiredSessionEndsAtLogin() {
        val (main, _) = openCustomers(server)
        val (add, info) = openAddForm(main, "No Company")
        // The blank position is allowed by the app; the dotless email passes the app's checks and
        // is refused by the server.
        fillAddForm(info, "Omar", "Yusof", "Male", "", "omar.example.com", "011-100 2000", "Lead")
        info.requireView().findViewById<Button>(R.id.customer_add_create).performClick()
        server.quiet()
        assertEquals("The email must be a valid email address", ShadowToast.getTextOfLatestToast())
        assertFalse(add.isFinishing)

        // Logging out on the server ends the token, so the next create meets an expired session.
        server.post("sales_person/logout", *session())
        info.requireView().findViewById<EditText>(R.id.customer_add_email).setText("omar@example.com")
        info.requireView().findViewById<Button>(R.id.customer_add_create).performClick()
        waitUntil { add.isFinishing }
        // Action "1" in the result intent, with RESULT_CANCELED, makes MainActivity finish and
        // start Login.
        assertEquals("1", shadowOf(add).resultIntent.getStringExtra("action"))
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, shadowOf(add).resultIntent)
        assertTrue(main.isFinishing)
        assertEquals(Login::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun theAddFormRefusesBlankFields() {
        val (main, _) = openCustomers(server)
        val (add, info) = openAddForm(main, "No Company")
        info.requireView().findViewById<Button>(R.id.customer_add_create).performClick()
        server.quiet()
        // Five fields are required; position is not among them.
        for (id in listOf(R.id.customer_add_first_name, R.id.customer_add_last_name, R.id.customer_add_email,
                R.id.customer_add_hp, R.id.customer_add_dob)) {
            assertEquals("Please Fill Up", info.requireView().findViewById<EditText>(id).error)
        }
        assertFalse(server.log.contains("customer/create"))
        assertFalse(add.isFinishing)
    }

    @Test
    fun offlineABookingAndARefreshLeaveThePageUsable() {
        val (main, page) = openCustomers(server)
        page.customer_rv!!.rowWith("Ravi Kumar").findViewById<View>(R.id.customer_rv_row_add_appointment).performClick()
        val sheet = page.dialog_add_appointment_bs!!
        fillAppointmentSheet(sheet, "Quarterly review", "Product Demo", "Penang office", "Bring samples")
        // Going offline only after the sheet is filled means the sheet itself loaded normally.
        offline()
        sheet.findViewById<Button>(R.id.add_appointment_confirm)!!.performClick()
        letTheRequestsEnd()
        assertTrue(sheet.isShowing)
        // After the failure the progress bar is hidden again rather than left spinning.
        assertEquals(View.GONE, page.customer_pb!!.visibility)

        page.onRefresh()
        letTheRequestsEnd()
        assertEquals(View.GONE, page.customer_pb!!.visibility)
        // A failed refresh leaves no rows drawn, yet the page stays open.
        assertEquals(0, page.customer_rv!!.childCount)
        assertFalse(main.isFinishing)
    }

    @Test
    fun addCustomerOpenedOfflineStaysOpenAndBackLeavesIt() {
        val (main, _) = openCustomers(server)
        offline()
        main.onOptionsItemSelected(MainActivity.main_menu!!.findItem(R.id.action_add_customer))
        // CustomerAdd is built from the intent main started, then its loading request meets the
        // offline network.
        val add = Robolectric.buildActivity(CustomerAdd::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        letTheRequestsEnd()
        assertFalse(add.isFinishing)
        add.onBackPressed()
        assertTrue(add.isFinishing)
        // Leaving by back reports action "0", unlike the "1" of an expired session.
        assertEquals("0", shadowOf(add).resultIntent.getStringExtra("action"))
    }

    @Test
    fun leavingAddCustomerBeforeItHasLoadedEndsQuietly() {
        val (main, _) = openCustomers(server)
        main.onOptionsItemSelected(MainActivity.main_menu!!.findItem(R.id.action_add_customer))
        // Back is pressed right after setup, then the activity is driven to destroy while its
        // loading request may still run; the test passes if late replies raise nothing.
        val add = Robolectric.buildActivity(CustomerAdd::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup()
        add.get().onBackPressed()
        assertTrue(add.get().isFinishing)
        add.pause().stop().destroy()
        letTheRequestsEnd()
    }

    @Test
    fun theFirstTapOnThePictureAsksForTheStoragePermissions() {
        val (main, _) = openCustomers(server)
        val (add, info) = openAddForm(main, "Acme Supplies")
        // openMain grants only permissions 3 and 4, so the first tap asks for 0 and 1.
        info.requireView().findViewById<View>(R.id.customer_add_image).performClick()
        assertEquals(listOf(PublicFun.permission[0], PublicFun.permission[1]),
            shadowOf(add).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun leavingTheFormWhileTheCustomerIsCreatedStillEndsWithItAdded() {
        val (main, _) = openCustomers(server)
        val (add, info) = openAddForm(main, "Acme Supplies")
        fillAddForm(info, "Nora", "Aziz", "Female", "Buyer", "nora@acme-supplies.example", "013-220 1100", "Prospect")
        info.requireView().findViewById<Button>(R.id.customer_add_create).performClick()
        // Back is pressed while the create request is in flight; the activity still finishes with
        // RESULT_OK once the server answers.
        add.onBackPressed()
        waitUntil { add.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        assertTrue(customersOf(server).any { it.getString("customer_name") == "Nora Aziz" })
    }

    @Test
    fun leavingTheFormWhileOfflineShowsTheFailure() {
        val (main, _) = openCustomers(server)
        val (add, info) = openAddForm(main, "Acme Supplies")
        fillAddForm(info, "Nora", "Aziz", "Female", "Buyer", "nora@acme-supplies.example", "013-220 1100", "Prospect")
        // Offline only after filling, so the failure comes from the create request.
        offline()
        info.requireView().findViewById<Button>(R.id.customer_add_create).performClick()
        // Back during the failing request does not close the form; the failure toast follows and
        // the loading dialog is dismissed.
        add.onBackPressed()
        waitUntil { toast() == "Something Goes Wrong, Please Try Again!" }
        assertFalse(info.loadingDialog!!.isShowing)
        assertFalse(add.isFinishing)
    }
}

// ---------------------------------------------------------------- shared steps of the customer tests

/** The device id and token of the signed-in app, for talking to the server directly. */
internal fun session() = arrayOf("device_id" to PublicFun.device_id, "token" to PublicFun.token)

/** Lets the app and the server talk until the server has had nothing to do for a while. */
internal fun TestServer.quiet() {
    // last holds the log length at the previous check; still counts checks in a row where it did
    // not change.
    var last = -1
    var still = 0
    // 20 is passed to waitUntil; the predicate is checked repeatedly until it returns true.
    waitUntil(20) {
        // Any growth of the log resets the count, e.g. lengths 100, 140, 140 give still 0, 0, 1,
        // so 15 unchanged checks after the last request are needed.
        if (log.length == last) still++ else { still = 0; last = log.length }
        still >= 15
    }
}

/** Signs in as the app does after an earlier sign-in (Login → MainActivity) and opens the drawer's Customers page. */
internal fun openCustomers(server: TestServer): Pair<MainActivity, CustomerActivity> =
    openMain(server).get().let { it to showCustomers(server, it) }

/**
 * Selects Customers in the drawer, waits for its loading to settle, then takes the page
 * MainActivity holds.
 */
internal fun showCustomers(server: TestServer, main: MainActivity): CustomerActivity {
    main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.menu_customers))
    server.quiet()
    return main.customer_activity as CustomerActivity
}

/**
 * Builds Login and then MainActivity from the intent Login started, returning the controller so
 * callers can drive its lifecycle.
 */
internal fun openMain(server: TestServer): ActivityController<MainActivity> {
    // A fresh app process: the customer filters start empty, whatever an earlier test left.
    CustomerActivity.filter_customer_name = ""
    CustomerActivity.filter_customer_status_id = "0"
    // The sales person has allowed the location before.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PublicFun.permission[3], PublicFun.permission[4])
    // server.signInApp() runs before Login is built, standing for the earlier sign-in, so Login
    // hands straight on to MainActivity.
    server.signInApp()
    val login = Robolectric.buildActivity(Login::class.java).setup().get()
    val controller = Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup()
    // main_menu is a static set once the options menu exists; the filter and add items are looked
    // up from it.
    waitUntil { MainActivity.main_menu != null }
    server.quiet()
    return controller
}

/**
 * Collects visible TextView texts depth-first (EditText included); a ViewGroup's own visibility is
 * not checked, only each leaf's.
 */
internal fun texts(view: View): List<String> =
    if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else if (view is TextView && view.visibility == View.VISIBLE) listOf(view.text.toString()) else listOf()

/** The row showing [text], scrolled into the screen. */
internal fun RecyclerView.rowWith(text: String): View {
    // Matches on the texts of freshly bound copies, then finds the real on-screen row at that
    // adapter position.
    val position = rows().indexOfFirst { texts(it).contains(text) }
    scrollToPosition(position)
    // After scrolling, the holder exists only once the RecyclerView has laid out again.
    waitUntil { findViewHolderForAdapterPosition(position) != null }
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/** The rows of a list as the adapter draws them, also those below the bottom of the small test screen. */
internal fun RecyclerView.rows(): List<View> = (0 until adapter!!.itemCount).map {
    // Each item gets a new holder bound outside the RecyclerView, so off-screen rows are covered;
    // these copies are not on screen, so taps go through rowWith.
    adapter!!.createViewHolder(this, adapter!!.getItemViewType(it)).apply { adapter!!.bindViewHolder(this, it) }.itemView
}

/**
 * mapNotNull skips rows without a name view, such as the empty row.
 */
internal fun shownNames(page: CustomerActivity): List<String> =
    page.customer_rv!!.rows().mapNotNull { it.findViewById<TextView>(R.id.customer_rv_row_customer_name)?.text?.toString() }

internal fun Spinner.select(name: String) {
    // Finds the item whose drawn text contains name; first throws if none does.
    val position = (0 until adapter.count).first { texts(adapter.getView(it, null, this)).contains(name) }
    setSelection(position)
    // Idling the main looper runs the selection listener posted by setSelection.
    shadowOf(Looper.getMainLooper()).idle()
}

/** Answers the date picker (and the time picker after it) that a tap on [field] opens. */
internal fun pick(field: View, year: Int, month: Int, day: Int, hour: Int? = null, minute: Int = 0) {
    // Month is zero-based as in DatePickerDialog.updateDate; hour null means only the date picker
    // is answered.
    field.performClick()
    val date = ShadowDialog.getLatestDialog() as DatePickerDialog
    date.updateDate(year, month, day)
    date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    shadowOf(Looper.getMainLooper()).idle()
    // The time picker is looked for only after the date dialog's positive button has been handled
    // on the looper.
    if (hour != null) {
        val time = ShadowDialog.getLatestDialog() as TimePickerDialog
        time.updateTime(hour, minute)
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}

internal fun fillAppointmentSheet(sheet: Dialog, subject: String, type: String, location: String, remark: String) {
    sheet.findViewById<EditText>(R.id.add_appointment_subject)!!.setText(subject)
    // 15 March 2027 at 10:30, the value the booking test reads back from the server.
    pick(sheet.findViewById<EditText>(R.id.add_appointment_start_date)!!, 2027, 2, 15, 10, 30)
    sheet.findViewById<Spinner>(R.id.add_appointment_type)!!.select(type)
    sheet.findViewById<EditText>(R.id.add_appointment_location)!!.setText(location)
    sheet.findViewById<EditText>(R.id.add_appointment_remark)!!.setText(remark)
}

internal fun appointmentsOf(server: TestServer, customerId: Int): List<JSONObject> {
    // Reads the customer's appointments straight from the server, bypassing the app.
    val rows = server.post("sales_person/customer/$customerId/appointments", *session()).getJSONObject("data").getJSONArray("appointments")
    return (0 until rows.length()).map { rows.getJSONObject(it) }
}

internal fun customersOf(server: TestServer): List<JSONObject> {
    // Page 1 with status "0" and an empty search key, the same values openMain resets the app's
    // filters to.
    val rows = server.post("sales_person/customers/1", *session(), "status_id" to "0", "search_key" to "")
        .getJSONObject("data").getJSONArray("customers")
    return (0 until rows.length()).map { rows.getJSONObject(it) }
}

/** Opens Add Customer from the Customers page's toolbar and takes its first step, the company. */
private fun openAddForm(main: MainActivity, company: String): Pair<CustomerAdd, FragmentCustomerAddInfo> {
    main.onOptionsItemSelected(MainActivity.main_menu!!.findItem(R.id.action_add_customer))
    // peek rather than next leaves the intent queued, so a test can later take it with
    // nextStartedActivityForResult.
    val started = shadowOf(main).peekNextStartedActivityForResult()
    assertEquals(PublicFun.CUSTOMER_ADD_INTENT, started.requestCode)
    val add = Robolectric.buildActivity(CustomerAdd::class.java, started.intent).setup().get()
    val grid = { add.findViewById<RecyclerView>(R.id.fragment_choose_customers_rv) }
    // The company grid must have exactly four children before a company can be picked.
    waitUntil { grid() != null && grid()!!.childCount == 4 }
    grid()!!.rowWith(company).performClick()
    // The second step is a FragmentCustomerAddInfo member of CustomerAdd; its view appears once
    // the company tap has moved the form on.
    waitUntil { CustomerAdd.FragmentCustomerAddInfo.view != null }
    assertEquals(company, CustomerAdd.FragmentCustomerAddInfo.requireView().findViewById<TextView>(R.id.customer_add_company_name).text.toString())
    return add to CustomerAdd.FragmentCustomerAddInfo
}

private fun fillAddForm(info: FragmentCustomerAddInfo, first: String, last: String, gender: String, position: String,
                        email: String, hp: String, status: String) {
    val v = info.requireView()
    v.findViewById<EditText>(R.id.customer_add_first_name).setText(first)
    v.findViewById<EditText>(R.id.customer_add_last_name).setText(last)
    v.findViewById<Spinner>(R.id.customer_add_gender).select(gender)
    v.findViewById<EditText>(R.id.customer_add_position).setText(position)
    v.findViewById<EditText>(R.id.customer_add_email).setText(email)
    v.findViewById<EditText>(R.id.customer_add_hp).setText(hp)
    // 9 May 1992, month again zero-based; no time picker follows.
    pick(v.findViewById(R.id.customer_add_dob), 1992, 4, 9)
    v.findViewById<Spinner>(R.id.customer_add_status).select(status)
}

/** Answers the photo picker that the screen just opened with a picture on the device. */
internal fun pickPicture(activity: Activity) {
    val started = shadowOf(activity).nextStartedActivityForResult
    assertEquals(BrowsePicForOne::class.java.name, started.intent.component!!.className)
    val file = File(activity.cacheDir, "picked.jpg")
    // Writes a real 8 by 8 JPEG into the cache so the app can read and upload a file.
    file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    // Returns the file path under the "getCategory_Pic" extra as the picker's result.
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("getCategory_Pic", file.path))
    shadowOf(Looper.getMainLooper()).idle()
}
