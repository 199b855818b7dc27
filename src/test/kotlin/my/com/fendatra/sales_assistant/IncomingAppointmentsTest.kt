/*
 * Robolectric tests for the incoming-appointments home page, covering its list, filters, detail
 * dialog, customers grid, booking sheet and customer search, all against a local TestServer. The
 * top-level helpers are also used by other test files. openHome signs in, starts Login and follows
 * it into MainActivity, then waits until the page matches what the server itself reports. Most
 * tests then read the server's answer to check the screen, or look for a change made on screen in
 * what the server now holds. Since several fields are static (dialog_add_appointment_bs,
 * main_menu, PublicFun values), each helper reads them only after the tap that fills them.
 */
package my.com.fendatra.sales_assistant

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import my.com.fendatra.sales_assistant.Customer.CustomerActivity
import my.com.fendatra.sales_assistant.Customer.CustomerView.CustomerView
import my.com.fendatra.sales_assistant.General.Login
import my.com.fendatra.sales_assistant.General.MainActivity
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.IncomingAppointment.IncomingAppointmentActivity
import my.com.fendatra.sales_assistant.IncomingAppointment.IncomingAppointmentDetailsAppointment
import my.com.fendatra.sales_assistant.IncomingAppointment.IncomingAppointmentDetailsCustomer
import my.com.fendatra.sales_assistant.IncomingAppointment.IncomingAppointmentDialogFragment
import my.com.fendatra.sales_assistant.IncomingAppointment.IncomingAppointmentFragmentAppointments
import my.com.fendatra.sales_assistant.IncomingAppointment.IncomingAppointmentFragmentCustomers
import my.com.fendatra.sales_assistant.IncomingAppointment.SearchCustomer.SearchCustomer
import my.com.fendatra.sales_assistant.Object.CustomerObject
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Starts the app signed in, as Login does with a saved session, and waits for the home page. */
internal fun openHome(server: TestServer, email: String = "aina@example.com", password: String = "aina1234"): MainActivity {
    // The page reads this filter before its first load; the same filter_type is sent in the
    // request below, so the expected total matches the list the page asks for.
    PublicFun.incoming_appointment_filter_type = "4"
    server.signInApp(email, password)
    val login = Robolectric.buildActivity(Login::class.java).setup().get()
    // MainActivity is built from the intent Login started, so it gets whatever extras Login passes
    // after finding the saved session.
    val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
    // The expected totals are asked of the server directly, with the same token, so the wait below
    // compares the screen with the server's own numbers rather than fixed ones.
    val expected = server.ask("sales_person/incoming-appointments", "filter_type" to "4").getJSONObject("data")
    val pending = server.ask("sales_person/pending-appointments").getJSONObject("data").getJSONArray("pending_appointments")
    // Ready means the appointments child fragment has a view, the count equals the server's total,
    // the pending list has as many entries as the server returns, appointment types are loaded and
    // the progress bar is hidden. Any one of these can still be loading after the others.
    waitUntil {
        val home = home(main)
        home.childFragmentManager.findFragmentById(R.id.incoming_appointment_fl)?.view != null &&
            home.incoming_appointment_quantity!!.text.toString() == expected.getInt("total_appointments").toString() &&
            home.pending_appointment_arraylist.size == pending.length() && home.appointment_types_arraylist.isNotEmpty() &&
            home.incoming_appointment_pb!!.visibility == View.GONE
    }
    return main
}

/**
 * Tag "1" is looked up in the activity's manager; the grid lookups below use the same tag in the
 * home fragment's own child manager, which is a different fragment.
 */
internal fun home(main: MainActivity) = main.supportFragmentManager.findFragmentByTag("1") as IncomingAppointmentActivity

/** Posts to the server as the signed-in sales person. */
internal fun TestServer.ask(path: String, vararg fields: Pair<String, String>): JSONObject =
    post(path, "device_id" to PublicFun.device_id, "token" to PublicFun.token, *fields)

