/*
 * Declines a pending tracking request through the app and checks the result both on screen and on
 * the test server. Each waitUntil runs the main looper and releases queued network tasks until its
 * view condition holds, so every step waits for the one before it.
 */
package my.com.fendatra.sales_assistant

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import my.com.fendatra.sales_assistant.General.MainActivity
import my.com.fendatra.sales_assistant.General.PublicFun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackingRequestsTest {

    @get:Rule
    val server = TestServer()

    @Test
    fun pendingRequestIsBadgedListedAndDeclined() {
        server.signInApp()
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent().putExtra("page", "incoming_appointment")).setup().get()
        val item = main.findViewById<NavigationView>(R.id.nav_view).menu.findItem(R.id.menu_tracking)
        // Network holds each request until waitUntil releases it, so the badge can only appear
        // inside this loop.
        waitUntil { item.actionView?.findViewById<TextView>(R.id.drawer_right_drawable)?.text == "!" }

        main.onNavigationItemSelected(item)
        // These are lambdas so that each check reads the current first child, since what row 0
        // holds changes after the decline.
        val list = { main.findViewById<RecyclerView>(R.id.tracking_requests_rv) }
        val row = { list()?.getChildAt(0) }
        waitUntil { row()?.findViewById<TextView>(R.id.tracking_requests_rv_row_name) != null }
        assertEquals(1, list()!!.adapter!!.itemCount)
        assertEquals("Hafiz Rahim (Operations)", row()!!.findViewById<TextView>(R.id.tracking_requests_rv_row_name).text.toString())

        row()!!.findViewById<Button>(R.id.tracking_requests_rv_row_decline).performClick()
        waitUntil { row()?.findViewById<Button>(R.id.no_result_button) != null }
        assertNull(item.actionView?.findViewById<TextView>(R.id.drawer_right_drawable))
        // Reads the server's list directly, apart from the app.
        val left = server.post("sales_person/tracking-requests", "device_id" to PublicFun.device_id, "token" to PublicFun.token)
        assertEquals(0, left.getJSONObject("data").getJSONArray("tracking_requests").length())
    }
}
