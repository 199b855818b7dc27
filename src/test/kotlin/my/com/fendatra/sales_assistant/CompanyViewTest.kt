/*
 * Checks the company view screen: its header, its Info and Location tabs with the map marker, and
 * its Customers tab. On that tab it covers the bottom sheet each row opens, removing a customer,
 * the person-in-charge mark and the choose-customers screen. openView places the device at Acme
 * Supplies' coordinates, opens the chosen company with item 0, switches to the Customers tab and
 * waits until it shows rows. The row helpers count only rows that have views, which the tall
 * screen setting provides. companyCustomers asks the server directly, so tests can compare the
 * screen with what the server holds.
 */
package my.com.fendatra.sales_assistant

import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.Marker
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import my.com.fendatra.sales_assistant.Companies.CompanyView.CompaniesViewActivity
import my.com.fendatra.sales_assistant.Companies.CompanyView.CompaniesViewCustomersChooseCustomers
import my.com.fendatra.sales_assistant.Companies.CompanyView.CompaniesViewCustomersFragment
import my.com.fendatra.sales_assistant.Customer.CustomerView.CustomerView
import my.com.fendatra.sales_assistant.Object.CustomerObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** A tall screen, so that a company's rows and its add-customer row all show. */
@Config(qualifiers = "h900dp")
@RunWith(RobolectricTestRunner::class)
class CompanyViewTest {

    @get:Rule
    val server = TestServer()

    private fun openView(name: String): CompaniesViewActivity {
        // The Acme Supplies marker is checked against these coordinates, so its distance reads
        // 0.00 KM. They are set before the view is built so that the view can read them.
        setDeviceLocation(3.1073, 101.6367)
        val main = openCompaniesPage(server)
        val view = Robolectric.buildActivity(CompaniesViewActivity::class.java, openCompany(main, name, 0)).setup().get()
        // The Customers tab is selected here; tests that read other tabs select those again.
        view.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.btm_nav_bar_customers
        waitUntil { customerNames(view).isNotEmpty() }
        return view
    }

    /**
     * requireView throws if the customers fragment has no view yet.
     */
    private fun customersList(view: CompaniesViewActivity) =
        (view.companies_view_customers_fragment as CompaniesViewCustomersFragment).requireView()
            .findViewById<RecyclerView>(R.id.view_customers_rv)

    /** The customer rows of the Customers tab by name, "(add)" for the trailing add-customer row. */
    private fun customerNames(view: CompaniesViewActivity) = rowViews(customersList(view)).map {
        // Only the add-customer row lacks a name view, so a missing name marks that row.
        it.findViewById<TextView>(R.id.view_customers_row_name)?.text?.toString() ?: "(add)"
    }

    /**
     * Throws if no row that has a view carries the name.
     */
    private fun customerRow(view: CompaniesViewActivity, name: String) = rowViews(customersList(view))
        .first { it.findViewById<TextView>(R.id.view_customers_row_name)?.text?.toString() == name }

    /** Taps a customer row and returns the bottom sheet it opens. */
    private fun tapCustomer(view: CompaniesViewActivity, name: String): BottomSheetDialog {
        customerRow(view, name).performClick()
        // The cast fails unless the row tap made a BottomSheetDialog the latest dialog.
        return ShadowDialog.getLatestDialog() as BottomSheetDialog
    }

    private fun sheetName(sheet: BottomSheetDialog) =
        sheet.findViewById<TextView>(R.id.companies_view_customers_dialog_name)!!.text.toString()