internal fun TextView.str() = text.toString()

/** The view [id] in the row at [position] of [rv], laid out as the screen shows it. */
internal fun <T : View> row(rv: RecyclerView, position: Int, id: Int): T {
    // A RecyclerView only binds holders for rows in view, so the row is scrolled in first and the
    // holder is awaited, because it may still be null straight after the scroll.
    rv.scrollToPosition(position)
    waitUntil { rv.findViewHolderForAdapterPosition(position) != null }
    return rv.findViewHolderForAdapterPosition(position)!!.itemView.findViewById(id)
}

/**
 * Returns the text of the latest toast only, so a test waiting on one message can miss it if
 * another toast follows first.
 */
internal fun toast() = ShadowToast.getTextOfLatestToast()

/** Fills the booking sheet (the date as its pickers write it) and confirms. */
internal fun bookOnSheet(subject: String, start: String = "2030-1-15 10:00:00") {
    // The sheet is static and holds the one opened by the most recent make-appointment tap, so
    // this must run after that tap.
    val sheet = IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!
    waitUntil { sheet.isShowing }
    sheet.findViewById<EditText>(R.id.add_appointment_subject)!!.setText(subject)
    sheet.findViewById<EditText>(R.id.add_appointment_location)!!.setText("Petaling Jaya")
    sheet.findViewById<EditText>(R.id.add_appointment_remark)!!.setText("Bring samples")
    sheet.findViewById<EditText>(R.id.add_appointment_start_date)!!.setText(start)
    sheet.findViewById<Button>(R.id.add_appointment_confirm)!!.performClick()
}

/** Opens CustomerView as started, and waits until it shows the customer and its loads are done. */
internal fun openCustomerView(intent: Intent, name: String): CustomerView {
    val view = Robolectric.buildActivity(CustomerView::class.java, intent).setup().get()
    waitUntil { view.findViewById<TextView>(R.id.action_bar_title).str().endsWith(name) }
    // The title alone does not show that the view's other loads have ended; 25 extra passes of
    // waitUntil give them time before the view is returned.
    repeat(25) { waitUntil { true } }
    return view
}

internal fun appointmentsOf(server: TestServer, customerId: String): JSONArray =
    server.ask("sales_person/customer/$customerId/appointments").getJSONObject("data").getJSONArray("appointments")

@RunWith(RobolectricTestRunner::class)
class IncomingAppointmentsTest {

    @get:Rule
    val server = TestServer()

    // The list is looked up anew on each call because the home fragment's view can be rebuilt
    // after a refresh or filter.
    private fun list(main: MainActivity) = home(main).requireView().findViewById<RecyclerView>(R.id.incoming_appointment_rv)

    /** Taps the incoming appointment at [position] and returns its detail dialog once its tabs are up. */
    private fun openAppointment(main: MainActivity, position: Int): IncomingAppointmentDialogFragment {
        // The tap adds the detail dialog to the child fragment shown in incoming_appointment_fl,
        // not to the home fragment.
        row<View>(list(main), position, R.id.incoming_appointment_rows).performClick()
        val child = home(main).childFragmentManager.findFragmentById(R.id.incoming_appointment_fl)!!
        var dialog: IncomingAppointmentDialogFragment? = null
        // The dialog is reassigned on each pass, because it may not exist yet when waitUntil first
        // checks. It is ready once its two tab fragments both have views, which tab() needs.
        waitUntil {
            dialog = child.childFragmentManager.findFragmentByTag("dialog_fragment") as IncomingAppointmentDialogFragment?
            dialog?.childFragmentManager?.fragments?.count { it.view != null } == 2
        }
        return dialog!!
    }

    // first throws if no tab of type T exists, and requireView throws if that tab has no view yet;
    // openAppointment waits for both views to prevent this.
    private inline fun <reified T : Fragment> tab(dialog: IncomingAppointmentDialogFragment) =
        dialog.childFragmentManager.fragments.first { it is T }.requireView()

