/*
 * Drives the app under Robolectric from sign-in to one customer's view, then to that customer's
 * appointment list, and checks what the list shows and what claiming and deleting do. Robolectric
 * starts no activities itself, so each step reads the intent the previous activity recorded and
 * builds the next activity from it. Results go back by hand with `receiveResult`, in the order the
 * device would deliver them. The test server is queried directly with the app's own `device_id`
 * and `token`, so the server's state can be checked against the screens.
 */
package my.com.fendatra.sales_assistant

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import my.com.fendatra.sales_assistant.Customer.CustomerView.Appointments.Appointments
import my.com.fendatra.sales_assistant.Customer.CustomerView.Appointments.ClaimAppointmentDialog
import my.com.fendatra.sales_assistant.Customer.CustomerView.CustomerView
import my.com.fendatra.sales_assistant.General.Login
import my.com.fendatra.sales_assistant.General.MainActivity
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.IncomingAppointment.ArchiveAppointment.ArchiveAppointmentDetails
import my.com.fendatra.sales_assistant.IncomingAppointment.IncomingAppointmentActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** The steps of the app that lead to a customer's view: signed in, home page, Customers, the row. */
internal object CustomerViewRun {

    /** Starts the app signed in (Login hands on to MainActivity) and waits for the home page's counts. */
    fun openMain(server: TestServer): MainActivity {
        // Signing in comes first because the next line reads the activity that `Login` starts
        // during its setup, and `MainActivity` is built from that intent.
        server.signInApp()
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        // `nextStartedActivity` removes the recorded intent from the shadow's queue, so a second
        // read would return the next one or null.
        val started = shadowOf(login).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        // Waits until the pending count is no longer "0". If the seeded server had no pending
        // appointments, this wait would never see its condition met.
        waitUntil { main.findViewById<TextView>(R.id.incoming_appointment_pending_quantity).text.toString() != "0" }
        return main
    }

    /**
     * Keeps the intent that started the view, because a later result from the view must be handed
     * to `main` under that same intent.
     */
    class Opened(val main: MainActivity, val intent: Intent, val view: CustomerView)

    /** Opens the customer named [name] from the Customers page as a tap on its row does. */
    fun openCustomer(server: TestServer, name: String): Opened {
        val main = openMain(server)
        val menu = main.findViewById<NavigationView>(R.id.nav_view).menu
        /**
         * Calls the navigation handler directly with the Customers item, as a drawer tap would.
         */
        main.onNavigationItemSelected(menu.findItem(R.id.menu_customers))
        var row: View? = null
        /**
         * Rows appear only after the list loads, so each poll searches again. The lambda stores
         * the match in `row` and returns whether one was found.
         */
        waitUntil { row = rowWith(main.findViewById(R.id.customer_rv), name); row != null }
        /**
         * The row's make-appointment button opens the customer's view, not a tap on the row
         * itself.
         */
        row!!.findViewById<View>(R.id.customer_rv_row_make_appointment).performClick()
        val intent = shadowOf(main).nextStartedActivity
        val view = Robolectric.buildActivity(CustomerView::class.java, intent).setup().get()
        /**
         * Waits for three things: the notes pane is inflated, the appointments have loaded, and
         * the loading dialog is closed. `loadingDialog!!` assumes the dialog already exists once
         * setup has run.
         */
        waitUntil { view.findViewById<TextView>(R.id.customer_make_appointment_notes_detail) != null &&
            view.appointments_arraylist.isNotEmpty() && !view.loadingDialog!!.isShowing }
        return Opened(main, intent, view)
    }

    /** The shown row of [rv] that holds a text view reading [text]. */
    fun rowWith(rv: RecyclerView?, text: String): View? {
        if (rv == null) return null
        // Only children that are currently laid out are searched, so a row scrolled out of view is
        // not found. The match is exact equality with the text of any `TextView` inside the row.
        for (i in 0 until rv.childCount) if (texts(rv.getChildAt(i)).contains(text)) return rv.getChildAt(i)
        return null
    }

