/*
 * Login screen that signs a sales person in with company code, email and password, or through a QR
 * code screen. If a saved token other than "0" is found at start, it opens MainActivity on the
 * "incoming_appointment" page at once. onCreate also fills shared PublicFun fields (push token,
 * device id, stored token) that the sign-in request reads later. Pressing sign in checks that all
 * three fields are non-blank, then AuthLogin posts them with device details on a background
 * thread. The loading dialog is built in onCreate, shown before the request and dismissed when it
 * ends. On success the returned token is saved under "token" before MainActivity opens.
 */
package my.com.fendatra.sales_assistant.General

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.preference.PreferenceManager
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

import java.io.IOException
import java.io.OutputStreamWriter
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder

import my.com.fendatra.sales_assistant.R

import org.json.JSONException
import org.json.JSONObject

class Login : AppCompatActivity(), View.OnClickListener, TextWatcher {
    /**
     * Built once by onCreateLoadingWindow; show and dismiss do nothing while it is still null.
     */
    var loadingDialog: Dialog? = null
    /**
     * Request code passed with every camera permission request from the QR button.
     */
    var PERMISSION_CAMERA = 100
    /**
     * Only the first call builds the dialog, so later calls keep the same instance. The context
     * must not be null, or the !! throws. The transparent window background leaves only the
     * loading_window layout visible.
     */
    fun onCreateLoadingWindow(context: Context?) {
        if (loadingDialog == null) {
            loadingDialog = Dialog(context!!)
            loadingDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            loadingDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            loadingDialog!!.setContentView(R.layout.loading_window)
        }
    }

    fun onOpenLoadingWindow() {
        if (loadingDialog != null) {
            loadingDialog!!.show()
        }
    }

    fun onDismissLoadingWindow() {
        if (loadingDialog != null) {
            loadingDialog!!.dismiss()
        }
    }

