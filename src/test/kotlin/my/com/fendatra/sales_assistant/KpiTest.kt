/*
 * Robolectric tests for the KPI pages: the monthly ranking, the tier dialog, the year and month
 * filter, and the KpiRecord screen, each checked against the TestServer's answers. openMain starts
 * MainActivity signed in and waits for its start requests, and openKpi then opens the KPI page
 * from the drawer. Points come from the server's seed and from claimNow, which claims an
 * appointment as the signed-in user. filter sets the filter dialog's spinners, and rows reads what
 * a RecyclerView has laid out. After each test, settle lets pending requests reach the server
 * before the rule stops it.
 */
package my.com.fendatra.sales_assistant

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.navigation.NavigationView
import my.com.fendatra.sales_assistant.General.Login
import my.com.fendatra.sales_assistant.General.MainActivity
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.Kpi.KpiRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class KpiTest {

    @get:Rule
    val server = TestServer()

    /** Signed in as Login leaves the app, MainActivity started as Login starts it, then the drawer's KPI page. */
    private fun openMain(): MainActivity {
        server.signInApp()
        // The "page" extra is the one the intent gets in this test, since MainActivity is started
        // directly and not through Login.
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("page", "incoming_appointment")
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val header = main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        // The page is ready once its start requests are answered: the drawer header and the filter dialogs.
        waitUntil { header.findViewById<TextView>(R.id.header_main_sales_person_name).text.isNotEmpty() &&
            main.dialog_company_filter != null && main.dialog_customer_filter != null }
        return main
    }

    private fun openKpi(): MainActivity {
        // openMain comes first so the drawer header and filter dialogs exist before the KPI page
        // is selected.
        val main = openMain()
        drawer(main, R.id.menu_kpi)
        // The page is ready once the rank text is filled from the ranking reply.
        waitUntil { main.findViewById<TextView>(R.id.ranking_rank)?.text?.isNotEmpty() == true }
        return main
    }

    /**
     * Calls the drawer handler with the menu item, the same way a drawer tap delivers it.
     */
    private fun drawer(main: MainActivity, item: Int) =
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(item))

    private fun rows(rv: RecyclerView): List<View> {
        // A RecyclerView creates children only for rows in view, so this wait passes only when
        // every item fits on screen; all lists checked here are short enough.
        waitUntil { rv.childCount == rv.adapter!!.itemCount }
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /**
     * Claims an appointment as done now, with an empty type id, adding its points to the current
     * month; it uses the current token, so a sign-in must come first.
     */
    private fun claimNow(appointmentId: Int) = server.post("sales_person/claim-appointment", "device_id" to PublicFun.device_id,
        "token" to PublicFun.token, "appointment_id" to "$appointmentId", "feedback" to "Done",
        "end_date_time" to (System.currentTimeMillis() / 1000).toString(), "appointment_type_id" to "")

    /** Chooses a year and a month in the filter dialog (the spinners of dialog_kpi_record_filter) and applies it. */
    private fun filter(dialog: Dialog, date: LocalDate) {
        // The year must be in PublicFun's year list, or indexOf gives -1. The month position is
        // the month number minus one, so March becomes position 2.
        dialog.findViewById<Spinner>(R.id.record_filter_year).setSelection(PublicFun.get_year_arraylist().indexOf(date.year.toString()))
        dialog.findViewById<Spinner>(R.id.record_filter_month).setSelection(date.monthValue - 1)
        // Idling the main looper lets the spinners' selection callbacks run before apply reads
        // them.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        dialog.findViewById<Button>(R.id.record_filter_apply).performClick()
    }

    /**
     * Asks the server for a month's ranking, with a "me" entry and an "others" array, to compare
     * with the page.
     */
    private fun ranking(year: Int, month: Int) = server.post("kpi-ranking", "device_id" to PublicFun.device_id,
        "token" to PublicFun.token, "year" to "$year", "month" to "$month").getJSONObject("data")

    /** Lets the requests still on their way reach the server before it stops. */
    @After
    fun settle() = repeat(10) { waitUntil { true }; Thread.sleep(30) }

    @Test
    fun rankingOfThisMonthShowsMyRankAndTheOthersWithTheirPoints() {
        val main = openKpi()
        val today = LocalDate.now()
        val answer = ranking(today.year, today.monthValue)
        // The page shows the rank with a "No. " prefix; the rows below are compared in the order
        // the server lists them.
        assertEquals("No. " + answer.getJSONObject("me").getString("rank"), main.findViewById<TextView>(R.id.ranking_rank).text.toString())
        val shown = rows(main.findViewById(R.id.ranking_rv))
        val others = answer.getJSONArray("others")
        assertEquals(3, shown.size)
        for (i in shown.indices) {
            // The row number is the position plus one, not a rank field from the server.
            assertEquals("${i + 1}", text(shown[i], R.id.ranking_row_number))
            assertEquals(others.getJSONObject(i).getString("name"), text(shown[i], R.id.ranking_row_name))
            assertEquals(others.getJSONObject(i).getString("total_kpi"), text(shown[i], R.id.ranking_row_pts))
        }
    }

    @Test
    fun pullToRefreshShowsPointsClaimedMeanwhile() {
        val main = openKpi()
        // The page has already loaded before the claim, so its rows only show the new total after
        // the refresh below.
        claimNow(4)
        val today = LocalDate.now()
        val mine = ranking(today.year, today.monthValue).getJSONObject("me").getString("total_kpi")
        // The device's swipe: SwipeRefreshLayout calls its OnRefreshListener, the page itself.
        (main.supportFragmentManager.findFragmentByTag("6") as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        val rv = main.findViewById<RecyclerView>(R.id.ranking_rv)
        // Only the signed-in user's row gets the new points, and it is awaited because the refresh
        // reply comes later.
        waitUntil { rows(rv).any { text(it, R.id.ranking_row_name) == "Aina Rahman" && text(it, R.id.ranking_row_pts) == mine } }
    }

    @Test
    fun tiersDialogShowsEachTierWithItsPointsStarAndMyTierHighlighted() {
        // The sign-in here gives claimNow a token before openKpi opens the page; openKpi then
        // signs in again.
        server.signInApp()
        claimNow(4) // 50 points this month: Silver (30) is mine, Bronze and Silver are reached
        val main = openKpi()
        main.findViewById<View>(R.id.ranking_fab).performClick()
        val shown = rows(ShadowDialog.getLatestDialog().findViewById(R.id.rank_list_rv))
        assertEquals(listOf("Bronze", "Silver", "Gold", "Platinum"), shown.map { text(it, R.id.rank_list_rv_row_title) })
        assertEquals(listOf("0", "30", "80", "150"), shown.map { text(it, R.id.rank_list_rv_row_score) })
        // Star and no-star are opposites in every row: tiers whose points are reached get the
        // star.
        assertEquals(listOf(true, true, false, false), shown.map { it.findViewById<View>(R.id.rank_list_rv_row_star).visibility == View.VISIBLE })
        assertEquals(listOf(false, false, true, true), shown.map { it.findViewById<View>(R.id.rank_list_rv_row_no_star).visibility == View.VISIBLE })
        val highlight = Color.parseColor("#F77062")
        // Only the user's own tier is highlighted, even though lower tiers are reached too.
        assertEquals(listOf(false, true, false, false), shown.map { it.findViewById<TextView>(R.id.rank_list_rv_row_title).currentTextColor == highlight })
    }

    @Test
    fun aRecycledTierRowDropsTheHighlightAndStarOfItsEarlierTier() {
        val main = openKpi()
        main.findViewById<View>(R.id.ranking_fab).performClick()
        val rv = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rank_list_rv)
        val first = rows(rv)[0] // Bronze: reached by everyone's 0 points, so starred and highlighted
        assertEquals(Color.parseColor("#F77062"), first.findViewById<TextView>(R.id.rank_list_rv_row_title).currentTextColor)
        // The device's recycling: the row's holder bound again to another tier (Platinum).
        @Suppress("UNCHECKED_CAST")
        (rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).onBindViewHolder(rv.getChildViewHolder(first), 3)
        assertEquals("Platinum", text(first, R.id.rank_list_rv_row_title))
        assertEquals(Color.parseColor("#212121"), first.findViewById<TextView>(R.id.rank_list_rv_row_title).currentTextColor)
        assertEquals(View.GONE, first.findViewById<View>(R.id.rank_list_rv_row_star).visibility)
        assertEquals(View.VISIBLE, first.findViewById<View>(R.id.rank_list_rv_row_no_star).visibility)
    }

    @Test
    fun filterByYearAndMonthShowsThatMonthsRanking() {
        val main = openKpi()
        // The ranking filter is a dialog held by MainActivity, shown from the toolbar menu.
        main.onOptionsItemSelected(MainActivity.main_menu!!.findItem(R.id.action_ranking_filter))
        val then = LocalDate.now().minusDays(39) // the seed's claim of 10 points, 39 days ago
        filter(main.dialog_filter_setting!!, then)
        val rv = main.findViewById<RecyclerView>(R.id.ranking_rv)
        // Waiting for "No. 1" shows that the filtered ranking has arrived, where the user's seeded
        // claim is ranked first.
        waitUntil { main.findViewById<TextView>(R.id.ranking_rank).text == "No. 1" }
        val top = rows(rv)[0]
        assertEquals("Aina Rahman", text(top, R.id.ranking_row_name))
        assertEquals("10", text(top, R.id.ranking_row_pts))
    }

    @Test
    fun filterDialogStaysOnThisMonthAfterVisitingOtherPages() {
        val main = openKpi()
        // Each pass opens and dismisses the filter dialog, then leaves the KPI page and comes
        // back, so the page and its dialog are set up anew.
        repeat(2) {
            main.onOptionsItemSelected(MainActivity.main_menu!!.findItem(R.id.action_ranking_filter))
            shadowOf(android.os.Looper.getMainLooper()).idle()
            main.dialog_filter_setting!!.dismiss()
            drawer(main, R.id.menu_settings)
            drawer(main, R.id.menu_kpi)
        }
        main.onOptionsItemSelected(MainActivity.main_menu!!.findItem(R.id.action_ranking_filter))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val months = main.dialog_filter_setting!!.findViewById<Spinner>(R.id.record_filter_month)
        // After the visits the month spinner must still be on this month, at position month minus
        // one.
        assertEquals(LocalDate.now().monthValue - 1, months.selectedItemPosition)
    }

    @Test
    fun anExpiredSessionOnTheKpiPageEndsAtLogin() {
        val main = openMain()
        // Ending the session on the server makes the KPI page's first request fail.
        server.post("sales_person/logout", "device_id" to PublicFun.device_id, "token" to PublicFun.token)
        drawer(main, R.id.menu_kpi)
        var started: Intent? = null
        waitUntil { started = shadowOf(main).nextStartedActivity; started?.component?.className == Login::class.java.name }
        // Besides starting Login, MainActivity finishes, so back does not return to a page with an
        // ended session.
        assertTrue(main.isFinishing)
    }

    @Test
    fun recordsOfThisMonthShowEachRecordAndTheTotalThenBack() {
        val main = openKpi()
        // The claim comes before the records screen opens, so its first load already has the new
        // 50-point record.
        claimNow(4)
        main.onOptionsItemSelected(MainActivity.main_menu!!.findItem(R.id.action_ranking_record))
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(KpiRecord::class.java.name, started.intent.component!!.className)
        val record = Robolectric.buildActivity(KpiRecord::class.java, started.intent).setup().get()
        val total = record.findViewById<TextView>(R.id.record_total_pts)
        waitUntil { total.text.isNotEmpty() }
        val today = LocalDate.now()
        val records = server.post("sales_person/kpi-records", "device_id" to PublicFun.device_id, "token" to PublicFun.token,
            "year" to "${today.year}", "month" to "${today.monthValue}").getJSONArray("data")
        // The expected total is the sum of the server's "point" values for this month, and the
        // screen shows it as "Total : N Pts".
        val sum = (0 until records.length()).sumOf { records.getJSONObject(it).getInt("point") }
        assertEquals("Total : $sum Pts", total.text.toString())
        assertEquals("KPI Records \n " + today.month.getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " " + today.year,
            record.findViewById<TextView>(R.id.action_bar_title).text.toString())
        val shown = rows(record.findViewById(R.id.record_rv))
        assertEquals(records.length(), shown.size)
        assertEquals("Sign the yearly supply contract", text(shown[0], R.id.record_title))
        // Points are shown with a "+" prefix; the first row is the record from the claim just
        // made.
        assertEquals("+50", text(shown[0], R.id.record_pts))

        // The back button finishes with RESULT_CANCELED; passing that result to main must not
        // close main.
        record.findViewById<View>(R.id.action_bar_back).performClick()
        assertTrue(record.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(record).resultCode)
        shadowOf(main).receiveResult(started.intent, shadowOf(record).resultCode, shadowOf(record).resultIntent)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(!main.isFinishing)
    }

    @Test
    fun recordsFilterByMonthAndYearShowsThatMonthsRecords() {
        val main = openKpi()
        main.onOptionsItemSelected(MainActivity.main_menu!!.findItem(R.id.action_ranking_record))
        val record = Robolectric.buildActivity(KpiRecord::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        waitUntil { record.findViewById<TextView>(R.id.record_total_pts).text.isNotEmpty() }
        // The first menu button of the records action bar opens the filter dialog held by
        // KpiRecord.
        record.findViewById<View>(R.id.action_bar_menu1).performClick()
        val then = LocalDate.now().minusDays(39)
        filter(record.dialog_filter!!, then)
        val title = "KPI Records \n " + then.month.getDisplayName(TextStyle.FULL, Locale.ENGLISH) + " " + then.year
        // The title holds the chosen month and year, so it changing shows the filtered reply has
        // arrived.
        waitUntil { record.findViewById<TextView>(R.id.action_bar_title).text.toString() == title }
        // That month has only the seeded 10-point record, so the total and the single row agree.
        assertEquals("Total : 10 Pts", record.findViewById<TextView>(R.id.record_total_pts).text.toString())
        val shown = rows(record.findViewById(R.id.record_rv))
        assertEquals(listOf("First visit to Penang Electronics"), shown.map { text(it, R.id.record_title) })
        assertEquals("+10", text(shown[0], R.id.record_pts))
    }

    @Test
    fun offlineTheRankingAndTheRecordsShowTheirFrames() {
        val main = openMain()
        // offline() comes after openMain, so the page has loaded but its KPI request fails.
        offline()
        drawer(main, R.id.menu_kpi)
        letTheRequestsEnd()
        // After the failed request the progress bar is hidden and the frame is shown in its place.
        assertEquals(View.GONE, main.findViewById<View>(R.id.ranking_pb).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.ranking_frame).visibility)
        main.onOptionsItemSelected(MainActivity.main_menu!!.findItem(R.id.action_ranking_record))
        val record = Robolectric.buildActivity(KpiRecord::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        letTheRequestsEnd()
        // KpiRecord also shows its frame and no rows when its load fails.
        assertEquals(View.VISIBLE, record.findViewById<View>(R.id.record_frame).visibility)
        assertEquals(0, record.findViewById<RecyclerView>(R.id.record_rv).childCount)
    }
}