    /**
     * Collects, depth first and in child order, the text of every `TextView` under `view`. Buttons
     * and `EditText`s count too, since they are `TextView`s. Other leaf views add nothing.
     */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is android.view.ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Taps [id] on the customer's view and starts, as the device does, the activity it asks for. */
    fun <T : Activity> tapAndStart(view: CustomerView, id: Int, kind: Class<T>): Pair<Intent, T> {
        view.findViewById<View>(id).performClick()
        // Reads the for-result queue, so the tap must have started its activity for a result.
        // `component!!` fails on an implicit intent before the class check runs.
        val intent = shadowOf(view).nextStartedActivityForResult.intent
        assertEquals(kind.name, intent.component!!.className)
        return intent to Robolectric.buildActivity(kind, intent).setup().get()
    }

    /** Hands [child]'s result back to [parent] as the device does when the child finishes. */
    fun handBack(parent: Activity, intent: Intent, child: Activity) {
        // The child must already be finishing, so its result code and intent are final before they
        // are handed on.
        assertTrue(child.isFinishing)
        shadowOf(parent).receiveResult(intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    }

    fun customerAppointments(server: TestServer, id: String): List<JSONObject> {
        // Asks the server for the customer's appointments with the app's own session, and keeps
        // them in the server's order. The tests compare screen rows to this list by index.
        val list = server.post("sales_person/customer/$id/appointments", "device_id" to PublicFun.device_id,
            "token" to PublicFun.token).getJSONObject("data").getJSONArray("appointments")
        return (0 until list.length()).map { list.getJSONObject(it) }
    }
}

@RunWith(RobolectricTestRunner::class)
class CustomerAppointmentsTest {

    @get:Rule
    val server = TestServer()

    /**
     * Returns three things: the customer's view, the intent that started the list (needed for
     * `handBack`), and the `Appointments` activity itself.
     */
    private fun openAppointments(name: String): Triple<CustomerView, Intent, Appointments> {
        val view = CustomerViewRun.openCustomer(server, name).view
        val (intent, list) = CustomerViewRun.tapAndStart(view, R.id.customer_make_appointment_appointment, Appointments::class.java)
        return Triple(view, intent, list)
    }

    /**
     * The row is looked up twice because the match found inside the wait lambda is not kept.
     */
    private fun tapRow(list: Appointments, subject: String) {
        val rv = list.findViewById<RecyclerView>(R.id.customer_make_appointment_appointments_rv)
        waitUntil { CustomerViewRun.rowWith(rv, subject) != null }
        CustomerViewRun.rowWith(rv, subject)!!.performClick()
    }

    /**
     * Casts the latest dialog, so it must be called right after the tap that shows the claim
     * dialog. Another dialog in front of it would make the cast fail.
     */
    private fun claimDialog(): ClaimAppointmentDialog = ShadowDialog.getLatestDialog() as ClaimAppointmentDialog

    @Test
    fun browseShowsOngoingAndClaimedRowsWithTypeStartAndSubject() {
        val (view, _, list) = openAppointments("Mei Ling Wong")
        // The view's appointment count has to agree with the two rows the list shows.
        assertEquals("2", view.findViewById<TextView>(R.id.customer_make_appointment_appointment_drawable).text.toString())
        assertEquals("Appointments\nMei Ling Wong", list.findViewById<TextView>(R.id.action_bar_title).text.toString())
        val server_rows = CustomerViewRun.customerAppointments(server, view.obj.id)
        val rv = list.findViewById<RecyclerView>(R.id.customer_make_appointment_appointments_rv)
        // Waits for exactly two laid-out rows. With fewer, the index loop below would find no
        // child at that position.
        waitUntil { rv.childCount == 2 }
        // Row i is compared with server entry i. The first row must read "On Going" and the second
        // "Claimed", and both share the same type label.
        for ((i, state) in listOf("On Going", "Claimed").withIndex()) {
            val row = rv.getChildAt(i)
            assertEquals(server_rows[i].getString("subject"), row.findViewById<TextView>(R.id.customer_make_appointment_appointments_row_desc).text.toString())
            assertEquals("Follow-up Call", row.findViewById<TextView>(R.id.customer_make_appointment_appointments_row_status).text.toString())
            assertEquals(server_rows[i].getString("appointment_start_at"), row.findViewById<TextView>(R.id.customer_make_appointment_appointments_row_date).text.toString())
            assertEquals(state, row.findViewById<TextView>(R.id.customer_make_appointment_appointments_row_is_claim).text.toString())
        }
        // Pins the subjects the server returns, which fixes which appointment is ongoing and which
        // is claimed.
        assertEquals("Follow up on the quotation", server_rows[0].getString("subject"))
        assertEquals("Check on the delivery", server_rows[1].getString("subject"))
    }

