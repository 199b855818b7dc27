/*
 * Drives the two-step company edit screen, opened with item 1 of a list row's dialog, and checks
 * what the view, the list and the server show afterwards. openEdit reuses MainActivity when the
 * test has already built one. It builds the edit activity through an ActivityController and waits
 * until the info step shows the chosen company's name. The controller field is what lets a test,
 * and the @After hook, take the screen through pause, stop and destroy. Tests move to the address
 * step with toAddress and submit with save, which waits for the screen to finish.
 */
package my.com.fendatra.sales_assistant

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import my.com.fendatra.sales_assistant.Companies.CompanyEdit.CompaniesEditDialogFragment
import my.com.fendatra.sales_assistant.Companies.CompanyView.CompaniesViewActivity
import my.com.fendatra.sales_assistant.General.Login
import my.com.fendatra.sales_assistant.General.MainActivity
import my.com.fendatra.sales_assistant.General.PublicFun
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CompanyEditTest {

    @get:Rule
    val server = TestServer()

    private lateinit var main: MainActivity
    private lateinit var started: Intent
    /**
     * Set by openEdit or directly by a test. endEdit checks isInitialized because a test may fail
     * before this is assigned.
     */
    private lateinit var controller: ActivityController<CompaniesEditDialogFragment>

    private fun openEdit(name: String): CompaniesEditDialogFragment {
        if (!::main.isInitialized) main = openCompaniesPage(server)
        // Item 1 of the row's dialog starts the edit screen; the returned intent is kept for
        // handBack.
        started = openCompany(main, name, 1)
        controller = Robolectric.buildActivity(CompaniesEditDialogFragment::class.java, started).setup()
        val edit = controller.get()
        // The wait passes only once the name field holds the chosen name, which shows that the
        // company's details have arrived. The ?. covers the time before the view exists.
        waitUntil { edit.findViewById<EditText?>(R.id.companies_edit_info_name)?.text.toString() == name }
        return edit
    }

    /** The device ends a finished activity. */
    private fun close(edit: Activity) {
        // Only a screen that has already finished may be taken down this way.
        assertTrue(edit.isFinishing)
        controller.pause().stop().destroy()
    }

    /** The app's process ends with the test, and the edit screen with it. */
    @After
    fun endEdit() {
        // Skipped when no controller was built or the screen is already destroyed, so no screen is
        // destroyed twice.
        if (::controller.isInitialized && !controller.get().isDestroyed) controller.pause().stop().destroy()
    }

    private fun text(edit: Activity, id: Int, value: String) = edit.findViewById<EditText>(id).setText(value)

    private fun toAddress(edit: Activity) {
        edit.findViewById<Button>(R.id.companies_edit_info_next).performClick()
        waitUntil { edit.findViewById<View?>(R.id.companies_edit_address_create) != null }
    }

    private fun save(edit: Activity) {
        edit.findViewById<Button>(R.id.companies_edit_address_create).performClick()
        waitUntil { edit.isFinishing }
    }

    @Test
    fun editACompanyInTwoStepsTheViewAndTheServerShowTheChanges() {
        val edit = openEdit("Borneo Logistics")
        text(edit, R.id.companies_edit_info_name, "Borneo Freight")
        text(edit, R.id.companies_edit_info_phone, "03-2161 9900")
        selectByName(edit.findViewById(R.id.companies_edit_info_status), "Dormant")
        toAddress(edit)
        // The address step opens with the company's stored address already filled in.
        assertEquals("101 Jalan Tun Razak", edit.findViewById<EditText>(R.id.companies_edit_address_street_1).text.toString())
        text(edit, R.id.companies_edit_address_street_2, "Tower B")
        // Only street 2 was changed; the other address fields are sent as they were loaded.
        save(edit)
        assertEquals("Company Edited", ShadowToast.getTextOfLatestToast())
        handBack(main, started, edit)
        waitForNames(listOf("Acme Supplies", "Borneo Freight", "Penang Electronics")) { companyNames(main) }

        // Item 0 opens the renamed company in CompaniesViewActivity.
        val view = Robolectric.buildActivity(CompaniesViewActivity::class.java, openCompany(main, "Borneo Freight", 0)).setup().get()
        assertEquals("Status: Dormant", view.findViewById<TextView>(R.id.companies_view_status).text.toString())
        // The phone is on the Info tab, so that tab is selected before the phone is read.
        view.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.btm_nav_bar_info
        assertEquals("03-2161 9900", view.findViewById<TextView>(R.id.view_info_phone).text.toString())
        val held = serverCompanies(server)["Borneo Freight"]!!
        assertEquals("Dormant 03-2161 9900", held.getString("status") + " " + held.getString("phone"))
        // Street 1, postcode, city, state and country are kept; only street 2 is now "Tower B".
        assertEquals("101 Jalan Tun Razak, Tower B, 50400 Kuala Lumpur, Kuala Lumpur, Malaysia", held.getString("address"))
    }

    @Test
    fun systemBackOnTheAddressStepReturnsToTheInfoStep() {
        val edit = openEdit("Acme Supplies")
        text(edit, R.id.companies_edit_info_phone, "03-7865 0000")
        toAddress(edit)
        // The action bar title names the current step on its second line.
        assertEquals("Edit Company\nAddress Part", edit.findViewById<TextView>(R.id.action_bar_title).text.toString())
        edit.onBackPressed()
        // Back returns to the info step: its next button shows again and the screen stays open.
        waitUntil { edit.findViewById<View?>(R.id.companies_edit_info_next) != null }
        assertEquals("Edit Company\nInfo Part", edit.findViewById<TextView>(R.id.action_bar_title).text.toString())
        assertFalse(edit.isFinishing)
    }

    @Test
    fun aNetworkFailureOnSaveClosesTheLoadingWindowAndKeepsTheForm() {
        val edit = openEdit("Acme Supplies")
        toAddress(edit)
        // offline() is called on the address step, so the save request is sent after it.
        offline()
        edit.findViewById<Button>(R.id.companies_edit_address_create).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Something Goes Wrong, Please Try Again!" }
        // The loading dialog is read through the address fragment held statically on the activity
        // class. It must be closed once the failure toast appears.
        assertFalse(CompaniesEditDialogFragment.companies_edit_address_fragment.loadingDialog!!.isShowing)
        assertFalse(edit.isFinishing)
    }

    @Test
    fun anExpiredSessionOnSaveEndsAtLogin() {
        val edit = openEdit("Acme Supplies")
        toAddress(edit)
        // The session is logged out on the server before save, so save sends a token the server no
        // longer accepts.
        server.post("sales_person/logout", "device_id" to PublicFun.device_id, "token" to PublicFun.token)
        save(edit)
        handBack(main, started, edit)
        // MainActivity finishes only after it receives the edit screen's result, and it then
        // starts Login.
        waitUntil { main.isFinishing }
        assertEquals(Login::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun openedOfflineTheScreenStaysAndBackLeavesIt() {
        main = openCompaniesPage(server)
        started = openCompany(main, "Acme Supplies", 1)
        // offline() comes after the Edit tap but before the screen is built, so the screen's
        // loading requests run after it.
        offline()
        controller = Robolectric.buildActivity(CompaniesEditDialogFragment::class.java, started).setup()
        letTheRequestsEnd()
        assertFalse(controller.get().isFinishing)
        controller.get().onBackPressed()
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun theFirstTapOnTheLogoAsksForStorage() {
        val edit = openEdit("Acme Supplies")
        edit.findViewById<View>(R.id.companies_edit_info_image).performClick()
        // Both storage permissions are asked for on the first tap; comparing sets ignores their
        // order.
        assertEquals(setOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            shadowOf(edit).lastRequestedPermission.requestedPermissions.toSet())
    }
}
