package my.com.fendatra.sales_assistant

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import my.com.fendatra.sales_assistant.Companies.CompaniesActivity
import my.com.fendatra.sales_assistant.General.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** Signs in, opens MainActivity as Login does and picks "Companies" in the drawer once the page has loaded. */
internal fun openCompaniesPage(server: TestServer): MainActivity {
    server.signInApp()
    return showCompanies(Robolectric.buildActivity(MainActivity::class.java,
        Intent().putExtra("page", "incoming_appointment")).setup().get())
}

/** Picks "Companies" in [main]'s drawer once the page has loaded. */
internal fun showCompanies(main: MainActivity): MainActivity {
    // A fresh process: the list's filters start empty.
    CompaniesActivity.filter_company_name = ""
    CompaniesActivity.filter_company_status_id = 0
    CompaniesActivity.filter_company_distance = 0
    waitUntil { main.dialog_company_filter != null && main.dialog_customer_filter != null }
    val nav = main.findViewById<NavigationView>(R.id.nav_view)
    main.onNavigationItemSelected(nav.menu.findItem(R.id.menu_companies))
    waitUntil { companyNames(main).isNotEmpty() }
    return main
}

internal fun companiesFragment(main: MainActivity) =
    main.supportFragmentManager.findFragmentByTag("4") as CompaniesActivity

internal fun rowViews(rv: RecyclerView) = (0 until (rv.adapter?.itemCount ?: 0)).mapNotNull {
    rv.findViewHolderForAdapterPosition(it)?.itemView
}

/** The names the company list shows, or "(empty)" for the empty row. */
internal fun companyNames(main: MainActivity): List<String> =
    rowViews(main.findViewById(R.id.companies_rv)).map {
        it.findViewById<TextView>(R.id.companies_rv_row_name)?.text?.toString() ?: "(empty)"
    }

internal fun waitForNames(expected: List<String>, names: () -> List<String>) {
    try {
        waitUntil { names() == expected }
    } catch (e: AssertionError) {
        assertEquals(expected, names())
    }
}

/** Taps the company row with [name] and picks [item] ("View" or "Edit"); returns the started intent. */
internal fun openCompany(main: MainActivity, name: String, item: Int): Intent {
    val rows = rowViews(main.findViewById(R.id.companies_rv))
    rows.first { it.findViewById<TextView>(R.id.companies_rv_row_name).text.toString() == name }.performClick()
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
    return shadowOf(main).nextStartedActivityForResult.intent
}

/** Hands the result of a finished child activity back to the activity that started it. */
internal fun handBack(parent: Activity, started: Intent, child: Activity) {
    shadowOf(parent).receiveResult(started, shadowOf(child).resultCode, shadowOf(child).resultIntent)
}

/** The device's last known network location. */
internal fun setDeviceLocation(lat: Double, lng: Double) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_COARSE_LOCATION)
    val location = Location(LocationManager.NETWORK_PROVIDER).apply { latitude = lat; longitude = lng }
    shadowOf(app.getSystemService(LocationManager::class.java))
        .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location)
}

/** A picture file as the picker hands it back: its path under "getCategory_Pic". */
internal fun pickedPicture(width: Int, height: Int): Intent {
    val file = File.createTempFile("logo", ".png")
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Intent().putExtra("getCategory_Pic", file.absolutePath)
}

internal fun bitmapWidth(image: ImageView): Int = (image.drawable as? BitmapDrawable)?.bitmap?.width ?: -1

/** The companies the server lists for the signed-in sales person, by name. */
internal fun serverCompanies(server: TestServer): Map<String, JSONObject> {
    val list = server.post("sales_person/companies/1", "device_id" to "", "token" to my.com.fendatra.sales_assistant.General.PublicFun.token)
        .getJSONObject("data").getJSONArray("companies")
    return (0 until list.length()).map { list.getJSONObject(it) }.associateBy { it.getString("name") }
}

/** Selects the spinner row whose "name" is [name], as a tap on it does. */
internal fun selectByName(spinner: Spinner, name: String) {
    val position = (0 until spinner.count).first { (spinner.adapter.getItem(it) as Map<*, *>)["name"] == name }
    spinner.setSelection(position)
    waitUntil { spinner.selectedItemPosition == position }
}
