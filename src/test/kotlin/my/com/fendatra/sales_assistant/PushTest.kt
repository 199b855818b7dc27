/*
 * Checks how MyFcmListenerService turns a push into a notification and where tapping it leads.
 * push builds an FCM bundle, hands it to the service and reads the newest notification through
 * Robolectric's NotificationManager shadow. It returns the Intent saved in the notification's tap.
 * Tests then sign the app in against TestServer and start the target activity with that intent, so
 * the page it opens is filled from that server. The type data field picks the target: 2 opens the
 * tracking requests page of MainActivity, 3 opens a company's view and 1 opens Login. A push with
 * data only falls back to the app's name as its text.
 */
package my.com.fendatra.sales_assistant

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import my.com.fendatra.sales_assistant.Companies.CompanyView.CompaniesViewActivity
import my.com.fendatra.sales_assistant.General.Login
import my.com.fendatra.sales_assistant.General.MainActivity
import my.com.fendatra.sales_assistant.Object.CompaniesActivityObject
import my.com.fendatra.sales_assistant.PushService.MyFcmListenerService
import my.com.fendatra.sales_assistant.TrackingRequest.TrackingRequests
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {

    @get:Rule
    val server = TestServer()

    /** Hands a push with a notification part and [data] to the service; returns its tap's intent. */
    private fun push(vararg data: Pair<String, String>): Intent {
        val bundle = Bundle()
        // gcm.n.e set to 1 is the key RemoteMessage reads as marking a notification part, so
        // gcm.n.title below is read as that part's title.
        bundle.putString("gcm.n.e", "1")
        bundle.putString("gcm.n.title", "New request")
        for ((k, v) in data) bundle.putString(k, v)
        // Each call builds and creates a new service instance, but notifications pile up in the
        // one NotificationManager, which is why only the last one is read.
        val service = Robolectric.buildService(MyFcmListenerService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(bundle))
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).allNotifications.last()
        // The service shows the notification part's title as the content text;
        // aPushWithOnlyDataShowsTheAppsName covers the case without one.
        assertEquals("New request", shadowOf(notification).contentText.toString())
        // contentIntent is a PendingIntent; its shadow keeps the Intent it was made from, which
        // the tests start activities with.
        return shadowOf(notification.contentIntent).savedIntent
    }

    @Test
    fun trackingPushOpensTheTrackingPageOnAFreshStart() {
        val tap = push("type" to "2")
        // A tracking push, type 2, lands on MainActivity, which then has to pick the tracking page
        // itself.
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        server.signInApp()
        MainActivity.main_menu = null  // a fresh start: no menu has been built yet
        val main = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        assertEquals("Tracking Requests", main.findViewById<TextView>(R.id.toolbar_title).text.toString())
        // After the fresh start the tracking page's action_transparent item is in the menu built
        // for it.
        assertNotNull(MainActivity.main_menu!!.findItem(R.id.action_transparent))
        val list = main.findViewById<RecyclerView>(R.id.tracking_requests_rv)
        // The rows come from an asynchronous server request, so this waits for the fragment, a
        // non-empty adapter and a bound first row before reading the name.
        waitUntil { main.supportFragmentManager.findFragmentById(R.id.frame_layout_fragment) is TrackingRequests &&
            (list.adapter?.itemCount ?: 0) > 0 && list.getChildAt(0)?.findViewById<TextView>(R.id.tracking_requests_rv_row_name) != null }
        assertEquals("Hafiz Rahim (Operations)",
            list.getChildAt(0).findViewById<TextView>(R.id.tracking_requests_rv_row_name).text.toString())
    }

    @Test
    fun companyPushOpensThatCompanysView() {
        // The whole company travels in the data; logo points at the test server's own port so the
        // picture is fetched from it.
        val tap = push("type" to "3", "id" to "1", "name" to "Acme Trading", "logo" to "http://127.0.0.1:${server.port}/img/company.png", "status" to "Hot", "latlng" to "3.139,101.6869")
        assertEquals(CompaniesViewActivity::class.java.name, tap.component!!.className)
        // The tap's intent carries the company as a CompaniesActivityObject under result, built
        // from the data fields; id 1 shows it came through.
        assertEquals("1", (tap.getSerializableExtra("result") as CompaniesActivityObject).id)
        server.signInApp()
        val view = Robolectric.buildActivity(CompaniesViewActivity::class.java, tap).setup().get()
        assertEquals("Acme Trading", view.findViewById<TextView>(R.id.companies_view_company_name).text.toString())
        // The status field is shown with a Status: prefix, so Hot becomes Status: Hot.
        assertEquals("Status: Hot", view.findViewById<TextView>(R.id.companies_view_status).text.toString())
    }

    @Test
    fun anyOtherPushOpensLogin() {
        assertEquals(Login::class.java.name, push("type" to "1").component!!.className)
    }

    @Test
    fun aPushWithOnlyDataShowsTheAppsName() {
        val service = Robolectric.buildService(MyFcmListenerService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("type", "2") }))
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).allNotifications.last()
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), shadowOf(notification).contentText.toString())
        assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }
}
