/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a system notification.
 * onMessageReceived logs the notification and data parts and reads the "type" key. For type "3" it
 * also copies the company keys into the shared company field, then passes type, title, id and
 * picture to sendNotification. sendNotification chooses the activity to open from the type and
 * wraps it in a PendingIntent keyed by the notification id. It builds the notification, creating
 * the channel first on Android O and later, adds a downloaded picture if there is one, and posts
 * it. The fields hold the state of the latest message, so any value a message does not overwrite
 * carries over into the next one.
 */
package my.com.fendatra.sales_assistant.PushService

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.squareup.picasso.Picasso

import java.io.IOException

import my.com.fendatra.sales_assistant.Companies.CompanyView.CompaniesViewActivity
import my.com.fendatra.sales_assistant.General.Login
import my.com.fendatra.sales_assistant.General.MainActivity
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.Object.CompaniesActivityObject
import my.com.fendatra.sales_assistant.R

open class MyFcmListenerService : FirebaseMessagingService() {

    var nullValue:String? = null

    var msg_Title = ""
    var url_link = ""
    var msg_ID = ""
    var picture = ""
    var type = ""
    var data_type = ""


    var INTENT_PUSH_ID = "intent_push_id"
    var INTENT_DATA_TYPE = "intent_data_type"
    var INTENT_PUSH_URL = "intent_url"

    var pendingIntent: PendingIntent? = null
    var pic: String? = null
    var intent_msgNotification: Intent? = null

    /**
     * Used both as the PendingIntent request code and as the notify id. It starts at 0 and keeps
     * its last value unless msg_ID is non-blank.
     */
    var NOTIFICATION_ID:Int = 0


    //DEFINING NOTIFICATION SETTING

    var mNotificationManager: NotificationManager? = null
    var name: CharSequence? = null

    var company_id:String = ""
    /**
     * Reused across messages and sent as the "result" extra for type "3". Only type "3" messages
     * refill it.
     */
    var company = CompaniesActivityObject()


    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)


        //get firebase message
        if (remoteMessage.notification != null) {
            Log.i("title", "" + remoteMessage.notification!!.title)
            Log.i("body", "" + remoteMessage.notification!!.body)
        } else {
            Log.i("notification", "empty")
        }
        if (remoteMessage.data!!.isNotEmpty()) {
            Log.i("payload", "" + remoteMessage.data)
            Log.i("payload", "" + remoteMessage.notification)
        } else {
            Log.i("data", "empty")
        }

        // Data-message path; a data-only push with no notification part shows the app name, as
        // the empty-payload path below does.
        if (remoteMessage.data!!.isNotEmpty()) {
            //handle data payload here

            val data = remoteMessage.data
            // Without a notification part the title falls back to the app name. A notification
            // whose title is null gives the text "null", because toString is applied to the null.
            msg_Title = remoteMessage.notification?.let { it.title.toString() } ?: getString(R.string.app_name)

            // The cast needs "type" to be present. Its value chooses the screen that
            // sendNotification opens.
            data_type = data["type"] as String

            // Only type "3" reads the company's keys (latlng as "lat,lng" for its map); company
            // otherwise keeps its values from an earlier message.
            if (data_type == "3"){
                company_id = data["id"].toString()
                company.id = company_id
                company.name = data["name"].toString()
                company.logo = data["logo"].toString()
                company.status = data["status"].toString()
                company.latlng = data["latlng"].toString()
            }

            // A blank msg_ID leaves NOTIFICATION_ID unchanged. A non-numeric one makes parseInt
            // throw NumberFormatException.
            if (msg_ID.trim { it <= ' ' }.isNotEmpty()) {
                NOTIFICATION_ID = Integer.parseInt(msg_ID)
            }

            // "0" is the no-picture marker that sendNotification checks before it downloads
            // anything.
            pic = if (picture != "" && picture != nullValue) {
                picture
            } else {
                "0"
            }

            sendNotification(
                data_type,
                msg_Title,
                NOTIFICATION_ID,
                pic!!
            )


        } else {

            // A message with an empty data map gets type "0", which opens Login, id -1 and no
            // picture.
            val myCustomMsgTitle = getString(R.string.app_name)
            sendNotification(
                "0",
                myCustomMsgTitle,
                -1,
                "0"
            )
        }


    }

    private fun sendNotification(
        data_type: String,
        msg: String,
        notificationID: Int,
        picture: String
    ) {
        // Used as the channel's user-visible name.
        name = getString(R.string.app_name)
        // Pattern of off and on times in milliseconds: wait 0, vibrate 100, pause 200, vibrate
        // 300.
        val vibrate_pattern = longArrayOf(0, 100, 200, 300)

        //On click of notification it redirect to this Activity
        mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // Type "2" opens the tracking requests page, type "3" opens that company's view, and any
        // other value opens Login.
        if (data_type == "2") {
            intent_msgNotification = Intent(this, MainActivity::class.java)
            intent_msgNotification!!.putExtra("page", "tracking_requests")
            // CLEAR_TOP brings an existing instance of the activity forward and closes the
            // activities above it in the task.
            intent_msgNotification!!.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        } else if (data_type == "3") {
            intent_msgNotification = Intent(this, CompaniesViewActivity::class.java)
            intent_msgNotification!!.putExtra("result", company)
            intent_msgNotification!!.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        } else {
            intent_msgNotification = Intent(this, Login::class.java)
            intent_msgNotification!!.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        // FLAG_UPDATE_CURRENT with a shared request code means a later message on the same id
        // replaces the extras of the earlier pending intent. For example, two type "3" pushes that
        // both use id 0 both open the later company.
        pendingIntent = PendingIntent.getActivity(this, notificationID, intent_msgNotification, PendingIntent.FLAG_UPDATE_CURRENT)

        val mBuilder: NotificationCompat.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//Android O requires a Notification Channel.

            val importance = NotificationManager.IMPORTANCE_HIGH
            // Creating a channel whose id already exists does not make a second one, so repeating
            // this on every message still leaves one channel.
            val mChannel = NotificationChannel(PublicFun.channelId, name, importance)

            // Create a notification and set the notification channel.
            mBuilder = NotificationCompat.Builder(this, "default")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(msg)
                .setAutoCancel(true)
                .setVibrate(vibrate_pattern)
                .setChannelId(PublicFun.channelId)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            mNotificationManager!!.createNotificationChannel(mChannel) // Create the channel for the notification
        } else {//Use NotificationCompat.Builder to set up our notification.
            mBuilder = NotificationCompat.Builder(this, "default")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(msg)
                .setAutoCancel(true)
                .setVibrate(vibrate_pattern)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        }

        //notification
        if (picture != "0") {
            try {
                // get() below downloads synchronously, which Picasso allows only off the main
                // thread. FCM calls onMessageReceived on a worker thread.
                val requestCreator = Picasso.get().load(picture)
                val bigPictureStyle = NotificationCompat.BigPictureStyle()
                // The bitmap is scaled to fit within the screen width and 30% of the screen
                // height, keeping its aspect ratio. On a 1080 x 2340 screen, for example, it fits
                // within 1080 x 702.
                bigPictureStyle.bigPicture(requestCreator.resize(this.resources.displayMetrics.widthPixels, (this.resources.displayMetrics.heightPixels * 0.3).toInt()).centerInside().get())
                bigPictureStyle.setSummaryText(msg)
                mBuilder.setStyle(bigPictureStyle)
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }//when notification clicked, send to this page

        mBuilder.setContentIntent(pendingIntent)
        // Posting with an id that is already shown replaces that notification instead of adding
        // another.
        mNotificationManager!!.notify(notificationID, mBuilder.build())

    }
}