    @Test
    fun aClaimedRowRecycledForAnOngoingOneLosesItsGreen() {
        val (_, _, list) = openAppointments("Mei Ling Wong")
        val rv = list.findViewById<RecyclerView>(R.id.customer_make_appointment_appointments_rv)
        waitUntil { rv.childCount == 2 }
        // Adapter position 1 is the claimed row, so its icon starts with the claimed colour.
        val holder = rv.findViewHolderForAdapterPosition(1)!!
        val icon = holder.itemView.findViewById<TextView>(R.id.customer_make_appointment_appointments_row_drawable)
        assertEquals(Color.parseColor("#5aaB33"), icon.currentTextColor)
        // Scrolling hands the claimed row's holder to the ongoing item.
        rv.adapter!!.bindViewHolder(holder, 0)
        assertEquals("On Going", holder.itemView.findViewById<TextView>(R.id.customer_make_appointment_appointments_row_is_claim).text.toString())
        assertEquals(Color.parseColor("#424242"), icon.currentTextColor)
    }

    @Test
    fun claimAnOngoingAppointmentRecordsTheClaimAndItsPoints() {
        val (view, _, list) = openAppointments("Farid Hassan")
        // A static view on `IncomingAppointmentActivity` holds the home page count. It is read
        // before the claim so the drop from 2 to 1 can be checked.
        val pending = IncomingAppointmentActivity.incoming_appointment_pending_quantity!!
        assertEquals("2", pending.text.toString())
        tapRow(list, "Sign the yearly supply contract")
        val dialog = claimDialog()
        assertEquals("Contract Signing", dialog.findViewById<TextView>(R.id.pending_appointment_type).text.toString())
        dialog.findViewById<EditText>(R.id.pending_appointment_feedback).setText("Contract signed")
        dialog.findViewById<Button>(R.id.pending_appointment_collect).performClick()
        // The success toast is the sign that the claim request has returned.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Successfully claiming point(s)" }

        assertFalse(dialog.isShowing)
        val rv = list.findViewById<RecyclerView>(R.id.customer_make_appointment_appointments_rv)
        waitUntil { rv.childCount == 1 }
        assertNull(CustomerViewRun.rowWith(rv, "Sign the yearly supply contract"))
        // One claimed appointment lowers the home page's pending count by one, from "2" to "1".
        assertEquals("1", pending.text.toString())
        // The claim is checked on the server as well: `is_claim` becomes "1" and the typed
        // feedback is stored.
        val claimed = CustomerViewRun.customerAppointments(server, view.obj.id).first { it.getString("subject") == "Sign the yearly supply contract" }
        assertEquals("1", claimed.getString("is_claim"))
        assertEquals("Contract signed", claimed.getString("feedback"))
        val now = Calendar.getInstance()
        // `Calendar.MONTH` counts from 0, so 1 is added before sending. For example, March reads 2
        // and is sent as "3".
        val records = server.post("sales_person/kpi-records", "device_id" to PublicFun.device_id, "token" to PublicFun.token,
            "year" to now.get(Calendar.YEAR).toString(), "month" to (now.get(Calendar.MONTH) + 1).toString()).getJSONArray("data")
        // The points record is linked to the appointment through `refer_id`, which equals the
        // appointment's `id`.
        val record = (0 until records.length()).map { records.getJSONObject(it) }.first { it.getString("refer_id") == claimed.getString("id") }
        assertEquals(50, record.getInt("point"))
    }

