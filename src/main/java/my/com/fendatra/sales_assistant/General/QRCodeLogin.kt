/*
 * Scans a QR code with the back camera and trades its text for a sales-person token by posting it,
 * with device details from PublicFun, to the server's qr-login endpoint. onQRCodeRead starts at
 * most one SendCode task at a time, guarded by the active flag. doInBackground posts form-encoded
 * data and reads the reply through TranslateStream, and onPostExecute parses it on the main
 * thread. A status of 0 goes to PublicFun.OnFailAsyncTask and reopens scanning; any other status
 * stores the token in PublicFun and default shared preferences and finishes with RESULT_OK. The
 * camera runs only between onResume and onPause.
 */
package my.com.fendatra.sales_assistant.General

import android.app.Activity
import android.content.Intent
import android.graphics.PointF
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dlazaro66.qrcodereaderview.QRCodeReaderView
import kotlinx.android.synthetic.main.activity_qr_code_scanner.*
import my.com.fendatra.sales_assistant.R
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder

class QRCodeLogin : AppCompatActivity(), QRCodeReaderView.OnQRCodeReadListener, View.OnClickListener {

    /**
     * Set to 0 when no login request is in flight and 1 while SendCode runs, so further reads that
     * arrive before the reply start no second request.
     */
    var active = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_code_scanner)

        qr_code_scanner.setAutofocusInterval(1_000)
        qr_code_scanner.setBackCamera()
        qr_code_scanner.setOnQRCodeReadListener(this)
        qr_code_close.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.qr_code_close -> {
                finish()
            }
        }
    }

    override fun onQRCodeRead(text: String, points: Array<out PointF>?) {
        qr_code_scanner.isActivated = false

        if (active == 0) {
            active = 1
            // The task reads these arguments by position, index 0 to 5 as URL, device_id, code,
            // device_type, push_token and device_name, so this order must match doInBackground.
            SendCode().execute(PublicFun.api_link + "sales_person/qr-login", PublicFun.device_id, text, PublicFun.device_type, PublicFun.fcm_token, PublicFun.device_name)
        }
    }

    override fun onResume() {
        super.onResume()
        qr_code_scanner.startCamera()
    }


    override fun onPause() {
        super.onPause()
        qr_code_scanner.stopCamera()
    }

    inner class SendCode : AsyncTask<String, String, String>() {

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: String): String {
            try {
                val url = URL(params[0])
                val conn = url.openConnection()
                // Both limits are 8000 ms; a timeout is an IOException and ends in the
                // empty-string return below.
                conn.readTimeout = 8000
                conn.connectTimeout = 8000
                conn.doOutput = true
                conn.connect()
                // Each key and value is URL-encoded in UTF-8 and the pairs are joined with "&";
                // for example a device name "My Phone" is sent as device_name=My+Phone.
                val data =
                        URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(params[1], "UTF-8") + "&" +
                                URLEncoder.encode("code", "UTF-8") + "=" + URLEncoder.encode(params[2], "UTF-8") + "&" +
                                URLEncoder.encode("device_type", "UTF-8") + "=" + URLEncoder.encode(params[3], "UTF-8") + "&" +
                                URLEncoder.encode("push_token", "UTF-8") + "=" + URLEncoder.encode(params[4], "UTF-8") + "&" +
                                URLEncoder.encode("device_name", "UTF-8") + "=" + URLEncoder.encode(params[5], "UTF-8")
                val w = OutputStreamWriter(conn.outputStream)
                w.write(data)
                w.flush()

                val response = conn.inputStream
                return TranslateStream.streamToString(response)
            } catch (err: MalformedURLException) {
                err.printStackTrace()
            } catch (err: IOException) {
                err.printStackTrace()
            }

            // Any network failure yields an empty string, which onPostExecute cannot parse.
            return ""
        }

        override fun onPostExecute(output: String?) {
            super.onPostExecute(output)

            try {
                val json = JSONObject(output)

                // A missing status field throws JSONException, which the catch below treats like a
                // refusal.
                if (json.getInt("status") == 0) {
                    PublicFun.OnFailAsyncTask(this@QRCodeLogin, json)
                    active = 0
                } else {
                    val token = json.getJSONObject("data").get("token") as String
                    PublicFun.token = token

                    val sp = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                    val sp_e = sp.edit()
                    sp_e.putString("token", token)
                    sp_e.apply()

                    // The result is set before finish() so the calling activity receives
                    // RESULT_OK.
                    setResult(Activity.RESULT_OK, Intent())
                    finish()

                    // This runs one second later on the main thread, after finish(), marking the
                    // scanner activated again and clearing the request flag.
                    Handler().postDelayed({
                        qr_code_scanner.isActivated = true
                        active = 0
                    }, 1_000)
                }
            } catch (err: JSONException) {
                err.printStackTrace()
                // An unreadable reply frees the scanner for another try, as a refusal does.
                active = 0
            }
        }
    }

}