    /** Shows the customers grid, as the toolbar's add-appointment button does. */
    private fun openCustomersGrid(main: MainActivity): RecyclerView {
        // The menu item is passed straight to the handler, the same way a toolbar tap delivers it.
        main.onOptionsItemSelected(MainActivity.main_menu!!.findItem(R.id.action_add_appointment))
        var rv: RecyclerView? = null
        waitUntil {
            // The grid fragment replaces the appointments list in the home fragment's child
            // manager; the RecyclerView is polled until that fragment has a view.
            rv = home(main).childFragmentManager.findFragmentByTag("1")?.view?.findViewById(R.id.incoming_appointment_customers_rv)
            rv != null
        }
        return rv!!
    }

    @Test
    fun homeShowsTheIncomingAppointmentsAndTheCountsOfPendingAndArchived() {
        val main = openHome(server)
        assertTrue(home(main).childFragmentManager.findFragmentById(R.id.incoming_appointment_fl) is IncomingAppointmentFragmentAppointments)
        assertEquals("3", home(main).incoming_appointment_quantity!!.str())
        assertEquals("2", IncomingAppointmentActivity.incoming_appointment_pending_quantity!!.str())
        assertEquals("2", IncomingAppointmentActivity.incoming_appointment_archive_quantity!!.str())
        assertEquals(3, list(main).adapter!!.itemCount)
        assertEquals("Demo of the new ordering portal", row<TextView>(list(main), 0, R.id.incoming_appointment_rows_title).str())
        assertEquals("Farid Hassan", row<TextView>(list(main), 0, R.id.incoming_appointment_rows_name).str())
    }

    @Test
    fun pullToRefreshShowsAnAppointmentBookedSinceTheLastLoad() {
        val main = openHome(server)
        // The appointment is made on the server behind the app's back, ten minutes ahead, so only
        // a reload can show it. The assertion expects it to come first in the list.
        server.ask("sales_person/new-appointment", "customer_id" to "4", "appointment_type_id" to "1",
            "subject" to "Lunch with Siti", "location" to "SS2", "remark" to "",
            "start_date_time" to (System.currentTimeMillis() / 1000 + 600).toString())
        home(main).onRefresh()
        // The count and the list are awaited separately, because the count can change before the
        // adapter gets the new rows.
        waitUntil { home(main).incoming_appointment_quantity!!.str() == "4" }
        waitUntil { list(main).adapter!!.itemCount == 4 }
        assertEquals("Lunch with Siti", row<TextView>(list(main), 0, R.id.incoming_appointment_rows_title).str())
    }

    @Test
    fun toolbarFilterAsksTheServerForThatPeriodAndTitlesThePage() {
        val main = openHome(server)
        // Picking the menu item sends a new request; the server is then asked with filter_type 2
        // for the total that request should produce.
        main.onOptionsItemSelected(MainActivity.main_menu!!.findItem(R.id.action_filter_this_week))
        val week = server.ask("sales_person/incoming-appointments", "filter_type" to "2").getJSONObject("data")
        waitUntil { home(main).incoming_appointment_quantity!!.str() == week.getInt("total_appointments").toString() }
        assertEquals("Incoming Appointment \n This Week", main.findViewById<TextView>(R.id.toolbar_title).str())
        // With the week total below the full 3, the wait above can only pass once the filtered
        // list has arrived.
        assertTrue(week.getInt("total_appointments") < 3)
        main.onOptionsItemSelected(MainActivity.main_menu!!.findItem(R.id.action_filter_show_all))
        waitUntil { home(main).incoming_appointment_quantity!!.str() == "3" }
        assertEquals("Incoming Appointment \n Show All", main.findViewById<TextView>(R.id.toolbar_title).str())
    }