    /**
     * Posts the signed-in token to the server and turns its "data" array into a list of objects in
     * the server's order. Below, "1" is paired with Acme Supplies and "3" with Penang Electronics.
     */
    private fun companyCustomers(id: String) = server.post("company/$id/customers", "token" to my.com.fendatra.sales_assistant.General.PublicFun.token)
        .getJSONArray("data").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    @Test
    fun viewShowsTheCompanyWithItsInfoLocationMapMarkerAndCustomers() {
        val view = openView("Acme Supplies")
        assertEquals("Acme Supplies", view.findViewById<TextView>(R.id.companies_view_company_name).text.toString())
        assertEquals("Status: Active", view.findViewById<TextView>(R.id.companies_view_status).text.toString())
        // The logo counts as loaded once its view holds a BitmapDrawable.
        waitUntil { view.findViewById<android.widget.ImageView>(R.id.companies_view_logo).drawable is BitmapDrawable }

        view.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.btm_nav_bar_info
        assertEquals(listOf("www.acme-supplies.example", "03-7865 1200", "03-7865 1201", "hello@acme-supplies.example", "Office supplies distributor"),
            listOf(R.id.view_info_website, R.id.view_info_phone, R.id.view_info_fax, R.id.view_info_email, R.id.view_info_note)
                .map { view.findViewById<TextView>(it).text.toString() })

        view.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.btm_nav_bar_location
        assertEquals("23 Jalan 14/20, Seksyen 14, 46100 Petaling Jaya, Selangor, Malaysia",
            view.findViewById<TextView>(R.id.view_location_address).text.toString())
        // The device stands at the company's own position, so the distance is 0.00 KM.
        assertEquals("Distance: 0.00 KM", view.findViewById<TextView>(R.id.view_location_distance).text.toString())
        val mapFragment = view.companies_view_location_fragment.childFragmentManager
            .findFragmentById(R.id.view_location_google_map) as SupportMapFragment
        var tapped: Marker? = null
        // The listener records the tapped marker and returns true to consume the tap.
        mapFragment.getMapAsync { map -> map.setOnMarkerClickListener(GoogleMap.OnMarkerClickListener { tapped = it; true }) }
        // The tap on the map fragment's view must reach the listener. The marker it records
        // carries the company's name and latitude.
        mapFragment.requireView().performClick()
        assertEquals("Acme Supplies", tapped!!.title)
        assertEquals(3.1073, tapped!!.position.latitude, 1e-6)

        // Two customers in this order, then the add row.
        assertEquals(listOf("Farid Hassan", "Mei Ling Wong", "(add)"), customerNames(view))
    }

    @Test
    fun aCustomerOfTheCompanyOpensInCustomerView() {
        val view = openView("Acme Supplies")
        val sheet = tapCustomer(view, "Mei Ling Wong")
        sheet.findViewById<View>(R.id.companies_view_customers_dialog_view)!!.performClick()
        var started: android.content.Intent? = null
        // The started intent is assigned inside the condition, since the start may come later than
        // the click.
        waitUntil { started = shadowOf(view).nextStartedActivityForResult?.intent; started != null }
        assertEquals(CustomerView::class.java.name, started!!.component!!.className)
        // The customer arrives as a Serializable extra under "result".
        val customer = started!!.getSerializableExtra("result") as CustomerObject
        assertEquals("Mei Ling Wong Office Administrator", customer.first_name + " " + customer.last_name + " " + customer.position)
    }

    @Test
    fun removingACustomerLeavesTheCompanyAndTheRowBelowStillOpensItsOwnCustomer() {
        val view = openView("Acme Supplies")
        tapCustomer(view, "Farid Hassan").findViewById<View>(R.id.companies_view_customers_dialog_remove)!!.performClick()
        // The removed customer's row goes and the row below moves up.
        waitForNames(listOf("Mei Ling Wong", "(add)")) { customerNames(view) }
        assertEquals("Customer Removed", ShadowToast.getTextOfLatestToast())
        // The server now lists only the remaining customer for company "1".
        assertEquals(listOf("Mei Ling Wong"), companyCustomers("1").map { it.getString("name") })
        // After the shift, tapping Mei Ling Wong's row must open a sheet for her, not for the
        // customer who held that position before.
        assertEquals("Mei Ling Wong", sheetName(tapCustomer(view, "Mei Ling Wong")))
    }

    @Test
    fun markingThePersonInChargeIsHeldByTheServerAndShownOnTheRow() {
        val view = openView("Acme Supplies")
        // Tapping a row's pic view marks that customer as person in charge.
        customerRow(view, "Mei Ling Wong").findViewById<View>(R.id.view_customers_row_pic).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Person In Charge Updated" }
        // In the server's order, Farid Hassan is now "0" and Mei Ling Wong "1".
        assertEquals(listOf("0", "1"), companyCustomers("1").map { it.getString("is_person_in_charge") })
        val yellow = ContextCompat.getColor(view, R.color.colorYellow)
        // colorYellow marks the person in charge, so Farid Hassan's row loses it and Mei Ling
        // Wong's gains it.
        waitUntil { customerRow(view, "Farid Hassan").findViewById<TextView>(R.id.view_customers_row_drawable).currentTextColor != yellow }
        assertEquals(yellow, customerRow(view, "Mei Ling Wong").findViewById<TextView>(R.id.view_customers_row_drawable).currentTextColor)
    }