    /**
     * The loading window is created first so that AuthLogin's onPreExecute has a dialog to show.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val login = this@Login
        onCreateLoadingWindow(login)
        PublicFun.tf = FontManager.getTypeface(
            login,
            FontManager.FONTAWESOME
        )
        PublicFun.tfr = FontManager.getTypeface(
            login,
            FontManager.FONTAWESOME_R
        )
        // Firebase is initialised before FirebaseMessaging is used. The token arrives
        // asynchronously, so a sign-in sent before the success callback carries whatever value
        // fcm_token already held.
        FirebaseApp.initializeApp(login)
        FirebaseMessaging.getInstance().token.addOnSuccessListener(
            this@Login
        ) { token ->
            PublicFun.fcm_token = token
        }
        // The ANDROID_ID value is later sent as the device_id form field.
        PublicFun.device_id = Settings.Secure.getString(
            this@Login.contentResolver,
            Settings.Secure.ANDROID_ID
        )

        //QR code
        val qr_code = findViewById<View>(R.id.login_qr_code_drawable) as TextView
        qr_code.typeface = PublicFun.tf

        //user
        val user = resources.getString(R.string.icon_users)
        // The three drawables built here become the end-side icons of the input fields below.
        val userDrawable = PublicFun.set_menu_icon_typeface(
            applicationContext,
            user,
            ContextCompat.getColor(this@Login, R.color.colorIconTint)
        )

        //email
        val email = resources.getString(R.string.icon_envelope)
        val emailDrawable = PublicFun.set_menu_icon_typeface(
            this@Login,
            email,
            ContextCompat.getColor(this@Login, R.color.colorIconTint)
        )

        //lock
        val lock = resources.getString(R.string.icon_lock)
        val lockDrawable = PublicFun.set_menu_icon_typeface(
            this@Login,
            lock,
            ContextCompat.getColor(this@Login, R.color.colorIconTint)
        )
        val company_code = findViewById<View>(R.id.login_company_code) as EditText
        // All three fields share this activity as watcher, so an edit in any of them runs
        // onTextChanged, which rechecks all three.
        company_code.addTextChangedListener(this@Login)
        val email_edit = findViewById<View>(R.id.login_email) as EditText
        email_edit.addTextChangedListener(this@Login)
        val password = findViewById<View>(R.id.login_password) as EditText
        password.addTextChangedListener(this@Login)
        val sign_in_button = findViewById<View>(R.id.login_sign_in_button) as Button

        //bind drawable
        findViewById<EditText>(R.id.login_company_code).setCompoundDrawablesWithIntrinsicBounds(
            null,
            null,
            userDrawable,
            null
        )
        findViewById<EditText>(R.id.login_email).setCompoundDrawablesWithIntrinsicBounds(
            null,
            null,
            emailDrawable,
            null
        )
        findViewById<EditText>(R.id.login_password).setCompoundDrawablesWithIntrinsicBounds(
            null,
            null,
            lockDrawable,
            null
        )
        findViewById<View>(R.id.login_qr_code_drawable).setOnClickListener(this@Login)
        findViewById<View>(R.id.login_forget_password).setOnClickListener(this@Login)
        // "0" is the default for a missing key and means not logged in. Any other stored value is
        // treated as a session and skips this screen.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(login)
        PublicFun.token = sharedPreferences.getString("token", "0").toString()
        if (PublicFun.token != "0") {
            // finish() only marks the activity to close; the rest of onCreate still runs, so
            // startActivity and the listener below still execute.
            finish()
            val loginIntent = Intent(this@Login, MainActivity::class.java)
            loginIntent.putExtra("page", "incoming_appointment")
            this@Login.startActivity(loginIntent)
        }
        sign_in_button.setOnClickListener(this@Login)
    }

    /**
     * Sign in, QR and forgot password all route here, told apart by view id.
     */
    override fun onClick(view: View) {
        when (view.id) {
            // The QR screen opens only if camera permission is already granted at click time.
            // Otherwise a request is sent with PERMISSION_CAMERA, with or without a rationale, and
            // the user must tap again once it is granted.
            R.id.login_qr_code_drawable -> if (ContextCompat.checkSelfPermission(
                    this@Login,
                    Manifest.permission.CAMERA
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this@Login,
                        Manifest.permission.CAMERA
                    )
                ) {
                    ActivityCompat.requestPermissions(
                        this@Login, arrayOf(Manifest.permission.CAMERA),
                        PERMISSION_CAMERA
                    )
                } else {
                    ActivityCompat.requestPermissions(
                        this@Login, arrayOf(
                            Manifest
                                .permission.CAMERA
                        ), PERMISSION_CAMERA
                    )
                }
            } else {
                val qr_intent = Intent(this@Login, QRCodeLogin::class.java)
                // The result comes back in onActivityResult under QR_LOGIN_INTENT.
                startActivityForResult(qr_intent, PublicFun.QR_LOGIN_INTENT)
            }
            R.id.login_forget_password -> {
                val forget_password_intent = Intent(
                    this@Login,
                    ForgetPassword::class.java
                )
                this@Login.startActivity(forget_password_intent)
            }
            R.id.login_sign_in_button -> {
                val company_code_val =
                    (findViewById<View>(R.id.login_company_code) as EditText).text.toString()
                val email_val =
                    (findViewById<View>(R.id.login_email) as EditText).text.toString()
                val password_val =
                    (findViewById<View>(R.id.login_password) as EditText).text.toString()
                // Set to 1 by any blank field; the request is sent only while it stays 0.
                var error = 0
                (findViewById<View>(R.id.login_company_code_til) as TextInputLayout).isErrorEnabled =
                    false
                (findViewById<View>(R.id.login_email_til) as TextInputLayout).isErrorEnabled =
                    false
                (findViewById<View>(R.id.login_password_til) as TextInputLayout).isErrorEnabled =
                    false
                // trim() makes whitespace-only input count as empty, e.g. "   " fails. A value
                // that passes is still sent untrimmed.
                if (company_code_val.trim().isEmpty()) {
                    (findViewById<View>(R.id.login_company_code_til) as TextInputLayout).isErrorEnabled =
                        true
                    (findViewById<View>(R.id.login_company_code_til) as TextInputLayout).error =
                        "Required To Proceed"
                    error = 1
                }
                if (email_val.trim().isEmpty()) {
                    (findViewById<View>(R.id.login_email_til) as TextInputLayout).isErrorEnabled =
                        true
                    (findViewById<View>(R.id.login_email_til) as TextInputLayout).error =
                        "Required To Proceed"
                    error = 1
                }
                if (password_val.trim().isEmpty()) {
                    (findViewById<View>(R.id.login_password_til) as TextInputLayout).isErrorEnabled =
                        true
                    (findViewById<View>(R.id.login_password_til) as TextInputLayout).error =
                        "Required To Proceed"
                    error = 1
                }
                // The argument order must match the indices read in doInBackground: 0 URL, 1
                // device_id, 2 company_code, 3 email, 4 password, 5 device_type, 6 push_token, 7
                // device_name.
                if (error == 0) AuthLogin().execute(
                    PublicFun.api_link + "sales_person/login",
                    PublicFun.device_id,
                    company_code_val,
                    email_val,
                    password_val,
                    PublicFun.device_type,
                    PublicFun.fcm_token,
                    PublicFun.device_name
                )
            }
        }
    }

    override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}
    /**
     * Runs on every keystroke in any of the three fields. An error is removed from each field
     * whose text is now non-blank, while blank fields keep theirs until they get text.
     */
    override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
        if ((findViewById<View>(R.id.login_company_code) as EditText).text.toString().trim()
                    .length > 0) {
            (findViewById<View>(R.id.login_company_code_til) as TextInputLayout).isErrorEnabled =
                false
            (findViewById<View>(R.id.login_company_code_til) as TextInputLayout).error = ""
        }
        if ((findViewById<View>(R.id.login_email) as EditText).text.toString().trim()
                    .length > 0) {
            (findViewById<View>(R.id.login_email_til) as TextInputLayout).isErrorEnabled = false
            (findViewById<View>(R.id.login_email_til) as TextInputLayout).error = ""
        }
        if ((findViewById<View>(R.id.login_password) as EditText).text.toString().trim()
                    .length > 0) {
            (findViewById<View>(R.id.login_password_til) as TextInputLayout).isErrorEnabled = false
            (findViewById<View>(R.id.login_password_til) as TextInputLayout).error = ""
        }
    }

    override fun afterTextChanged(editable: Editable?) {}
    /**
     * Only a RESULT_OK reply to the QR request leaves this screen; cancel or any other result
     * keeps the login form open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PublicFun.QR_LOGIN_INTENT) {
            if (resultCode == RESULT_OK) {
                finish()
                val mainIntent = Intent(this@Login, MainActivity::class.java)
                mainIntent.putExtra("page", "incoming_appointment")
                this@Login.startActivity(mainIntent)
            }
        }
    }

    /**
     * As an inner class it reaches this activity's views and loading dialog. It takes the eight
     * strings from the sign-in click and returns the response body, or "" on failure.
     */
    inner class AuthLogin : AsyncTask<String, String, String>() {
        /**
         * The sign-in and forgot-password views are hidden while the request runs, so neither can
         * be tapped again until onPostExecute restores them.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            (findViewById<View>(R.id.login_forget_password) as TextView).visibility = View.GONE
            (findViewById<View>(R.id.login_sign_in_button) as Button).visibility = View.GONE
            onOpenLoadingWindow()
        }

        /**
         * Connect and read each time out after 8000 ms. For an HTTP URL, doOutput = true makes the
         * request a POST.
         */
        override fun doInBackground(vararg strings: String): String {
            try {
                val url = URL(strings[0])
                val urlConnection = url.openConnection()
                urlConnection.readTimeout = 8000
                urlConnection.connectTimeout = 8000
                urlConnection.doOutput = true
                urlConnection.connect()
                val postData = URLEncoder.encode(
                    "device_id",
                    "UTF-8"
                ) + "=" + URLEncoder.encode(
                    strings[1],
                    "UTF-8"
                ) + "&" +
                        URLEncoder.encode(
                            "company_code",
                            "UTF-8"
                        ) + "=" + URLEncoder.encode(
                    strings[2],
                    "UTF-8"
                ) + "&" +
                        URLEncoder.encode(
                            "email",
                            "UTF-8"
                        ) + "=" + URLEncoder.encode(
                    strings[3],
                    "UTF-8"
                ) + "&" +
                        URLEncoder.encode(
                            "password",
                            "UTF-8"
                        ) + "=" + URLEncoder.encode(
                    strings[4],
                    "UTF-8"
                ) + "&" +
                        URLEncoder.encode(
                            "device_type",
                            "UTF-8"
                        ) + "=" + URLEncoder.encode(
                    strings[5],
                    "UTF-8"
                ) + "&" +
                        URLEncoder.encode(
                            "push_token",
                            "UTF-8"
                        ) + "=" + URLEncoder.encode(
                    strings[6],
                    "UTF-8"
                ) + "&" + URLEncoder.encode(
                    "device_name",
                    "UTF-8"
                ) + "=" + URLEncoder.encode(strings[7], "UTF-8")
                val wr = OutputStreamWriter(urlConnection.getOutputStream())
                wr.write(postData)
                wr.flush()
                // Reading the input stream sends the written body and waits for the reply, which
                // is turned into a String.
                val inputStream = urlConnection.inputStream
                return TranslateStream.streamToString(inputStream)
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // Reached after a malformed URL or an I/O error, including timeouts, so onPostExecute
            // receives an empty string.
            return ""
        }

        /**
         * Runs on the UI thread: it restores the hidden views and closes the dialog before parsing
         * the reply.
         */
        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)
            (findViewById<View>(R.id.login_forget_password) as TextView).visibility = View.VISIBLE
            (findViewById<View>(R.id.login_sign_in_button) as Button).visibility = View.VISIBLE
            onDismissLoadingWindow()
            try {
                // An empty or non-JSON reply throws JSONException here. It is only printed, so the
                // user stays on the form with the buttons visible again.
                val json_response = JSONObject(s)
                // status 1 means success, and the token is read from the "data" object.
                if (json_response.getInt("status") == 1) {
                    val data_response = json_response.getJSONObject("data")
                    PublicFun.token = data_response.getString("token")
                    val preferences =
                        PreferenceManager.getDefaultSharedPreferences(applicationContext)
                    val editor = preferences.edit()
                    // Stored under the same "token" key that onCreate reads, so the next launch
                    // skips this screen.
                    editor.putString("token", PublicFun.token)
                    editor.apply()
                    finish()
                    val mainIntent = Intent(
                        this@Login,
                        MainActivity::class.java
                    )
                    mainIntent.putExtra("page", "incoming_appointment")
                    // Started after finish(), with SUCCESS_LOGIN_INTENT as the request code, on
                    // the same page as the other entry paths.
                    this@Login.startActivityForResult(
                        mainIntent,
                        PublicFun.SUCCESS_LOGIN_INTENT
                    )
                } else {
                    // Any status other than 1 passes the whole response to the shared failure
                    // handler.
                    PublicFun.OnFailAsyncTask(this@Login, json_response)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }
}
