/*
 * Checks MainActivity's drawer shell against a TestServer rule whose log records each request
 * path. It covers the opening page, the header and badge, every drawer page, the
 * incoming-appointment filters, the lost-network dialog, logging out, an ended session, the
 * start-up location permission and start-up while offline. Expected figures are fetched by posting
 * to the same server with the app's own device_id and token rather than being written into the
 * tests. The static MainActivity.main_menu shows which toolbar items the current page has put up.
 */
package my.com.fendatra.sales_assistant

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Looper
import android.preference.PreferenceManager
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import my.com.fendatra.sales_assistant.Companies.CompaniesActivity
import my.com.fendatra.sales_assistant.Customer.CustomerActivity
import my.com.fendatra.sales_assistant.General.GetLocation
import my.com.fendatra.sales_assistant.General.Login
import my.com.fendatra.sales_assistant.General.MainActivity
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.General.UniversalVariable
import my.com.fendatra.sales_assistant.IncomingAppointment.IncomingAppointmentActivity
import my.com.fendatra.sales_assistant.Kpi.KpiRanking
import my.com.fendatra.sales_assistant.Settings.Setting
import my.com.fendatra.sales_assistant.TrackingRequest.TrackingRequests
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @get:Rule
    val server = TestServer()

    /**
     * Signs in on the server side and opens the screen straight at the incoming-appointment page;
     * waiting for the header name lets start-up loading answer before a test goes on.
     */
    private fun openMain(): MainActivity {
        server.signInApp()
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent().putExtra("page", "incoming_appointment")).setup().get()
        waitUntil { header(main, R.id.header_main_sales_person_name).isNotEmpty() }
        return main
    }

    private fun header(main: MainActivity, id: Int) =
        main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<TextView>(id).text.toString()

    private fun title(main: MainActivity) = main.findViewById<TextView>(R.id.toolbar_title).text.toString()

    private fun shown(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.frame_layout_fragment)

    /**
     * Drains the screens this activity has started until one is Login or the queue returns null,
     * where generateSequence stops. Intents read here are consumed, so a later call only sees
     * screens started after it.
     */
    private fun startedLogin(main: MainActivity) =
        generateSequence { shadowOf(main).nextStartedActivity }.any { it.component?.className == Login::class.java.name }

    /**
     * Counts every logged request whose path mentions incoming-appointments, so a rise in this
     * count shows the list was fetched again.
     */
    private fun incomingRequests() = Regex("incoming-appointments").findAll(server.log).count()

    /**
     * Asks the server directly for the total the page should show under a filter type; the filter
     * test below pairs types 1 to 4 with Today, This Week, This Month and Show All.
     */
    private fun incomingTotal(type: String) = server.post("sales_person/incoming-appointments",
        "device_id" to PublicFun.device_id, "token" to PublicFun.token, "filter_type" to type)
        .getJSONObject("data").getInt("total_appointments").toString()

    @Test
    fun savedTokenGoesStraightToTheIncomingAppointmentPage() {
        server.signInApp()
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        // With a saved session, Login finishes at once and hands over to MainActivity without any
        // field being filled.
        assertTrue(login.isFinishing)
        val started = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        val quantity = { main.findViewById<TextView>(R.id.incoming_appointment_quantity)?.text?.toString() }
        // The page loads after the screen is built, so the test waits for the fragment and for its
        // count to equal the server's Show All total, type 4.
        waitUntil { shown(main) is IncomingAppointmentActivity && quantity() == incomingTotal("4") }
        assertEquals("Incoming Appointment \n Show All", title(main))
    }

    @Test
    fun drawerHeaderAndBadgeComeFromTheLeftMenu() {
        val main = openMain()
        val menu = server.post("sales_person/left-menu", "device_id" to PublicFun.device_id, "token" to PublicFun.token)
            .getJSONObject("data")
        assertEquals("Aina Rahman", header(main, R.id.header_main_sales_person_name))
        assertEquals(menu.getString("merchant_name"), header(main, R.id.header_main_company_name))
        // The badge is the action view of the drawer's first item; the non-null assertion fails
        // the test if no badge view was set.
        val badge = main.findViewById<NavigationView>(R.id.nav_view).menu.getItem(0).actionView!!
        assertEquals(menu.getString("incoming_appointments"), badge.findViewById<TextView>(R.id.drawer_right_drawable).text.toString())
    }

    @Test
    fun eachDrawerItemOpensItsPageWithItsTitleAndToolbarMenu() {
        val main = openMain()
        val nav = main.findViewById<NavigationView>(R.id.nav_view)
        val pages = listOf(
            Triple(R.id.menu_tracking, "Tracking Requests", TrackingRequests::class.java) to listOf(R.id.action_transparent),
            Triple(R.id.menu_companies, "Companies", CompaniesActivity::class.java) to listOf(R.id.action_add_company, R.id.action_filter_company),
            Triple(R.id.menu_customers, "Customers", CustomerActivity::class.java) to listOf(R.id.action_add_customer, R.id.action_filter_customer),
            Triple(R.id.menu_kpi, "KPI Ranking", KpiRanking::class.java) to listOf(R.id.action_ranking_record, R.id.action_ranking_filter),
            Triple(R.id.menu_settings, "Settings", Setting::class.java) to listOf(R.id.action_setting_edit_profile),
            Triple(R.id.menu_incoming_appointments, "Incoming Appointment \n Show All", IncomingAppointmentActivity::class.java)
                to listOf(R.id.action_filter_incoming_appointment, R.id.action_filter_today))
        // Pages are visited in this order on one screen, so each check also covers leaving the
        // page before it; the incoming-appointment page comes last, back where the screen started.
        for ((page, items) in pages) {
            main.onNavigationItemSelected(nav.menu.findItem(page.first))
            // Waits for the page's fragment to be shown and for the window flag with value 16 to
            // be clear before the title and toolbar are read.
            waitUntil { page.third.isInstance(shown(main)) && main.window.attributes.flags and 16 == 0 }
            assertEquals(page.second, title(main))
            for (item in items) assertNotNull(MainActivity.main_menu!!.findItem(item))
            // Today must belong to the incoming-appointment page alone, so every other page checks
            // that it is gone from the toolbar.
            if (page.first != R.id.menu_incoming_appointments) assertNull(MainActivity.main_menu!!.findItem(R.id.action_filter_today))
        }
    }

    @Test
    fun incomingFilterItemsReloadTheListWithTheirType() {
        val main = openMain()
        val quantity = { main.findViewById<TextView>(R.id.incoming_appointment_quantity).text.toString() }
        waitUntil { quantity() == incomingTotal("4") }
        for ((item, type, label) in listOf(
            Triple(R.id.action_filter_today, "1", "Today"),
            Triple(R.id.action_filter_this_week, "2", "This Week"),
            Triple(R.id.action_filter_this_month, "3", "This Month"),
            Triple(R.id.action_filter_show_all, "4", "Show All"))) {
            // The request count is taken before each tap so that the wait below needs a new fetch,
            // not a quantity left over from the previous filter that happens to match.
            val before = incomingRequests()
            main.onOptionsItemSelected(MainActivity.main_menu!!.findItem(item))
            // The title is checked without waiting, because it must change as soon as the item is
            // chosen.
            assertEquals("Incoming Appointment \n $label", title(main))
            waitUntil { incomingRequests() > before && quantity() == incomingTotal(type) }
        }
    }

    @Test
    fun lostNetworkShowsTheDialogAndTryAgainReloadsThePageOnceItIsBack() {
        val main = openMain()
        val app = RuntimeEnvironment.getApplication()
        // Sends the platform's connectivity broadcast with the no-connectivity extra set to lost,
        // then idles the main looper so the screen handles it before the next step.
        val network = { lost: Boolean ->
            app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, lost))
            shadowOf(Looper.getMainLooper()).idle()
        }
        network(true)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Network currently not available.\nPlease try again later", shadowOf(dialog).message.toString())
        val before = incomingRequests()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Tapping try again while still offline must bring up a fresh dialog.
        val again = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertNotSame(dialog, again)
        network(false)
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { incomingRequests() > before }
        // Once the network is back, one tap must cause exactly one new incoming-appointment
        // request and leave the same page in place.
        assertEquals(before, incomingRequests() - 1)
        assertTrue(shown(main) is IncomingAppointmentActivity)
    }

    @Test
    fun logOutFromTheDrawerEndsTheSessionAtLogin() {
        val main = openMain()
        // The token is kept before logging out so the old session can be tried against the server
        // afterwards.
        val token = PublicFun.token
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.menu_logout))
        assertTrue(main.isFinishing)
        assertTrue(startedLogin(main))
        assertNull(PreferenceManager.getDefaultSharedPreferences(main).getString("token", null))
        // The logout request may reach the server only after the screen has moved to Login, so the
        // test waits for it in the log.
        waitUntil { server.log.contains("logout") }
        val answer = server.post("sales_person/left-menu", "device_id" to PublicFun.device_id, "token" to token)
        assertEquals(1003, answer.getJSONObject("data").getInt("error_code"))
    }

    @Test
    fun expiredSessionOnTheMainScreenEndsAtLogin() {
        server.signInApp()
        // Logging out on the server before the screen opens means the screen's first requests meet
        // a session that has already ended.
        server.post("sales_person/logout", "device_id" to PublicFun.device_id, "token" to PublicFun.token)
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent().putExtra("page", "incoming_appointment")).setup().get()
        waitUntil { startedLogin(main) }
        assertTrue(main.isFinishing)
        assertEquals("Your session has ended, please sign in again", ShadowToast.getTextOfLatestToast())
        assertNull(PreferenceManager.getDefaultSharedPreferences(main).getString("token", null))
    }

    @Test
    fun grantingTheLocationPermissionAskedForAtStartOpensGetLocation() {
        val main = openMain()
        val asked = shadowOf(main).lastRequestedPermission
        // The two granted results below match the two permissions the screen requests at start-up.
        assertEquals(PublicFun.GPS_SETTING_INTENT, asked.requestCode)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*asked.requestedPermissions)
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertEquals(GetLocation::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun offlineFromTheStartADrawerPageAndItsFilterStillOpen() {
        server.signInApp()
        offline()
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent().putExtra("page", "incoming_appointment")).setup().get()
        // The start-up requests are left to end while offline before the drawer is used, so the
        // page switch and its filter are tried after they have come back.
        letTheRequestsEnd()
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.menu_companies))
        letTheRequestsEnd()
        assertTrue(shown(main) is CompaniesActivity)
        main.onOptionsItemSelected(MainActivity.main_menu!!.findItem(R.id.action_filter_company))
        assertEquals("Companies", title(main))
    }

    @Test
    fun theAppIsInTheForegroundWhileAScreenIsStarted() {
        val app = RuntimeEnvironment.getApplication() as UniversalVariable
        val login = Robolectric.buildActivity(Login::class.java).setup()
        // app_state reads 1 while a screen is started and falls back to 0 once the only open
        // screen is paused and stopped.
        assertEquals(1, app.app_state)
        login.pause().stop()
        assertEquals(0, app.app_state)
    }
}
