/*
 * Checks the customer view screen. It covers the basic and details panes and how back closes them,
 * adding an appointment from the view's sheet, the two-step edit (company grid, then info form),
 * deleting after confirmation, ended sessions reached from the home page and from search, and
 * offline behaviour. The helpers at the end of the file open the view from `MainActivity`'s
 * Customers page or its home customers list. Results are handed back by hand with `receiveResult`.
 * Main-looper work is run with `idle`, and requests are let finish with `server.quiet()`, which
 * also runs after every test.
 */
package my.com.fendatra.sales_assistant

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import my.com.fendatra.sales_assistant.Customer.CustomerActivity
import my.com.fendatra.sales_assistant.Customer.CustomerEdit.CustomerEdit
import my.com.fendatra.sales_assistant.Customer.CustomerView.CustomerView
import my.com.fendatra.sales_assistant.General.Login
import my.com.fendatra.sales_assistant.General.MainActivity
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.IncomingAppointment.IncomingAppointmentFragmentCustomers
import my.com.fendatra.sales_assistant.IncomingAppointment.SearchCustomer.SearchCustomer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CustomerViewTest {

    @get:Rule
    val server = TestServer()

    /**
     * Runs after every test, whether it passed or failed.
     */
    @After
    fun letTheAppFinishTalking() = server.quiet()

    @Test
    fun viewShowsTheCustomerItsPanesAndBackLeavesInOneTapFromEachPane() {
        val (_, view) = openCustomerView(server, "Farid Hassan")
        // The title is the company, then " \n ", then the customer's name, with spaces on both
        // sides of the newline.
        assertEquals("Acme Supplies \n Farid Hassan", title(view))
        assertEquals("Customer", view.text(R.id.customer_make_appointment_status))
        assertEquals("Prefers morning meetings", view.text(R.id.customer_make_appointment_notes_detail))
        assertEquals("2", view.text(R.id.customer_make_appointment_appointment_drawable))
        assertEquals("0", view.text(R.id.customer_make_appointment_attachment_drawable))
        view.findViewById<View>(R.id.customer_make_appointment_img).performClick()
        assertTrue(view.dialog_zoom_image!!.isShowing)
        view.dialog_zoom_image!!.findViewById<View>(R.id.zoom_image_back).performClick()

        openDetails(view)
        assertEquals("Purchasing Manager", view.text(R.id.basic_info_position))
        assertEquals("012-334 5566", view.text(R.id.basic_info_hp))
        assertEquals("farid@acme-supplies.example", view.text(R.id.basic_info_email))
        // The date of birth shows month and day without zero padding, so June appears as "6"
        // rather than "06".
        assertEquals("1985-6-14", view.text(R.id.basic_info_dob))
        assertEquals(view.getString(R.string.icon_mars), view.text(R.id.basic_info_gender_drawable))
        view.findViewById<View>(R.id.basic_info_back_button).performClick()
        // `idle` runs the queued main-looper work, so the pane swap is done before the basic pane
        // is checked.
        idle()
        assertNotNull(view.findViewById(R.id.customer_make_appointment_status))
        // From the basic pane, one toolbar back closes the screen.
        view.findViewById<View>(R.id.action_bar_back).performClick()
        assertTrue(view.isFinishing)
    }

    @Test
    fun theToolbarBackAndTheSystemBackEachCloseTheDetailsPaneThenTheScreen() {
        val (_, view) = openCustomerView(server, "Mei Ling Wong")
        openDetails(view)
        // On the details pane, the toolbar back returns to the basic pane instead of closing the
        // screen.
        view.findViewById<View>(R.id.action_bar_back).performClick()
        idle()
        assertNotNull(view.findViewById(R.id.customer_make_appointment_status))
        openDetails(view)
        // System back behaves like the toolbar: the first press closes the details pane, and only
        // a second press finishes the screen.
        view.onBackPressed()
        idle()
        assertNotNull(view.findViewById(R.id.customer_make_appointment_status))
        assertFalse(view.isFinishing)
        view.onBackPressed()
        assertTrue(view.isFinishing)
    }

    @Test
    fun backBeforeTheCustomerHasLoadedLeavesTheScreen() {
        val (main, _) = openCustomers(server)
        (main.customer_activity as CustomerActivity).customer_rv!!.rowWith("Farid Hassan").findViewById<View>(R.id.customer_rv_row_make_appointment).performClick()
        // `server.quiet()` is not called, so back is pressed while the customer may still be
        // loading, and the screen must still close.
        val view = Robolectric.buildActivity(CustomerView::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        view.onBackPressed()
        assertTrue(view.isFinishing)
    }

    @Test
    fun appointmentFromTheViewRaisesTheCountAndReachesTheServer() {
        val (_, view) = openCustomerView(server, "Siti Aminah")
        // The count starts at "1", so the new appointment should raise it to "2".
        assertEquals("1", view.text(R.id.customer_make_appointment_appointment_drawable))
        view.findViewById<View>(R.id.customer_make_appointment_new_appointment).performClick()
        val sheet = IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!
        assertTrue(sheet.isShowing)
        fillAppointmentSheet(sheet, "Lunch meeting", "Introduction Meeting", "Bangsar", "")
        sheet.findViewById<Button>(R.id.add_appointment_confirm)!!.performClick()
        // Lets the add request return before the toast and the count are checked.
        server.quiet()
        assertEquals("Success", ShadowToast.getTextOfLatestToast())
        assertEquals("2", view.text(R.id.customer_make_appointment_appointment_drawable))
        // The view's result reports success, with "updated" set to 2.
        assertEquals(Activity.RESULT_OK, shadowOf(view).resultCode)
        assertEquals(2, shadowOf(view).resultIntent.getIntExtra("updated", 0))
        assertTrue(appointmentsOf(server, 4).any { it.getString("subject") == "Lunch meeting" && it.getString("location") == "Bangsar" })
    }

    @Test
    fun anAppointmentMadeWhileTheDetailsPaneIsShownCountsWhenTheBasicPaneComesBack() {
        val (_, view) = openCustomerView(server, "Siti Aminah")
        // The sheet is used while the details pane is shown. The count is checked only after back
        // brings the basic pane back.
        openDetails(view)
        view.findViewById<View>(R.id.customer_make_appointment_new_appointment).performClick()
        val sheet = IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!
        fillAppointmentSheet(sheet, "Site visit", "Product Demo", "Shah Alam", "")
        sheet.findViewById<Button>(R.id.add_appointment_confirm)!!.performClick()
        server.quiet()
        assertEquals("Success", ShadowToast.getTextOfLatestToast())
        view.onBackPressed()
        idle()
        assertEquals("2", view.text(R.id.customer_make_appointment_appointment_drawable))
    }

    @Test
    fun editInTwoStepsReachesTheServerAndTheViewShowsIt() {
        val (_, view) = openCustomerView(server, "Farid Hassan")
        openDetails(view)
        val (edit, grid) = openEdit(view)
        val acme = grid.rowWith("Acme Supplies")
        // The grid marks the customer's current company with a background. The other rows have
        // none.
        assertNotNull(acme.background)
        assertNull(grid.rowWith("Penang Electronics").background)
        // A recycled row: the holder that showed the customer's company now shows another one.
        grid.adapter!!.bindViewHolder(grid.getChildViewHolder(acme), 3)
        assertNull(acme.background)

        // Picking a company moves the edit on to its info form, the second step.
        grid.rowWith("Penang Electronics").performClick()
        idle()
        val info = edit.FragmentCustomerEditInfo.requireView()
        info.findViewById<EditText>(R.id.customer_edit_last_name).setText("Hassan-Ali")
        info.findViewById<EditText>(R.id.customer_edit_position).setText("Head of Purchasing")
        info.findViewById<Spinner>(R.id.customer_edit_status).select("Prospect")
        info.findViewById<Button>(R.id.customer_edit_submit).performClick()
        waitUntil { edit.isFinishing }
        // `openEdit` only peeked at the for-result intent, so it is still queued here and this
        // read takes it.
        shadowOf(view).receiveResult(shadowOf(view).nextStartedActivityForResult.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        server.quiet()

        assertEquals("Penang Electronics \n Farid Hassan-Ali", title(view))
        view.findViewById<View>(R.id.action_bar_back).performClick()
        idle()
        assertEquals("Prospect", view.text(R.id.customer_make_appointment_status))
        openDetails(view)
        assertEquals("Head of Purchasing", view.text(R.id.basic_info_position))
        // The server now holds all four edited fields for the customer with id 1.
        val details = server.post("sales_person/customer/1/details", *session()).getJSONObject("data")
        assertEquals("Hassan-Ali", details.getString("last_name"))
        assertEquals("Head of Purchasing", details.getString("position"))
        assertEquals("Penang Electronics", details.getString("company_name"))
        assertEquals("Prospect", details.getString("status_name"))
    }

    @Test
    fun aPicturePickedInAClosedEditIsNotSentWithTheNextEdit() {
        val (_, view) = openCustomerView(server, "Mei Ling Wong")
        val before = server.post("sales_person/customer/2/details", *session()).getJSONObject("data").getString("profile")
        // The storage permissions are granted first, so the image tap opens the picker instead of
        // asking for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PublicFun.permission[0], PublicFun.permission[1])
        val (first, grid) = openEdit(view)
        grid.rowWith("Acme Supplies").performClick()
        idle()
        first.FragmentCustomerEditInfo.requireView().findViewById<View>(R.id.customer_edit_image).performClick()
        pickPicture(first)
        // The first edit is closed without submitting, after a picture has been picked.
        first.FragmentCustomerEditInfo.requireView().findViewById<View>(R.id.customer_edit_top_close).performClick()
        assertTrue(first.isFinishing)
        shadowOf(view).receiveResult(shadowOf(view).nextStartedActivityForResult.intent, shadowOf(first).resultCode, shadowOf(first).resultIntent)

        val (second, grid2) = openEdit(view)
        grid2.rowWith("Acme Supplies").performClick()
        idle()
        second.FragmentCustomerEditInfo.requireView().findViewById<Button>(R.id.customer_edit_submit).performClick()
        waitUntil { second.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(second).resultCode)
        // The stored profile is unchanged, so the picture from the closed edit was not sent by the
        // second edit.
        assertEquals(before, server.post("sales_person/customer/2/details", *session()).getJSONObject("data").getString("profile"))
    }

    @Test
    fun deleteAfterTheConfirmationRemovesTheCustomerFromTheListAndTheServer() {
        val (main, view) = openCustomerView(server, "Mei Ling Wong")
        view.findViewById<View>(R.id.action_bar_menu1).performClick()
        // Runs the delete item of the view's popup menu directly.
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.action_customer_view_delete, 0)
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Are you sure you want to delete this customer? This action cannot be undone!",
            shadowOf(confirm).message.toString())
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { view.isFinishing }
        assertEquals("Customer Deleted", ShadowToast.getTextOfLatestToast())

        // Back on the Customers page, as the device resumes it.
        shadowOf(main.get()).receiveResult(shadowOf(main.get()).nextStartedActivityForResult.intent, shadowOf(view).resultCode, shadowOf(view).resultIntent)
        // `main` is a controller, so pausing and resuming it makes the Customers page reload as it
        // would on returning.
        main.pause().resume()
        server.quiet()
        val page = main.get().customer_activity as CustomerActivity
        // The deleted customer no longer appears on the Customers page or on the server.
        assertEquals(listOf("Farid Hassan", "Ravi Kumar", "Siti Aminah"), shownNames(page))
        assertFalse(customersOf(server).any { it.getString("customer_name") == "Mei Ling Wong" })
    }

    @Test
    fun anExpiredSessionInTheViewOpenedFromTheHomePageEndsAtLogin() {
        val main = openHomeCustomers(server)
        val rv = main.findViewById<RecyclerView>(R.id.incoming_appointment_customers_rv)
        rv.getChildAt(0).findViewById<View>(R.id.incoming_appointment_customers_profile).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        // A profile tap on the home page customers list opens the view with this request code, and
        // main uses it to route the result.
        assertEquals(PublicFun.CUSTOMER_MAKE_APPOINTMENT_FROM_INCOMING_INTENT, started.requestCode)
        // Logs out before the view is built, so the view's first load meets the ended session.
        server.post("sales_person/logout", *session())
        val view = Robolectric.buildActivity(CustomerView::class.java, started.intent).setup().get()
        waitUntil { view.isFinishing }
        shadowOf(main).receiveResult(started.intent, shadowOf(view).resultCode, shadowOf(view).resultIntent)
        // Main finishes and starts `Login` once it receives the view's result.
        assertTrue(main.isFinishing)
        assertEquals(Login::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun anExpiredSessionInTheViewOpenedFromSearchEndsAtLogin() {
        val main = openHomeCustomers(server)
        main.findViewById<View>(R.id.incoming_appointment_customers_search).performClick()
        val toSearch = shadowOf(main).nextStartedActivityForResult
        val search = Robolectric.buildActivity(SearchCustomer::class.java, toSearch.intent).setup().get()
        server.quiet()
        search.findViewById<RecyclerView>(R.id.search_customer_rv).getChildAt(0).findViewById<View>(R.id.search_customer_row_ll).performClick()
        val toView = shadowOf(search).nextStartedActivityForResult
        server.post("sales_person/logout", *session())
        val view = Robolectric.buildActivity(CustomerView::class.java, toView.intent).setup().get()
        waitUntil { view.isFinishing }
        // Search receives the view's result and finishes. Its own result then brings main to
        // `Login`.
        shadowOf(search).receiveResult(toView.intent, shadowOf(view).resultCode, shadowOf(view).resultIntent)
        assertTrue(search.isFinishing)
        shadowOf(main).receiveResult(toSearch.intent, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        assertTrue(main.isFinishing)
        assertEquals(Login::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun offlineTheViewKeepsItsSheetAndItsCustomerAndEditStaysOpen() {
        val (_, view) = openCustomerView(server, "Siti Aminah")
        // Goes offline after the customer has loaded. Each action below then fails only at its
        // request.
        offline()
        view.findViewById<View>(R.id.customer_make_appointment_new_appointment).performClick()
        val sheet = IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs!!
        fillAppointmentSheet(sheet, "Lunch meeting", "Introduction Meeting", "Bangsar", "")
        sheet.findViewById<Button>(R.id.add_appointment_confirm)!!.performClick()
        letTheRequestsEnd()
        // The sheet stays open and keeps the typed subject.
        assertTrue(sheet.isShowing)
        assertEquals("Lunch meeting", sheet.findViewById<EditText>(R.id.add_appointment_subject)!!.text.toString())
        sheet.dismiss()

        view.findViewById<View>(R.id.action_bar_menu1).performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.action_customer_view_delete, 0)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        letTheRequestsEnd()
        // A failed delete leaves the view open.
        assertFalse(view.isFinishing)

        view.findViewById<View>(R.id.action_bar_menu1).performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.action_customer_view_edit, 0)
        val edit = Robolectric.buildActivity(CustomerEdit::class.java, shadowOf(view).nextStartedActivityForResult.intent).setup().get()
        letTheRequestsEnd()
        // An edit started offline closes its loading dialog but stays open.
        assertFalse(edit.loadingDialog!!.isShowing)
        assertFalse(edit.isFinishing)

        // A fresh view built from the same intent while offline stays open.
        val again = Robolectric.buildActivity(CustomerView::class.java, view.intent).setup().get()
        letTheRequestsEnd()
        assertFalse(again.isFinishing)
    }

    @Test
    fun theFirstTapOnThePictureInEditAsksForTheStoragePermissions() {
        val (_, view) = openCustomerView(server, "Mei Ling Wong")
        val (edit, grid) = openEdit(view)
        grid.rowWith("Acme Supplies").performClick()
        idle()
        edit.FragmentCustomerEditInfo.requireView().findViewById<View>(R.id.customer_edit_image).performClick()
        // Without a prior grant, the first image tap asks for both storage permissions, in this
        // order.
        assertEquals(listOf(PublicFun.permission[0], PublicFun.permission[1]),
            shadowOf(edit).lastRequestedPermission.requestedPermissions.toList())
    }
}

/**
 * Runs every task queued on the main looper now.
 */
private fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Reads the text of the `TextView` with this id. It fails if the id is missing or is not a
 * `TextView`.
 */
private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

private fun title(view: CustomerView) = view.text(R.id.action_bar_title)

/** Opens the Customers page and taps the customer's row, which opens CustomerView for a result. */
private fun openCustomerView(server: TestServer, name: String): Pair<ActivityController<MainActivity>, CustomerView> {
    // The controller is returned, not just the activity, so tests can drive main's lifecycle.
    val controller = openMain(server)
    val main = controller.get()
    showCustomers(server, main).customer_rv!!.rowWith(name).findViewById<View>(R.id.customer_rv_row_make_appointment).performClick()
    val view = Robolectric.buildActivity(CustomerView::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
    // Lets the view's loading requests return before the test uses the view.
    server.quiet()
    return controller to view
}

/** The home page's customers, which its toolbar button shows instead of the appointments. */
private fun openHomeCustomers(server: TestServer): MainActivity {
    val main = openMain(server).get()
    // Calls the options handler directly with the add-appointment item, which makes the home page
    // show its customers.
    main.onOptionsItemSelected(MainActivity.main_menu!!.findItem(R.id.action_add_appointment))
    server.quiet()
    return main
}

private fun openDetails(view: CustomerView) {
    view.findViewById<View>(R.id.customer_make_appointment_basic_info).performClick()
    idle()
    // Checks that the details pane is now inflated.
    assertNotNull(view.findViewById(R.id.basic_info_position))
}

/** Opens Edit from the view's menu and waits for its first step, the company grid. */
private fun openEdit(view: CustomerView): Pair<CustomerEdit, RecyclerView> {
    view.findViewById<View>(R.id.action_bar_menu1).performClick()
    ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.action_customer_view_edit, 0)
    // Peeks so the intent stays queued for a later `nextStartedActivityForResult`, when a result
    // has to be handed back.
    val started = shadowOf(view).peekNextStartedActivityForResult()
    assertEquals(PublicFun.CUSTOMER_EDIT_INTENT, started.requestCode)
    val edit = Robolectric.buildActivity(CustomerEdit::class.java, started.intent).setup().get()
    // The grid is looked up again on each poll because it only appears after the edit loads.
    val grid = { edit.findViewById<RecyclerView>(R.id.fragment_choose_customers_rv) }
    // Waits for exactly four companies. The recycled-row test binds position 3 and depends on
    // this.
    waitUntil { grid() != null && grid()!!.childCount == 4 }
    return edit to grid()!!
}
