/*
 * Application class that keeps app_state at 1 while any activity is started and at 0 otherwise,
 * and relays system connectivity changes as an app broadcast. Both hooks are registered once in
 * onCreate and live as long as the process. A counter in the activity callbacks decides when the
 * app crosses between foreground and background and calls the matching AppLifeCycleObserver
 * method, which sets app_state.
 */
package my.com.fendatra.sales_assistant.General

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class UniversalVariable : Application() {

    /**
     * 1 while in the foreground and 0 in the background; it stays 0 until the first activity
     * starts.
     */
    var app_state = 0

    override fun onCreate() {
        super.onCreate()
        // The observer follows the app's started activities: the first to start brings the app to
        // the foreground, the last to stop sends it to the background.
        val observer = AppLifeCycleObserver()
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // Counts activities between onStart and onStop. For example, A starts (0 to 1,
            // foreground), B starts (1 to 2), A stops (2 to 1) and B stops (1 to 0, background).
            // The post-increment test checks the old value and the pre-decrement test checks the
            // new one.
            var started = 0
            override fun onActivityStarted(activity: Activity) {
                if (started++ == 0) observer.onEnterForeground()
            }
            override fun onActivityStopped(activity: Activity) {
                if (--started == 0) observer.onEnterBackground()
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        // Logs 0 here, since no activity has started by the time the application is created.
        Log.i("app_state", app_state.toString())
        // Passes the system's network changes on as the "connectivity" broadcast that
        // MainActivity listens for, with the same "noConnectivity" extra.
        registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // When the system intent lacks the extra, false is sent, which reads as connected.
                sendBroadcast(Intent("connectivity").putExtra("noConnectivity",
                    intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)))
            }
        }, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /**
     * Both methods are called from the activity counter in onCreate; each logs the change and sets
     * app_state.
     */
    inner class AppLifeCycleObserver: LifecycleObserver {

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onEnterForeground() {
            Log.i("app_state", "started")
            app_state = 1
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onEnterBackground() {
            Log.i("app_state", "backgrounded")
            app_state = 0
        }

    }


}