    @Test
    fun changingSubjectLocationAndRemarkOfAnAppointmentIsKeptByTheServer() {
        val main = openHome(server)
        val view = tab<IncomingAppointmentDetailsAppointment>(openAppointment(main, 0))
        assertEquals("Demo of the new ordering portal", view.findViewById<EditText>(R.id.appointment_detail_subject).str())
        view.findViewById<EditText>(R.id.appointment_detail_subject).setText("Portal demo, part two")
        view.findViewById<EditText>(R.id.appointment_detail_location).setText("Acme, meeting room 3")
        view.findViewById<EditText>(R.id.appointment_detail_remark).setText("Bring the laptop")
        view.findViewById<Button>(R.id.appointment_detail_update).performClick()
        waitUntil { toast() == "Appointment Updated" }
        // Looks through customer 1's appointments for id "1"; first throws if the server no longer
        // has it.
        val held = appointmentsOf(server, "1").let { a -> (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("id") == "1" } }
        assertEquals("Portal demo, part two", held.getString("subject"))
        assertEquals("Acme, meeting room 3", held.getString("location"))
        assertEquals("Bring the laptop", held.getString("remark"))
        // The list row is polled because its update follows the server's reply, after the toast.
        waitUntil { row<TextView>(list(main), 0, R.id.incoming_appointment_rows_title).str() == "Portal demo, part two" }
    }

    @Test
    fun anAppointmentWithABlankFieldIsNotSent() {
        val main = openHome(server)
        val view = tab<IncomingAppointmentDetailsAppointment>(openAppointment(main, 0))
        // A value of only spaces counts as empty, so the field gets the error and no request is
        // sent.
        view.findViewById<EditText>(R.id.appointment_detail_location).setText("  ")
        view.findViewById<Button>(R.id.appointment_detail_update).performClick()
        assertEquals("Please Fill Up", view.findViewById<EditText>(R.id.appointment_detail_location).error)
        assertEquals("Something wrong, please try again~", toast())
        // waitUntil with a condition already true gives any request the tap may have started a
        // turn, so the log check below is not passing just because it came too early.
        waitUntil { true }
        assertFalse(server.log.contains("/update"))
    }

    @Test
    fun anUpdateAfterTheSessionEndedShowsTheServersMessageAndSignsOut() {
        val main = openHome(server)
        val view = tab<IncomingAppointmentDetailsAppointment>(openAppointment(main, 0))
        // Logging out on the server ends this token, while the app still holds it and can be
        // tapped.
        server.ask("sales_person/logout")
        view.findViewById<Button>(R.id.appointment_detail_update).performClick()
        waitUntil { toast() == "Your session has ended, please sign in again" }
        var started: Intent? = null
        // The next started activity is polled because the move to Login follows the failed reply.
        waitUntil { started = shadowOf(main).nextStartedActivity; started != null }
        assertEquals(Login::class.java.name, started!!.component!!.className)
    }

