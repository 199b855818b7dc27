/*
 * Exercises the sign-in screen under Robolectric against a TestServer rule that keeps a log of the
 * app's requests. A blank sign-in must mark all three input layouts, post nothing and open
 * nothing. A filled-in sign-in must start MainActivity, and once that screen is built from the
 * captured intent its drawer header fills in with the sales person's name.
 */
package my.com.fendatra.sales_assistant

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.content.Intent
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputLayout
import my.com.fendatra.sales_assistant.General.Login
import my.com.fendatra.sales_assistant.General.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @get:Rule
    val server = TestServer()

    @Test
    fun signInWithEveryFieldEmptyMarksEachFieldAndSendsNothing() {
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        login.findViewById<Button>(R.id.login_sign_in_button).performClick()
        // Blank fields are checked only through the server log, so this pause gives a request, had
        // one been sent, time to be logged before the test asserts that none was.
        Thread.sleep(300)
        for (id in listOf(R.id.login_company_code_til, R.id.login_email_til, R.id.login_password_til)) {
            assertEquals("Required To Proceed", login.findViewById<TextInputLayout>(id).error)
        }
        assertFalse(server.log.contains("POST"))
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun signInOpensMainActivityWithTheSalesPersonInTheDrawer() {
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        login.findViewById<EditText>(R.id.login_company_code).setText("FDT001")
        login.findViewById<EditText>(R.id.login_email).setText("aina@example.com")
        login.findViewById<EditText>(R.id.login_password).setText("aina1234")
        login.findViewById<Button>(R.id.login_sign_in_button).performClick()
        var started: Intent? = null
        // The sign-in answer arrives asynchronously, so the test polls until Login has started a
        // screen; each read of nextStartedActivity also consumes that intent.
        waitUntil { started = shadowOf(login).nextStartedActivity; started != null }
        assertEquals(MainActivity::class.java.name, started!!.component!!.className)
        // Robolectric does not open the started screen by itself, so MainActivity is built here
        // from Login's own intent.
        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        val header = main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        waitUntil { header.findViewById<TextView>(R.id.header_main_sales_person_name).text.isNotEmpty() }
        assertEquals("Aina Rahman", header.findViewById<TextView>(R.id.header_main_sales_person_name).text.toString())
    }
}