    @Test
    fun choosingCustomersAddsAndRemovesThemAndTheCompanyListStaysCurrent() {
        val view = openView("Penang Electronics")
        // Penang Electronics starts with one customer, and the choose screen is expected to list a
        // single candidate.
        assertEquals(listOf("Ravi Kumar", "(add)"), customerNames(view))
        rowViews(customersList(view)).last().performClick()
        val choose = Robolectric.buildActivity(CompaniesViewCustomersChooseCustomers::class.java,
            shadowOf(view).nextStartedActivity).setup().get()
        val list = choose.findViewById<RecyclerView>(R.id.choose_customers_rv)
        waitUntil { rowViews(list).isNotEmpty() }
        // single() fails unless the choose list shows exactly one row.
        val siti = rowViews(list).single()
        assertEquals("Siti Aminah", siti.findViewById<TextView>(R.id.view_customers_choose_customers_row_name).text.toString())

        // Tapping the row's drawable adds the customer, and the Customers tab refreshes while the
        // choose screen is still open.
        siti.findViewById<View>(R.id.view_customers_choose_customers_row_drawable).performClick()
        waitForNames(listOf("Ravi Kumar", "Siti Aminah", "(add)")) { customerNames(view) }
        assertEquals(listOf("Ravi Kumar", "Siti Aminah"), companyCustomers("3").map { it.getString("name") })

        // The same single row stays in the list once chosen, and tapping it again removes the
        // customer.
        rowViews(list).single().findViewById<View>(R.id.view_customers_choose_customers_row_drawable).performClick()
        waitForNames(listOf("Ravi Kumar", "(add)")) { customerNames(view) }
        assertEquals(listOf("Ravi Kumar"), companyCustomers("3").map { it.getString("name") })

        // A third tap adds her back before the choose screen is left.
        rowViews(list).single().findViewById<View>(R.id.view_customers_choose_customers_row_drawable).performClick()
        waitForNames(listOf("Ravi Kumar", "Siti Aminah", "(add)")) { customerNames(view) }
        choose.findViewById<View>(R.id.action_bar_back).performClick()
        // Each row must open a sheet for its own customer after the list changed beneath it.
        assertEquals("Siti Aminah", sheetName(tapCustomer(view, "Siti Aminah")))
        assertEquals("Ravi Kumar", sheetName(tapCustomer(view, "Ravi Kumar")))
    }

    @Test
    fun offlineTheCustomersTabAndTheChoiceOfCustomersStayUsable() {
        val view = openView("Acme Supplies")
        rowViews(customersList(view)).last().performClick()
        val toChoose = shadowOf(view).nextStartedActivity
        val choose = Robolectric.buildActivity(CompaniesViewCustomersChooseCustomers::class.java, toChoose).setup().get()
        val list = choose.findViewById<RecyclerView>(R.id.choose_customers_rv)
        waitUntil { rowViews(list).isNotEmpty() }
        // offline() comes after the choose list has loaded, so only the later taps and loads run
        // after it.
        offline()
        rowViews(list).first().findViewById<View>(R.id.view_customers_choose_customers_row_drawable).performClick()
        letTheRequestsEnd()
        // A second choose screen is built from the same intent, so that its first load also runs
        // after offline().
        Robolectric.buildActivity(CompaniesViewCustomersChooseCustomers::class.java, toChoose).setup()
        letTheRequestsEnd()
        choose.findViewById<View>(R.id.action_bar_back).performClick()

        tapCustomer(view, "Farid Hassan").findViewById<View>(R.id.companies_view_customers_dialog_remove)!!.performClick()
        letTheRequestsEnd()
        customerRow(view, "Mei Ling Wong").findViewById<View>(R.id.view_customers_row_pic).performClick()
        letTheRequestsEnd()
        // None of the actions taken after offline() changed the list, and the view stays open.
        assertEquals(listOf("Farid Hassan", "Mei Ling Wong", "(add)"), customerNames(view))
        assertFalse(view.isFinishing)
    }

    @Test
    fun theCustomersTabMadeAgainShowsItsRows() {
        val view = openView("Acme Supplies")
        val fragment = view.companies_view_customers_fragment
        // Detach and then attach destroy and recreate the fragment's view; commitNow applies each
        // change at once.
        view.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        view.supportFragmentManager.beginTransaction().attach(fragment).commitNow()
        letTheRequestsEnd()
        assertEquals(listOf("Farid Hassan", "Mei Ling Wong", "(add)"), customerNames(view))
    }

    @Test
    fun leavingTheViewWhileItLoadsClosesItsLoadingWindow() {
        val main = openCompaniesPage(server)
        val controller = Robolectric.buildActivity(CompaniesViewActivity::class.java, openCompany(main, "Acme Supplies", 0)).setup()
        // The loading dialog is showing as soon as setup returns.
        assertTrue(controller.get().loadingDialog!!.isShowing)
        controller.pause().stop().destroy()
        // Destroying the activity while it loads must dismiss the dialog.
        assertFalse(controller.get().loadingDialog!!.isShowing)
        // The pending requests are left to end after the screen is gone.
        letTheRequestsEnd()
    }
}
