package my.com.fendatra.sales_assistant

import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import my.com.fendatra.sales_assistant.General.Login
import com.squareup.picasso.PicassoProvider
import my.com.fendatra.sales_assistant.General.PublicFun
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app's start on this machine: Robolectric plays the device and opens the launcher activity,
 * General.Login, against the backend at 127.0.0.1:<api.port>, then prints what the screen shows.
 * mvn test -Dtest=StartApp -Dapi.port=8080
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        PublicFun.api_link = "http://127.0.0.1:" + System.getProperty("api.port", "8080") + "/api/"
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver,
            Settings.Secure.ANDROID_ID, "0123456789abcdef")
        // The device creates the content providers of the manifest when the app starts.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val activity = Robolectric.buildActivity(Login::class.java).setup().get()
        println("== " + activity.javaClass.simpleName)
        show(activity.window.decorView)
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextInputLayout) println("[field] " + view.hint + ": " + view.editText?.text)
        else if (view is TextView && view !is EditText && view.text.isNotEmpty()) println("[" + view.javaClass.simpleName + "] " + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