    @Test
    fun claimWithBlankFeedbackIsRefusedAndSendsNothing() {
        val (_, _, list) = openAppointments("Farid Hassan")
        tapRow(list, "Sign the yearly supply contract")
        val dialog = claimDialog()
        // Feedback made only of spaces counts as blank.
        dialog.findViewById<EditText>(R.id.pending_appointment_feedback).setText("   ")
        dialog.findViewById<Button>(R.id.pending_appointment_collect).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Please Fill Feedback" }
        assertTrue(dialog.isShowing)
        // The server log must hold no claim request, so the refusal happens before anything is
        // sent.
        assertFalse(server.log.contains("claim-appointment"))
    }

    @Test
    fun deleteFromTheClaimDialogAfterThePromptRemovesItFromTheServer() {
        val (view, _, list) = openAppointments("Farid Hassan")
        tapRow(list, "Demo of the new ordering portal")
        val dialog = claimDialog()
        // Delete first shows a confirmation prompt. Nothing reaches the server until its
        // `bt_delete` is pressed.
        dialog.findViewById<Button>(R.id.pending_appointment_delete).performClick()
        val prompt = ShadowDialog.getLatestDialog() as Dialog
        assertTrue(prompt.isShowing)
        assertFalse(server.log.contains("delete-appointment"))
        prompt.findViewById<Button>(R.id.bt_delete).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Deleted" }

        assertFalse(prompt.isShowing)
        assertFalse(dialog.isShowing)
        val rv = list.findViewById<RecyclerView>(R.id.customer_make_appointment_appointments_rv)
        waitUntil { rv.childCount == 1 }
        assertNull(CustomerViewRun.rowWith(rv, "Demo of the new ordering portal"))
        // The customer is left with exactly one appointment on the server.
        assertEquals(listOf("Sign the yearly supply contract"),
            CustomerViewRun.customerAppointments(server, view.obj.id).map { it.getString("subject") })
        // An appointment still to come was not one of the home page's pending ones.
        assertEquals("2", IncomingAppointmentActivity.incoming_appointment_pending_quantity!!.text.toString())
        // The row left opens its own appointment.
        tapRow(list, "Sign the yearly supply contract")
        // Checks the subject shown in the dialog, not just that a dialog opened, after the list
        // has shrunk from two rows to one.
        assertEquals("Sign the yearly supply contract", claimDialog().findViewById<TextView>(R.id.pending_appointment_subject).text.toString())
    }

    @Test
    fun deleteRefusedByTheServerShowsItsMessageAndKeepsTheRow() {
        val (view, _, list) = openAppointments("Farid Hassan")
        tapRow(list, "Demo of the new ordering portal")
        // The appointment is deleted directly on the server, so the app's own delete then targets
        // an id that no longer exists.
        val id = CustomerViewRun.customerAppointments(server, view.obj.id).first { it.getString("subject") == "Demo of the new ordering portal" }.getString("id")
        server.post("sales_person/delete-appointment", "device_id" to PublicFun.device_id, "token" to PublicFun.token, "id" to id)
        claimDialog().findViewById<Button>(R.id.pending_appointment_delete).performClick()
        (ShadowDialog.getLatestDialog() as Dialog).findViewById<Button>(R.id.bt_delete).performClick()
        // The server's refusal message is shown as a toast.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Appointment not found" }
        // The list stays open and the row stays, because nothing was deleted by the app.
        assertFalse(list.isFinishing)
        assertTrue(CustomerViewRun.rowWith(list.findViewById(R.id.customer_make_appointment_appointments_rv), "Demo of the new ordering portal") != null)
    }

