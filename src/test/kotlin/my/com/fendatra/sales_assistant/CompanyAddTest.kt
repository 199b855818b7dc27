/*
 * Drives the two-step company add screen under Robolectric against a TestServer rule. openAdd
 * signs in, opens the companies page, taps the add action and builds the add activity from the
 * intent MainActivity started for a result. The helpers then fill the info step, move on with the
 * next button (toAddress), and fill and submit the address step (create), waiting until the screen
 * finishes. Tests hand the add screen's result back to MainActivity where needed, then check the
 * toast, the list of names and what the server holds. openAdd sets the main and started fields
 * that handBack reads later, so openAdd must run first.
 */
package my.com.fendatra.sales_assistant

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import my.com.fendatra.sales_assistant.Companies.CompanyAdd.CompanyAddDialogFragment
import my.com.fendatra.sales_assistant.General.BrowsePicForOne
import my.com.fendatra.sales_assistant.General.Login
import my.com.fendatra.sales_assistant.General.MainActivity
import my.com.fendatra.sales_assistant.General.PublicFun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CompanyAddTest {

    @get:Rule
    val server = TestServer()

    /**
     * Both storage permissions. Tests grant them up front when the picker must open without a
     * prompt, and compare them as a set when the request itself is checked.
     */
    private val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    private lateinit var main: MainActivity
    private lateinit var started: Intent

    private fun openAdd(): CompanyAddDialogFragment {
        main = openCompaniesPage(server)
        main.onOptionsItemSelected(RoboMenuItem(R.id.action_add_company))
        // Kept so that handBack can pair the add screen's result with the request MainActivity
        // made.
        started = shadowOf(main).nextStartedActivityForResult.intent
        val add = Robolectric.buildActivity(CompanyAddDialogFragment::class.java, started).setup().get()
        // The name field exists only once the screen has built its info step; until then
        // findViewById gives null.
        waitUntil { add.findViewById<EditText?>(R.id.company_add_info_name) != null }
        return add
    }

    private fun text(add: Activity, id: Int, value: String) = add.findViewById<EditText>(id).setText(value)

    private fun toAddress(add: Activity, name: String) {
        text(add, R.id.company_add_info_name, name)
        add.findViewById<Button>(R.id.company_add_info_next).performClick()
        // The create button exists only on the address step, so its presence shows that the move
        // from the info step has happened.
        waitUntil { add.findViewById<View?>(R.id.company_add_address_create) != null }
    }

    /**
     * Picks country and state by the spinner rows' "name" entries, fills the four text fields with
     * fixed values and taps create. With leave set, back is pressed straight after the tap, before
     * the wait on isFinishing.
     */
    private fun create(add: Activity, country: String, state: String, leave: Boolean = false) {
        selectByName(add.findViewById(R.id.company_add_address_country), country)
        selectByName(add.findViewById(R.id.company_add_address_state), state)
        text(add, R.id.company_add_address_street_1, "7 Jalan Raja Chulan")
        text(add, R.id.company_add_address_street_2, "Level 3")
        text(add, R.id.company_add_address_city, "Kuala Lumpur")
        text(add, R.id.company_add_address_postcode, "50200")
        add.findViewById<Button>(R.id.company_add_address_create).performClick()
        if (leave) add.onBackPressed()
        waitUntil { add.isFinishing }
    }

    @Test
    fun addACompanyInTwoStepsTheListShowsItAndTheServerHoldsIt() {
        // Granted before the tap, so the logo tap opens BrowsePicForOne directly instead of asking
        // for storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*storage)
        val add = openAdd()
        add.findViewById<View>(R.id.company_add_info_image).performClick()
        val picker = shadowOf(add).nextStartedActivityForResult.intent
        assertEquals(BrowsePicForOne::class.java.name, picker.component!!.className)
        // The picker's answer is the path of a 7 by 5 PNG under "getCategory_Pic". The wait below
        // passes once the logo view holds a bitmap 7 wide; bitmapWidth gives -1 for a view with no
        // bitmap.
        shadowOf(add).receiveResult(picker, Activity.RESULT_OK, pickedPicture(7, 5))
        waitUntil { bitmapWidth(add.findViewById(R.id.company_add_info_image)) == 7 }
        selectByName(add.findViewById(R.id.company_add_info_status), "Key Account")
        text(add, R.id.company_add_info_website, "www.cahaya.example")
        text(add, R.id.company_add_info_phone, "03-2000 1000")
        text(add, R.id.company_add_info_fax, "03-2000 1001")
        text(add, R.id.company_add_info_email, "hello@cahaya.example")
        text(add, R.id.company_add_info_note, "Met at the food fair")
        toAddress(add, "Cahaya Foods")
        create(add, "Malaysia", "Kuala Lumpur")

        // The toast is read before handBack, while the add screen's result is still held only on
        // its shadow.
        assertEquals("Company Added", ShadowToast.getTextOfLatestToast())
        handBack(main, started, add)
        // The new name must appear among the three companies the list held before. waitForNames
        // ends in an equality assertion if the list never matches.
        waitForNames(listOf("Acme Supplies", "Borneo Logistics", "Cahaya Foods", "Penang Electronics")) { companyNames(main) }
        val held = serverCompanies(server)["Cahaya Foods"]!!
        assertEquals("Key Account", held.getString("status"))
        // The five info fields are joined with spaces so that one assertion covers them all, with
        // the phone "03-2000 1000" first and the note last.
        assertEquals("03-2000 1000 03-2000 1001 hello@cahaya.example www.cahaya.example Met at the food fair",
            listOf("phone", "fax", "email", "website", "note").joinToString(" ") { held.getString(it) })
        // The server keeps the address as one comma-separated string: street 1, street 2, postcode
        // with city, state, country.
        assertEquals("7 Jalan Raja Chulan, Level 3, 50200 Kuala Lumpur, Kuala Lumpur, Malaysia", held.getString("address"))
        assertTrue(held.getString("logo").contains("/files/"))
    }

    @Test
    fun blankNameOrAddressIsRefusedAndNothingIsSent() {
        val add = openAdd()
        // Next is tapped while the name is still empty, so the info step must refuse it.
        add.findViewById<Button>(R.id.company_add_info_next).performClick()
        assertEquals("Name Cannot Be Empty", add.findViewById<EditText>(R.id.company_add_info_name).error)
        // No fragment tagged "2" may exist after the refused tap.
        assertNull(add.supportFragmentManager.findFragmentByTag("2"))

        toAddress(add, "Cahaya Foods")
        // Create is tapped with the address step's four text fields left empty.
        add.findViewById<Button>(R.id.company_add_address_create).performClick()
        for (id in listOf(R.id.company_add_address_street_1, R.id.company_add_address_street_2,
                R.id.company_add_address_city, R.id.company_add_address_postcode)) {
            assertTrue(add.findViewById<EditText>(id).error.endsWith("Cannot Be Empty"))
        }
        waitUntil { true }
        // Neither refused form reached the server: its log holds no create request.
        assertFalse(server.log.contains("company/create"))
        assertFalse(add.isFinishing)
    }

    @Test
    fun aRefusalShowsTheServersMessageAndOnlyAnExpiredSessionLogsOut() {
        var add = openAdd()
        toAddress(add, "Cahaya Foods")
        // The server refuses Singapore paired with Selangor. The screen still finishes, shows the
        // server's message as a toast and returns action "0", which leaves MainActivity open.
        create(add, "Singapore", "Selangor")
        assertEquals("The state is not in the chosen country", ShadowToast.getTextOfLatestToast())
        assertEquals("0", shadowOf(add).resultIntent.getStringExtra("action"))
        handBack(main, started, add)
        assertFalse(main.isFinishing)

        main.onOptionsItemSelected(RoboMenuItem(R.id.action_add_company))
        started = shadowOf(main).nextStartedActivityForResult.intent
        // The second add screen is built by hand because openAdd would sign in again and replace
        // main with a fresh companies page.
        add = Robolectric.buildActivity(CompanyAddDialogFragment::class.java, started).setup().get()
        waitUntil { add.findViewById<EditText?>(R.id.company_add_info_name) != null }
        toAddress(add, "Cahaya Foods")
        // The session is logged out on the server before create, so the create request goes out
        // with a token the server no longer holds. The add screen then returns action "1", and
        // MainActivity finishes and starts Login.
        server.post("sales_person/logout", "device_id" to PublicFun.device_id, "token" to PublicFun.token)
        create(add, "Malaysia", "Selangor")
        assertEquals("1", shadowOf(add).resultIntent.getStringExtra("action"))
        handBack(main, started, add)
        assertTrue(main.isFinishing)
        assertEquals(Login::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun theInfoStepAsksForStorageItselfAndTheGrantOpensThePicker() {
        val add = openAdd()
        // Even with a rationale due, the tap must still lead to a permission request that the
        // screen handles itself.
        for (p in storage) shadowOf(add.packageManager).setShouldShowRequestPermissionRationale(p, true)
        add.findViewById<View>(R.id.company_add_info_image).performClick()
        val request = shadowOf(add).lastRequestedPermission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*storage)
        // The request is answered with its own code and permissions and two grant results of 0,
        // the Android value for granted. The picker must start in response.
        add.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, 0))
        val picker = shadowOf(add).nextStartedActivityForResult
        assertEquals(BrowsePicForOne::class.java.name, picker.intent.component!!.className)
    }

    @Test
    fun backFromTheAddressStepShowsThePickedLogoAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*storage)
        val add = openAdd()
        add.findViewById<View>(R.id.company_add_info_image).performClick()
        // A logo is picked before moving on, so that going back has a picture to restore.
        shadowOf(add).receiveResult(shadowOf(add).nextStartedActivityForResult.intent, Activity.RESULT_OK, pickedPicture(7, 5))
        toAddress(add, "Cahaya Foods")
        // Back on the address step returns to the info step instead of closing the screen. Both
        // the name typed earlier and the 7 pixel wide logo must still be there.
        add.onBackPressed()
        val image = add.findViewById<ImageView>(R.id.company_add_info_image)
        waitUntil { bitmapWidth(image) == 7 }
        assertEquals("Cahaya Foods", add.findViewById<EditText>(R.id.company_add_info_name).text.toString())
    }

    @Test
    fun leavingTheAddressStepWhileTheCompanyIsCreatedStillEndsWithItAdded() {
        val add = openAdd()
        toAddress(add, "Cahaya Foods")
        // Back is pressed right after create is tapped, yet the add must still complete with its
        // toast and a RESULT_OK result.
        create(add, "Malaysia", "Selangor", leave = true)
        assertEquals("Company Added", ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
    }

    @Test
    fun openedOfflineTheScreenStaysAndBackLeavesIt() {
        main = openCompaniesPage(server)
        main.onOptionsItemSelected(RoboMenuItem(R.id.action_add_company))
        // offline() is called between the menu tap and building the add screen, so the screen's
        // opening requests run after it.
        offline()
        val add = Robolectric.buildActivity(CompanyAddDialogFragment::class.java, shadowOf(main).nextStartedActivityForResult.intent).setup().get()
        letTheRequestsEnd()
        // Once its requests have ended the screen is still open; only back closes it.
        assertFalse(add.isFinishing)
        add.onBackPressed()
        assertTrue(add.isFinishing)
    }

    @Test
    fun theFirstTapOnTheLogoAsksForStorage() {
        val add = openAdd()
        add.findViewById<View>(R.id.company_add_info_image).performClick()
        // Without a grant, the first tap asks for both storage permissions; comparing sets makes
        // their order irrelevant.
        assertEquals(storage.toSet(), shadowOf(add).lastRequestedPermission.requestedPermissions.toSet())
    }
}
