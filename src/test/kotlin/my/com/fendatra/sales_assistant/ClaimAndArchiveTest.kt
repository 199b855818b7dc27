/*
 * Exercises claiming and deleting pending appointments and browsing the archive. openClaims starts
 * ClaimAppointment from the home page's pending count, and each row opens a ClaimAppointmentDialog
 * whose collect and delete buttons call the server. The claim tests then check the adapter, the
 * static counts on IncomingAppointmentActivity, and the appointment records on the server. The
 * archive tests open ArchiveAppointmentActivity and use settle, which counts first-page requests
 * in server.log, to tell when a month's list is in. claimedToday seeds extra claimed appointments
 * so that paging and filtering can be seen, and the offline tests check that failures keep rows
 * and close loading windows.
 */
package my.com.fendatra.sales_assistant

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import my.com.fendatra.sales_assistant.Customer.CustomerView.Appointments.ClaimAppointmentDialog
import my.com.fendatra.sales_assistant.General.MainActivity
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.IncomingAppointment.ArchiveAppointment.ArchiveAppointmentActivity
import my.com.fendatra.sales_assistant.IncomingAppointment.ArchiveAppointment.ArchiveAppointmentDetails
import my.com.fendatra.sales_assistant.IncomingAppointment.ClaimAppointment.ClaimAppointment
import my.com.fendatra.sales_assistant.IncomingAppointment.IncomingAppointmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ClaimAndArchiveTest {

    @get:Rule
    val server = TestServer()

    /** Taps the home page's pending count and opens ClaimAppointment with what it was handed. */
    private fun openClaims(main: MainActivity): ClaimAppointment {
        // The request code is checked because it is what lets main route ClaimAppointment's result
        // back to the home page later.
        home(main).requireView().findViewById<View>(R.id.incoming_appointment_pending).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(PublicFun.INTENT_CLAIM_APPOINTMENT, started.requestCode)
        return Robolectric.buildActivity(ClaimAppointment::class.java, started.intent).setup().get()
    }

    private fun claimRows(claim: ClaimAppointment) = claim.findViewById<RecyclerView>(R.id.claim_appointment_rv)

    /**
     * Clicks the row's clickable area and takes the latest dialog shown as the claim dialog for
     * that row.
     */
    private fun openClaim(claim: ClaimAppointment, position: Int): ClaimAppointmentDialog {
        row<View>(claimRows(claim), position, R.id.claim_appointment_row).performClick()
        return ShadowDialog.getLatestDialog() as ClaimAppointmentDialog
    }

    @Test
    fun claimingAPendingAppointmentWithFeedbackArchivesItAndUpdatesTheCounts() {
        val main = openHome(server)
        val claim = openClaims(main)
        // The seeded data holds two pending appointments.
        assertEquals(2, claimRows(claim).adapter!!.itemCount)
        val dialog = openClaim(claim, 0)
        assertEquals("Sign the yearly supply contract", dialog.findViewById<TextView>(R.id.pending_appointment_subject).str())
        dialog.findViewById<EditText>(R.id.pending_appointment_feedback).setText("Contract signed")
        dialog.findViewById<Button>(R.id.pending_appointment_collect).performClick()
        waitUntil { toast() == "Successfully claiming point(s)" }
        assertFalse(dialog.isShowing)
        assertEquals(1, claimRows(claim).adapter!!.itemCount)
        // A successful claim moves one appointment from the pending count to the archive count.
        assertEquals("1", IncomingAppointmentActivity.incoming_appointment_pending_quantity!!.str())
        assertEquals("3", IncomingAppointmentActivity.incoming_appointment_archive_quantity!!.str())
        // Finds appointment id 4 among the server's records for "1" and checks that the claim flag
        // and the feedback were stored.
        val held = appointmentsOf(server, "1").let { a -> (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("id") == "4" } }
        assertEquals("1", held.getString("is_claim"))
        assertEquals("Contract signed", held.getString("feedback"))
        // Replays ClaimAppointment's result to main, after which the home page's pending list must
        // reload down to one entry.
        shadowOf(main).receiveResult(claim.intent, shadowOf(claim).resultCode, shadowOf(claim).resultIntent)
        waitUntil { home(main).pending_appointment_arraylist.size == 1 }
    }

    @Test
    fun aClaimWithoutFeedbackIsRefused() {
        val claim = openClaims(openHome(server))
        val dialog = openClaim(claim, 0)
        // Feedback made only of spaces counts as empty.
        dialog.findViewById<EditText>(R.id.pending_appointment_feedback).setText("   ")
        dialog.findViewById<Button>(R.id.pending_appointment_collect).performClick()
        // The refusal toast appears at once, before any request could run.
        assertEquals("Please Fill Feedback", toast())
        // One turn of waitUntil lets any queued request start, so the log check below would catch
        // one.
        waitUntil { true }
        assertFalse(server.log.contains("claim-appointment"))
        assertTrue(dialog.isShowing)
    }

    @Test
    fun aPendingAppointmentIsDeletedAfterThePrompt() {
        val main = openHome(server)
        val claim = openClaims(main)
        val dialog = openClaim(claim, 1)
        assertEquals("Coffee with Siti", dialog.findViewById<TextView>(R.id.pending_appointment_subject).str())
        dialog.findViewById<Button>(R.id.pending_appointment_delete).performClick()
        // Delete first shows a prompt; only the prompt's own delete button sends the request.
        assertTrue(claim.dialog_prompt_delete!!.isShowing)
        claim.dialog_prompt_delete!!.findViewById<Button>(R.id.dialog_prompt_delete_delete).performClick()
        waitUntil { toast() == "Deleted" }
        assertFalse(claim.dialog_prompt_delete!!.isShowing)
        assertEquals(1, claimRows(claim).adapter!!.itemCount)
        assertEquals("1", IncomingAppointmentActivity.incoming_appointment_pending_quantity!!.str())
        // Afterwards the server returns no appointments for "4".
        assertEquals(0, appointmentsOf(server, "4").length())
    }

    @Test
    fun afterAClaimAndADeleteEachRemainingRowOpensItsOwnAppointment() {
        server.signInApp()
        server.ask("sales_person/new-appointment", "customer_id" to "2", "appointment_type_id" to "3", "subject" to "Call back",
            "location" to "Phone", "remark" to "", "start_date_time" to (System.currentTimeMillis() / 1000 - 7200).toString())
        val claim = openClaims(openHome(server))
        // Subjects are captured in list order before anything changes, so later rows can be
        // compared by their original position.
        val subjects = claim.claimList!!.map { it.subject }
        assertEquals(3, subjects.size)
        val first = openClaim(claim, 0)
        first.findViewById<EditText>(R.id.pending_appointment_feedback).setText("Done")
        first.findViewById<Button>(R.id.pending_appointment_collect).performClick()
        waitUntil { toast() == "Successfully claiming point(s)" }
        // After row 0 is claimed, row 0 must open what was the second appointment. This shows that
        // row clicks follow the shortened list, not the old positions.
        val second = openClaim(claim, 0)
        assertEquals(subjects[1], second.findViewById<TextView>(R.id.pending_appointment_subject).str())
        second.findViewById<Button>(R.id.pending_appointment_delete).performClick()
        claim.dialog_prompt_delete!!.findViewById<Button>(R.id.dialog_prompt_delete_delete).performClick()
        waitUntil { toast() == "Deleted" }
        // After the delete, row 0 must open the appointment that was third.
        assertEquals(subjects[2], openClaim(claim, 0).findViewById<TextView>(R.id.pending_appointment_subject).str())
    }

    /** Taps the home page's archive count and opens the archive once its first page is in. */
    private fun openArchive(main: MainActivity): ArchiveAppointmentActivity {
        home(main).requireView().findViewById<View>(R.id.incoming_appointment_archive).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        val archive = Robolectric.buildActivity(ArchiveAppointmentActivity::class.java, started.intent).setup().get()
        // Opening the archive is taken as done once the log holds three first-page requests.
        settle(archive, 3)
        return archive
    }

    /** Waits until [requests] first-page answers are in and shown. */
    private fun settle(archive: ArchiveAppointmentActivity, requests: Int) {
        // The trailing space in the pattern keeps page 1 from also matching pages such as 10 or
        // 11. The count is over the whole log, so callers pass a running total.
        waitUntil { Regex("archive-appointments/1 ").findAll(server.log).count() >= requests }
        // Ten extra turns let the fetched page be applied before the loading dialog is checked.
        repeat(10) { waitUntil { true } }
        waitUntil { !archive.loadingDialog!!.isShowing }
    }

    private fun archiveRows(archive: ArchiveAppointmentActivity) = archive.findViewById<RecyclerView>(R.id.archive_appointment_rv)

    private fun subjects(archive: ArchiveAppointmentActivity) = archive.appointments_arraylist.map { it.subject1 }

    /** Books and claims [count] appointments of customer 2 that started this month, today. */
    private fun claimedToday(count: Int) {
        // Each appointment i starts one hour minus i seconds ago, so with a count of 2 they start
        // at start-1 and start-2, and each is claimed with an end 60 seconds after start.
        val start = System.currentTimeMillis() / 1000 - 3600
        for (i in 1..count) {
            server.ask("sales_person/new-appointment", "customer_id" to "2", "appointment_type_id" to "3",
                "subject" to "Call $i", "location" to "Phone", "remark" to "", "start_date_time" to (start - i).toString())
            // The new appointment's id is taken as the highest id among the records for "2".
            val id = appointmentsOf(server, "2").let { a -> (0 until a.length()).maxOf { a.getJSONObject(it).getInt("id") } }.toString()
            server.ask("sales_person/claim-appointment", "appointment_id" to id, "end_date_time" to (start + 60).toString(),
                "feedback" to "Done $i")
        }
    }

    private fun scrollToEnd(archive: ArchiveAppointmentActivity) {
        val rv = archiveRows(archive)
        // Scrolling to the top and waiting for position 0 to bind gives a laid-out list, so the
        // large scrollBy then reaches the end and asks for the next page.
        rv.scrollToPosition(0)
        waitUntil { rv.findViewHolderForAdapterPosition(0) != null }
        rv.scrollBy(0, 100000)
    }

    @Test
    fun theArchiveShowsThisMonthAndOpensAnAppointmentsDetails() {
        val archive = openArchive(openHome(server))
        // In the seeded data, only one appointment is archived in the current month.
        assertEquals(listOf("Check on the delivery"), subjects(archive))
        assertEquals("Check on the delivery", row<TextView>(archiveRows(archive), 0, R.id.archive_appointment_row_title).str())
        row<View>(archiveRows(archive), 0, R.id.archive_appointment_row_rl).performClick()
        val started = shadowOf(archive).nextStartedActivity
        val details = Robolectric.buildActivity(ArchiveAppointmentDetails::class.java, started).setup().get()
        assertEquals("Appointment Details\nCheck on the delivery", details.findViewById<TextView>(R.id.action_bar_title).str())
        assertEquals("Delivery arrived, all good", details.findViewById<TextView>(R.id.archive_appointment_details_feedback).str())
        assertEquals("Mei Ling Wong", details.findViewById<TextView>(R.id.archive_appointment_details_customer_name).str())
        // An empty remark is shown as "-".
        assertEquals("-", details.findViewById<TextView>(R.id.archive_appointment_details_remark).str())
    }

    @Test
    fun theMonthAndYearSpinnersShowThatMonthsArchive() {
        val main = openHome(server)
        val older = appointmentsOf(server, "3").let { a -> (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("id") == "7" } }
        // start_date is split on "-", and its first two parts are the year and month. For example,
        // a date starting "2019-05" selects year position 2 and month position 4, so the year
        // spinner is taken to start at 2017.
        val (year, month) = older.getString("start_date").split("-").map { it.toInt() }
        val archive = openArchive(main)
        archive.findViewById<Spinner>(R.id.archive_appointment_year).setSelection(year - 2017)
        archive.findViewById<Spinner>(R.id.archive_appointment_month).setSelection(month - 1)
        // Changing the month brings the first-page request count to four.
        settle(archive, 4)
        waitUntil { subjects(archive) == listOf("First visit to Penang Electronics") }
        assertTrue(server.log.isNotEmpty())
    }

    @Test
    fun theFilterDialogNarrowsTheArchiveByCustomerAndSearch() {
        val main = openHome(server)
        claimedToday(2)
        val archive = openArchive(main)
        // The two claimed today plus the seeded archived appointment make three rows.
        assertEquals(3, archive.appointments_arraylist.size)
        archive.findViewById<TextView>(R.id.action_bar_menu1).performClick()
        val dialog = archive.dialog_filter_archive!!
        assertTrue(dialog.isShowing)
        dialog.findViewById<Spinner>(R.id.archive_appointment_filter_customer).setSelection(2)
        dialog.findViewById<EditText>(R.id.archive_appointment_search).setText("Done 2")
        // The picked customer id is set as soon as the spinner selection is made, before apply.
        waitUntil { archive.picked_customer_id == "2" }
        dialog.findViewById<Button>(R.id.archive_appointment_apply).performClick()
        // Apply fetches page 1 again, which is the fourth such request, and only the one matching
        // both the customer and the search text remains.
        settle(archive, 4)
        assertEquals(listOf("Call 2"), subjects(archive))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun furtherPagesLoadAtTheEndOfTheListForEveryMonthShown() {
        val main = openHome(server)
        claimedToday(11)
        val archive = openArchive(main)
        // Eleven claimed today plus the seeded one make twelve this month; the first page shows
        // ten, and reaching the end loads the other two.
        assertEquals(10, archive.appointments_arraylist.size)
        scrollToEnd(archive)
        waitUntil { archive.appointments_arraylist.size == 12 }
        scrollToEnd(archive)
        // Scrolling to the end again still asks for page 3 even though no rows are left.
        waitUntil { server.log.contains("archive-appointments/3 ") }
        val month = archive.findViewById<Spinner>(R.id.archive_appointment_month)
        val now = Calendar.getInstance().get(Calendar.MONTH)
        // Moving to the next month (December wraps to January through % 12) and back must reset
        // the list to one page of ten, with paging working again.
        month.setSelection((now + 1) % 12)
        settle(archive, 4)
        month.setSelection(now)
        settle(archive, 5)
        assertEquals(10, archive.appointments_arraylist.size)
        scrollToEnd(archive)
        waitUntil { archive.appointments_arraylist.size == 12 }
    }

    @Test
    fun offlineAClaimAndADeleteKeepThePendingRows() {
        val claim = openClaims(openHome(server))
        val dialog = openClaim(claim, 0)
        dialog.findViewById<EditText>(R.id.pending_appointment_feedback).setText("Contract signed")
        // The network goes offline only after the feedback is typed, so the collect click itself
        // fails.
        offline()
        dialog.findViewById<Button>(R.id.pending_appointment_collect).performClick()
        letTheRequestsEnd()
        assertTrue(dialog.isShowing)
        dialog.findViewById<Button>(R.id.pending_appointment_delete).performClick()
        claim.dialog_prompt_delete!!.findViewById<Button>(R.id.dialog_prompt_delete_delete).performClick()
        letTheRequestsEnd()
        // Both pending rows must remain after the failed claim and the failed delete.
        assertEquals(2, claimRows(claim).adapter!!.itemCount)
        assertFalse(claim.isFinishing)
    }

    @Test
    fun offlineAnotherMonthLeavesTheListEmpty() {
        val archive = openArchive(openHome(server))
        offline()
        val month = archive.findViewById<Spinner>(R.id.archive_appointment_month)
        // Moving to the next month while offline must leave no rows and a closed loading dialog.
        month.setSelection((month.selectedItemPosition + 1) % 12)
        letTheRequestsEnd()
        assertEquals(0, archiveRows(archive).childCount)
        assertFalse(archive.loadingDialog!!.isShowing)
    }

    @Test
    fun aCustomerPickedButNotAppliedLeavesFurtherPagesUnfiltered() {
        val main = openHome(server)
        claimedToday(11)
        val archive = openArchive(main)
        archive.findViewById<TextView>(R.id.action_bar_menu1).performClick()
        val dialog = archive.dialog_filter_archive!!
        // A customer is picked without pressing apply; after a few turns the dialog is dismissed.
        // Paging must still return both remaining rows, so an unapplied pick does not filter later
        // pages.
        dialog.findViewById<Spinner>(R.id.archive_appointment_filter_customer).setSelection(1)
        repeat(5) { waitUntil { true } }
        dialog.dismiss()
        scrollToEnd(archive)
        waitUntil { archive.appointments_arraylist.size == 12 }
    }
}
