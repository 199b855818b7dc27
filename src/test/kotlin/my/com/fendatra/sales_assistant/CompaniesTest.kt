/*
 * Tests the companies page of MainActivity. It covers the list fetched from the server with
 * status, logo and pull-to-refresh, and rows that start either the company view or its edit
 * screen. It also covers the filter dialog by status, name and distance, where distance is
 * measured from the device location or from the point picked in GetLocation at first start. The
 * empty, ended-session and offline answers are covered as well. Each test waits on the names shown
 * in the list rather than on request timing.
 */
package my.com.fendatra.sales_assistant

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import my.com.fendatra.sales_assistant.Companies.CompanyEdit.CompaniesEditDialogFragment
import my.com.fendatra.sales_assistant.Companies.CompanyView.CompaniesViewActivity
import my.com.fendatra.sales_assistant.General.GetLocation
import my.com.fendatra.sales_assistant.General.Login
import my.com.fendatra.sales_assistant.General.MainActivity
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.Object.CompaniesActivityObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class CompaniesTest {

    @get:Rule
    val server = TestServer()

    /**
     * The three seeded company names, in the order the list shows them.
     */
    private val all = listOf("Acme Supplies", "Borneo Logistics", "Penang Electronics")

    @Test
    fun companiesPageListsTheServersCompaniesWithStatusAndLogoAndPullToRefreshReloads() {
        val main = openCompaniesPage(server)
        waitForNames(all) { companyNames(main) }
        val acme = rowViews(main.findViewById(R.id.companies_rv))[0]
        assertEquals("Status : Active", acme.findViewById<TextView>(R.id.companies_rv_row_status).text.toString())
        // The logo becomes a BitmapDrawable once its image has been fetched from the server, which
        // the log then records.
        waitUntil { acme.findViewById<ImageView>(R.id.companies_rv_row_logo).drawable is BitmapDrawable }
        assertTrue(server.log.contains("/img/company.png"))

        // A company created directly on the server must show up after onRefresh, in its place
        // among the others.
        server.post("company/create", "token" to PublicFun.token, "name" to "Cahaya Foods", "status_id" to "1",
            "country_id" to "1", "state_id" to "2")
        companiesFragment(main).onRefresh()
        waitForNames(listOf("Acme Supplies", "Borneo Logistics", "Cahaya Foods", "Penang Electronics")) { companyNames(main) }
    }

    @Test
    fun aRowOpensTheCompanysViewAndItsEditScreen() {
        val main = openCompaniesPage(server)
        // The third argument picks the row action: 0 starts the company view and 1 starts the edit
        // screen, each given the company under the "result" extra.
        val view = openCompany(main, "Borneo Logistics", 0)
        assertEquals(CompaniesViewActivity::class.java.name, view.component!!.className)
        assertEquals("Borneo Logistics", (view.getSerializableExtra("result") as CompaniesActivityObject).name)
        val edit = openCompany(main, "Penang Electronics", 1)
        assertEquals(CompaniesEditDialogFragment::class.java.name, edit.component!!.className)
        assertEquals("Penang Electronics", (edit.getSerializableExtra("result") as CompaniesActivityObject).name)
    }

    @Test
    fun filterByStatusNameOrDistanceNarrowsTheList() {
        // The device location is set before the page opens, so distances are measured from it.
        setDeviceLocation(5.4141, 100.3288)
        val main = openCompaniesPage(server)
        val dialog = openFilter(main)
        val status = dialog.findViewById<Spinner>(R.id.company_filter_status)

        selectByName(status, "Active")
        dialog.findViewById<Button>(R.id.company_filter_apply).performClick()
        waitForNames(listOf("Acme Supplies")) { companyNames(main) }

        openFilter(main)
        // "None" removes the status filter, and the lowercase "borneo" still matches, so the name
        // search ignores case.
        selectByName(status, "None")
        dialog.findViewById<EditText>(R.id.company_filter_company_name).setText("borneo")
        dialog.findViewById<Button>(R.id.company_filter_apply).performClick()
        waitForNames(listOf("Borneo Logistics")) { companyNames(main) }

        openFilter(main)
        dialog.findViewById<EditText>(R.id.company_filter_company_name).setText("")
        // With the name cleared, a distance of 50 keeps only the company at the device's own
        // point, which is shown as 0.00 KM.
        dialog.findViewById<SeekBar>(R.id.company_filter_distance).progress = 50
        dialog.findViewById<Button>(R.id.company_filter_apply).performClick()
        waitForNames(listOf("Penang Electronics")) { companyNames(main) }
        val penang = rowViews(main.findViewById(R.id.companies_rv))[0]
        assertEquals("0.00 KM", penang.findViewById<TextView>(R.id.companies_rv_row_distance).text.toString())
    }

    @Test
    fun theDistanceFilterMeasuresFromThePointPickedAtTheFirstStart() {
        val main = CustomerViewRun.openMain(server)
        val asked = shadowOf(main).lastRequestedPermission
        setDeviceLocation(3.1579, 101.7116)
        // Both requested permissions are answered with 0, the granted value, which leads main to
        // start GetLocation for result.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(0, 0))
        val started = shadowOf(main).nextStartedActivityForResult.intent
        val map = Robolectric.buildActivity(GetLocation::class.java, started).setup().get()
        map.map_fragment!!.requireView().performClick()
        map.findViewById<TextView>(R.id.location_get_submit).performClick()
        // The point picked on the map is handed back to main, and the distance filter of 50 then
        // measures from it, keeping two companies.
        handBack(main, started, map)
        showCompanies(main)
        openFilter(main).findViewById<SeekBar>(R.id.company_filter_distance).progress = 50
        main.dialog_company_filter!!.findViewById<Button>(R.id.company_filter_apply).performClick()
        waitForNames(listOf("Acme Supplies", "Borneo Logistics")) { companyNames(main) }
    }

    @Test
    fun anEmptyAnswerShowsTheEmptyRow() {
        val main = openCompaniesPage(server)
        val dialog = openFilter(main)
        dialog.findViewById<EditText>(R.id.company_filter_company_name).setText("no such company")
        dialog.findViewById<Button>(R.id.company_filter_apply).performClick()
        // A name that matches nothing shows a single "(empty)" row, with its no_result button
        // hidden.
        waitForNames(listOf("(empty)")) { companyNames(main) }
        val empty = rowViews(main.findViewById<RecyclerView>(R.id.companies_rv))[0]
        assertEquals(View.GONE, empty.findViewById<Button>(R.id.no_result_button).visibility)
    }

    @Test
    fun anExpiredSessionOnReloadEndsAtLogin() {
        val main = openCompaniesPage(server)
        // Ending the session on the server makes the next refresh finish main and start Login.
        server.post("sales_person/logout", "device_id" to PublicFun.device_id, "token" to PublicFun.token)
        companiesFragment(main).onRefresh()
        waitUntil { main.isFinishing }
        assertEquals(Login::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun anOfflineReloadLeavesThePageUsable() {
        val main = openCompaniesPage(server)
        // An offline refresh leaves the list empty, but main stays open.
        offline()
        companiesFragment(main).onRefresh()
        letTheRequestsEnd()
        assertEquals(0, main.findViewById<RecyclerView>(R.id.companies_rv).childCount)
        assertFalse(main.isFinishing)
    }

    private fun openFilter(main: MainActivity): android.app.Dialog {
        // The filter dialog is opened through the options item; main keeps the dialog, so later
        // calls reuse the same instance.
        main.onOptionsItemSelected(RoboMenuItem(R.id.action_filter_company))
        waitUntil { main.dialog_company_filter!!.isShowing }
        return main.dialog_company_filter!!
    }
}