    @Test
    fun offlineAClaimAndADeleteKeepTheRowsAndTheScreen() {
        val (_, _, list) = openAppointments("Farid Hassan")
        tapRow(list, "Sign the yearly supply contract")
        val dialog = claimDialog()
        dialog.findViewById<EditText>(R.id.pending_appointment_feedback).setText("Contract signed")
        // Goes offline after the feedback is typed, so only the network request fails and not the
        // input.
        offline()
        dialog.findViewById<Button>(R.id.pending_appointment_collect).performClick()
        letTheRequestsEnd()
        // After a failed claim, the dialog stays open so the same dialog can still be used for the
        // delete.
        assertTrue(dialog.isShowing)
        dialog.findViewById<Button>(R.id.pending_appointment_delete).performClick()
        (ShadowDialog.getLatestDialog() as Dialog).findViewById<Button>(R.id.bt_delete).performClick()
        letTheRequestsEnd()
        assertFalse(list.isFinishing)
        // Both rows remain after the failed claim and the failed delete.
        assertEquals(2, list.findViewById<RecyclerView>(R.id.customer_make_appointment_appointments_rv).childCount)
    }

    @Test
    fun claimAfterTheSessionEndedEndsAtLogin() {
        val opened = CustomerViewRun.openCustomer(server, "Farid Hassan")
        val (main, view) = opened.main to opened.view
        val (intent, list) = CustomerViewRun.tapAndStart(view, R.id.customer_make_appointment_appointment, Appointments::class.java)
        tapRow(list, "Sign the yearly supply contract")
        // Logging out on the server ends the token the app still holds, so the next claim meets an
        // ended session.
        server.post("sales_person/logout", "device_id" to PublicFun.device_id, "token" to PublicFun.token)
        claimDialog().findViewById<EditText>(R.id.pending_appointment_feedback).setText("Done")
        claimDialog().findViewById<Button>(R.id.pending_appointment_collect).performClick()
        waitUntil { list.isFinishing }

        // The list closes as cancelled, with action "1" in its result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).resultCode)
        assertEquals("1", shadowOf(list).resultIntent.getStringExtra("action"))
        // The view receives the list's result and passes action "1" on in its own result.
        CustomerViewRun.handBack(view, intent, list)
        assertTrue(view.isFinishing)
        assertEquals("1", shadowOf(view).resultIntent.getStringExtra("action"))
        // Main receives the view's result under the intent from `openCustomer`. It then starts
        // `Login`, which is waited for because the start may come later.
        shadowOf(main).receiveResult(opened.intent, shadowOf(view).resultCode, shadowOf(view).resultIntent)
        var started: Intent? = null
        waitUntil { started = shadowOf(main).nextStartedActivity; started != null }
        assertEquals(Login::class.java.name, started!!.component!!.className)
    }

    @Test
    fun aClaimedAppointmentOpensInArchiveAppointmentDetails() {
        val (_, _, list) = openAppointments("Mei Ling Wong")
        tapRow(list, "Check on the delivery")
        // A claimed row opens its details with a plain start, not for a result, so the plain queue
        // is read.
        val intent = shadowOf(list).nextStartedActivity
        val details = Robolectric.buildActivity(ArchiveAppointmentDetails::class.java, intent).setup().get()
        // The title joins "Appointment Details" and the subject with a newline, and the points
        // read as the number, a newline, then "pts".
        assertEquals("Appointment Details\nCheck on the delivery", details.findViewById<TextView>(R.id.action_bar_title).text.toString())
        assertEquals("Follow-up Call", details.findViewById<TextView>(R.id.archive_appointment_details_appointment_type_name).text.toString())
        assertEquals("5\npts", details.findViewById<TextView>(R.id.archive_appointment_details_point).text.toString())
        assertEquals("Mei Ling Wong", details.findViewById<TextView>(R.id.archive_appointment_details_customer_name).text.toString())
        assertEquals("Phone", details.findViewById<TextView>(R.id.archive_appointment_details_location).text.toString())
        assertEquals("Delivery arrived, all good", details.findViewById<TextView>(R.id.archive_appointment_details_feedback).text.toString())
    }
}