    @Test
    fun deletingAnAppointmentAfterYesRemovesItFromThePageAndTheServer() {
        val main = openHome(server)
        val dialog = openAppointment(main, 0)
        // The delete link only opens a confirmation; nothing is sent until the positive button is
        // pressed.
        tab<IncomingAppointmentDetailsAppointment>(dialog).findViewById<TextView>(R.id.appointment_detail_delete).performClick()
        ShadowAlertDialog.getLatestAlertDialog().let { (it as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        waitUntil { toast() == "Appointment Deleted" }
        // Three becomes two in both the count and the adapter. The dialog must have closed, and
        // the next appointment moves to row 0.
        waitUntil { home(main).incoming_appointment_quantity!!.str() == "2" && list(main).adapter!!.itemCount == 2 }
        assertFalse(dialog.isAdded)
        assertEquals("Follow up on the quotation", row<TextView>(list(main), 0, R.id.incoming_appointment_rows_title).str())
        val left = appointmentsOf(server, "1")
        assertTrue((0 until left.length()).none { left.getJSONObject(it).getString("id") == "1" })
    }

    @Test
    fun theCustomersNoteIsEditedFromTheAppointmentsCustomerTab() {
        val main = openHome(server)
        val dialog = openAppointment(main, 0)
        // The customer tab shows the appointment's customer, whose seeded note is checked before
        // the edit.
        val view = tab<IncomingAppointmentDetailsCustomer>(dialog)
        assertEquals("Prefers morning meetings", view.findViewById<TextView>(R.id.appointment_detail_note).str())
        view.findViewById<TextView>(R.id.appointment_detail_note).text = "Prefers afternoon meetings"
        view.findViewById<Button>(R.id.appointment_detail_update_note).performClick()
        waitUntil { toast() == "Notes Updated" }
        // The note is checked in three places: the dialog's copy, the toast and the server's
        // customer details.
        assertEquals("Prefers afternoon meetings", dialog.obj.customer_note)
        assertEquals("Prefers afternoon meetings",
            server.ask("sales_person/customer/1/details").getJSONObject("data").getString("note"))
    }

    @Test
    fun aCustomerIsBookedFromTheGridsSheet() {
        val main = openHome(server)
        val grid = openCustomersGrid(main)
        // Row 0 holds the first customer; row 3 is the one the server knows as customer 4, whose
        // appointments are read below.
        assertEquals("Farid Hassan", row<TextView>(grid, 0, R.id.incoming_appointment_customers_row_name).str())
        row<View>(grid, 3, R.id.incoming_appointment_customers_row_make_appointment).performClick()
        val sheet = IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!
        assertEquals("Siti Aminah", sheet.findViewById<TextView>(R.id.add_appointment_cus_name)!!.str())
        bookOnSheet("Coffee again")
        waitUntil { toast() == "Success" }
        // The sheet must close and the count go from 3 to 4, so the home page has reloaded after
        // the booking.
        waitUntil { !sheet.isShowing && home(main).incoming_appointment_quantity!!.str() == "4" }
        val booked = appointmentsOf(server, "4").getJSONObject(0)
        assertEquals("Coffee again", booked.getString("subject"))
        assertEquals("Bring samples", booked.getString("remark"))
        // No type is picked on the sheet, so the stored type is the one the sheet starts with.
        assertEquals("Introduction Meeting", booked.getString("appointment_type_name"))
    }

    @Test
    fun theBookingSheetMarksEachMissingFieldAndSendsNothing() {
        val main = openHome(server)
        row<View>(openCustomersGrid(main), 0, R.id.incoming_appointment_customers_row_make_appointment).performClick()
        val sheet = IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!
        // Confirming the empty sheet marks the three required fields checked in the loop below;
        // remark is not one of them.
        sheet.findViewById<Button>(R.id.add_appointment_confirm)!!.performClick()
        for (id in listOf(R.id.add_appointment_subject, R.id.add_appointment_location, R.id.add_appointment_start_date)) {
            assertEquals("Please Fill Up", sheet.findViewById<EditText>(id)!!.error)
        }
        assertEquals("Something Goes Wrong", toast())
        waitUntil { true }
        // Checks the log for a new-appointment entry after the same one-pass wait used in the
        // blank-field test.
        assertFalse(server.log.contains("new-appointment "))
    }

    @Test
    fun aCustomersProfileOpensCustomerViewFromTheGrid() {
        val main = openHome(server)
        row<View>(openCustomersGrid(main), 2, R.id.incoming_appointment_customers_profile).performClick()
        // The profile tap starts CustomerView for a result with the incoming-appointment request
        // code, and passes the customer as a serialized CustomerObject under "result".
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(PublicFun.CUSTOMER_MAKE_APPOINTMENT_FROM_INCOMING_INTENT, started.requestCode)
        assertEquals(CustomerView::class.java.name, started.intent.component!!.className)
        assertEquals("Ravi", (started.intent.getSerializableExtra("result") as CustomerObject).first_name)
        // Opening the started intent checks that CustomerView can show this customer from that
        // extra alone.
        openCustomerView(started.intent, "Ravi Kumar")
    }

    @Test
    fun withNoCustomersTheButtonGoesToTheCustomersPage() {
        // The first sign-in gives the token the delete needs; openHome then signs in again and
        // loads the page with no customers.
        server.signInApp("priya@example.com", "priya1234")
        server.ask("sales_person/customer/7/delete")
        val main = openHome(server, "priya@example.com", "priya1234")
        // With no customers the grid shows a single empty row at position 0, with a button to
        // manage customers.
        val grid = home(main).childFragmentManager.findFragmentByTag("1")!!.requireView()
            .findViewById<RecyclerView>(R.id.incoming_appointment_customers_rv)
        row<View>(grid, 0, R.id.incoming_appointment_customers_empty_manage).performClick()
        // The button switches MainActivity to the customers fragment in its own frame, and the
        // toolbar title changes with it.
        waitUntil { main.supportFragmentManager.findFragmentById(R.id.frame_layout_fragment) is CustomerActivity }
        assertEquals("Customers", main.findViewById<TextView>(R.id.toolbar_title).str())
    }

    /** Opens SearchCustomer from the grid, as the search bar does, and searches for [key]. */
    private fun search(main: MainActivity, key: String, found: Int = 1): SearchCustomer {
        // The search bar is part of the customers grid, so the grid has to be shown before it can
        // be tapped.
        val grid = openCustomersGrid(main)
        home(main).childFragmentManager.findFragmentByTag("1")!!.requireView()
            .findViewById<View>(R.id.incoming_appointment_customers_search).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(PublicFun.SEARCH_CUSTOMER_MAKE_APPOINTMENT_REFRESH, started.requestCode)
        // SearchCustomer is built from the intent main started, so it gets the same extras the app
        // would pass.
        val search = Robolectric.buildActivity(SearchCustomer::class.java, started.intent).setup().get()
        val rv = search.findViewById<RecyclerView>(R.id.search_customer_rv)
        // Before searching, the screen must have loaded appointment types and all four customers;
        // a search typed earlier could be overwritten by that first load.
        waitUntil { search.appointment_types_arraylist.isNotEmpty() && rv.adapter?.itemCount == 4 }
        search.findViewById<EditText>(R.id.search_customer_row_name).setText(key)
        // The search runs from the keyboard's search action on the name field, not from text
        // changes, so setText alone does not start it.
        search.findViewById<EditText>(R.id.search_customer_row_name).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitUntil { rv.adapter?.itemCount == found }
        return search
    }

    @Test
    fun aCustomerFoundByNameIsBookedFromTheResult() {
        val main = openHome(server)
        // "ravi" matches one customer, the server's customer 3, whose appointments are checked
        // after booking.
        val search = search(main, "ravi")
        val rv = search.findViewById<RecyclerView>(R.id.search_customer_rv)
        assertEquals("Ravi Kumar", row<TextView>(rv, 0, R.id.search_customer_name).str())
        row<View>(rv, 0, R.id.search_customer_row_appointment).performClick()
        bookOnSheet("Second visit")
        waitUntil { toast() == "Success" }
        assertEquals("Second visit", appointmentsOf(server, "3").getJSONObject(0).getString("subject"))
        // SearchCustomer records the booking in its result intent, and the home page relies on
        // that result to reload.
        assertEquals("yes", shadowOf(search).resultIntent.getStringExtra("added"))
        // The result is passed to main by hand, as the system would when SearchCustomer closes,
        // and main then reloads to four appointments.
        shadowOf(main).receiveResult(Intent(main, SearchCustomer::class.java), shadowOf(search).resultCode, shadowOf(search).resultIntent)
        waitUntil { home(main).incoming_appointment_quantity!!.str() == "4" }
    }

    @Test
    fun afterOpeningAFoundCustomerAndComingBackBookingStillBooksFromTheSearch() {
        val main = openHome(server)
        // "acme" matches two customers. Row 0 is opened in CustomerView and row 1 is booked after
        // returning.
        val search = search(main, "acme", 2)
        val rv = search.findViewById<RecyclerView>(R.id.search_customer_rv)
        row<View>(rv, 0, R.id.search_customer_row_ll).performClick()
        val started = shadowOf(search).nextStartedActivityForResult
        assertEquals(CustomerView::class.java.name, started.intent.component!!.className)
        assertEquals("Farid Hassan", (started.intent.getSerializableExtra("result") as CustomerObject).customer_name)
        openCustomerView(started.intent, "Farid Hassan").finish()
        // A cancelled result with action "0" is passed back to the search, as the app sends it on
        // returning, before the booking is tried.
        shadowOf(search).receiveResult(started.intent, android.app.Activity.RESULT_CANCELED, Intent().putExtra("action", "0"))
        row<View>(rv, 1, R.id.search_customer_row_appointment).performClick()
        // The sheet shows the row 1 customer, so after the return the booking goes to the right
        // customer and not to the one opened.
        assertEquals("Mei Ling Wong",
            IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!.findViewById<TextView>(R.id.add_appointment_cus_name)!!.str())
        bookOnSheet("Tea with Mei Ling")
        waitUntil { toast() == "Success" }
        assertEquals("Tea with Mei Ling", appointmentsOf(server, "2").getJSONObject(0).getString("subject"))
        assertEquals("yes", shadowOf(search).resultIntent.getStringExtra("added"))
    }

    @Test
    fun offlineAnAppointmentsUpdateDeleteAndNoteKeepTheDialogAndARefreshEmptiesTheList() {
        val main = openHome(server)
        val dialog = openAppointment(main, 0)
        val view = tab<IncomingAppointmentDetailsAppointment>(dialog)
        view.findViewById<EditText>(R.id.appointment_detail_subject).setText("Portal demo, part two")
        offline()
        view.findViewById<Button>(R.id.appointment_detail_update).performClick()
        letTheRequestsEnd()
        view.findViewById<TextView>(R.id.appointment_detail_delete).performClick()
        ShadowAlertDialog.getLatestAlertDialog().let { (it as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick() }
        letTheRequestsEnd()
        // The delete failed, so the dialog stays added, unlike in the online delete test.
        assertTrue(dialog.isAdded)
        val note = tab<IncomingAppointmentDetailsCustomer>(dialog)
        note.findViewById<TextView>(R.id.appointment_detail_note).text = "Prefers afternoon meetings"
        note.findViewById<Button>(R.id.appointment_detail_update_note).performClick()
        letTheRequestsEnd()
        // The dialog's copy still holds the seeded note, so a failed save does not change local
        // data.
        assertEquals("Prefers morning meetings", dialog.obj.customer_note)
        dialog.dismiss()

        // With the dialog closed, a refresh while offline leaves the list with no rows.
        home(main).onRefresh()
        letTheRequestsEnd()
        assertEquals(0, list(main).childCount)
    }

    @Test
    fun offlineABookingFromTheGridKeepsTheSheet() {
        val main = openHome(server)
        // Row 3 is the same customer booked online in the grid test; here offline() comes after
        // the sheet opens, so only the booking request fails.
        row<View>(openCustomersGrid(main), 3, R.id.incoming_appointment_customers_row_make_appointment).performClick()
        val sheet = IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!
        offline()
        bookOnSheet("Coffee again")
        letTheRequestsEnd()
        // A failed booking leaves the sheet open so its fields are not lost.
        assertTrue(sheet.isShowing)
    }

    @Test
    fun anOfflineSearchEmptiesTheResults() {
        val main = openHome(server)
        val search = search(main, "acme", 2)
        offline()
        // The earlier "acme" search had two results; the failed "ravi" search clears them instead
        // of keeping them.
        search.findViewById<EditText>(R.id.search_customer_row_name).setText("ravi")
        search.findViewById<EditText>(R.id.search_customer_row_name).onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        letTheRequestsEnd()
        assertEquals(0, search.findViewById<RecyclerView>(R.id.search_customer_rv).childCount)
        // The failure keeps the search screen open.
        assertFalse(search.isFinishing)
    }
}
