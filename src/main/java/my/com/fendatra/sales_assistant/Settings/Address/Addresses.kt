/*
 * Activity that loads the sales person's saved address from the server, along with country and
 * state lists, fills a form and two spinners with them, and posts edits back. onCreate builds the
 * loading dialog and starts GetAddresses with the API link, device id and token. GetAddresses'
 * onPostExecute fills the fields and sets the spinner selections. The spinner listeners then write
 * country_id and state_id, the fields that UpdateAddressesFun later sends through UpdateAddresses.
 * Every exit path sets RESULT_CANCELED, and the "action" extra tells the caller why: "0" when the
 * user goes back, "1" when the server reports error 1003. The connectivity receiver is live only
 * between onStart and onStop.
 */
package my.com.fendatra.sales_assistant.Settings.Address

import android.app.AlertDialog
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView

import java.io.IOException
import java.io.OutputStreamWriter
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.util.HashMap

import my.com.fendatra.sales_assistant.Adapter.SpinnerAdapter
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.General.PublicFun.api_link
import my.com.fendatra.sales_assistant.General.PublicFun.device_id
import my.com.fendatra.sales_assistant.General.PublicFun.tf
import my.com.fendatra.sales_assistant.General.PublicFun.token
import my.com.fendatra.sales_assistant.General.TranslateStream
import my.com.fendatra.sales_assistant.Object.AddressObject
import my.com.fendatra.sales_assistant.R

import org.json.JSONException
import org.json.JSONObject

/**
 * Implements View.OnClickListener so that one onClick routes the back arrow, the check icon and
 * the confirm button.
 */
class Addresses: AppCompatActivity(), View.OnClickListener {

    /**
     * Holds the last value read from a connectivity broadcast. The TRY AGAIN button rechecks this
     * field instead of querying the network, so the flag changes only when another broadcast
     * arrives.
     */
    var notConnected = false
    /**
     * Created once by onCreateLoadingWindow. The null checks in the open and dismiss methods make
     * them do nothing if it was never built.
     */
    var loadingDialog: Dialog? = null
    /**
     * Starts empty. GetAddresses sets it from the saved address, and the country spinner listener
     * overwrites it with the selected row's tag. UpdateAddressesFun posts whatever it holds at
     * that moment, including an empty string if neither has run.
     */
    var country_id = ""
    var state_id = ""
    /**
     * Builds the dialog only on the first call and reuses it afterwards. The transparent window
     * background and missing title leave only the loading_window layout visible.
     */
    fun onCreateLoadingWindow(context: Context) {
        if (loadingDialog == null) {
            loadingDialog = Dialog(context)
            loadingDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            loadingDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            loadingDialog!!.setContentView(R.layout.loading_window)
        }
    }

    fun onOpenLoadingWindow() {
        if (loadingDialog != null) loadingDialog!!.show()
    }

    fun onDismissLoadingWindow() {
        if (loadingDialog != null) loadingDialog!!.dismiss()
    }

    // Shows the retry dialog whenever connectivity is lost
    var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // EXTRA_NO_CONNECTIVITY defaults to false here, so a broadcast without that extra counts
        // as connected.
        override fun onReceive(context: Context, intent: Intent) {
            notConnected = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)

            if (notConnected) {
                disconnected(context)
            } else {
                connected()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Must stay paired with the unregister in onStop. Unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        registerReceiver(broadcastReceiver, IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(broadcastReceiver)
    }

    fun connected() {
    }

    /**
     * The dialog cannot be cancelled, so the user must pick a button. EXIT kills the whole
     * process. TRY AGAIN re-reads notConnected and, if it is still true, builds a fresh dialog
     * through this same method.
     */
    fun disconnected(context: Context) {
        val dialog = AlertDialog.Builder(context)
        dialog.setMessage("Network currently not available.\nPlease try again later")
        dialog.setCancelable(false)
        dialog.setNegativeButton("EXIT") { _, _ -> android.os.Process.killProcess(android.os.Process.myPid()) }
        dialog.setPositiveButton("TRY AGAIN") { _, _ -> if (notConnected) disconnected(context) else connected() }
        dialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById below, or those lookups return null.
        setContentView(R.layout.addresses)

        findViewById<AppCompatTextView>(R.id.action_bar_title).text = "My Addresses"
        findViewById<TextView>(R.id.action_bar_back).typeface = tf
        findViewById<TextView>(R.id.action_bar_back).setOnClickListener(this)

        // The menu slot shows the icon_check string drawn in the tf typeface. Tapping it saves
        // exactly like the confirm button.
        findViewById<TextView>(R.id.action_bar_menu1).text = resources.getString (R.string.icon_check)
        findViewById<TextView>(R.id.action_bar_menu1).typeface = tf
        findViewById<TextView>(R.id.action_bar_menu1).setOnClickListener(this)

        // Single-line fields with IME_ACTION_NEXT let the keyboard step from street 1 to street 2
        // to city. Postcode ends the chain with DONE.
        findViewById<EditText>(R.id.addresses_street_1).setSingleLine()
        findViewById<EditText>(R.id.addresses_street_1).imeOptions = EditorInfo.IME_ACTION_NEXT

        findViewById<EditText>(R.id.addresses_street_2).setSingleLine()
        findViewById<EditText>(R.id.addresses_street_2).imeOptions = EditorInfo.IME_ACTION_NEXT

        findViewById<EditText>(R.id.addresses_city).setSingleLine()
        findViewById<EditText>(R.id.addresses_city).imeOptions = EditorInfo.IME_ACTION_NEXT

        findViewById<EditText>(R.id.addresses_postcode).setSingleLine()
        findViewById<EditText>(R.id.addresses_postcode).imeOptions = EditorInfo.IME_ACTION_DONE

        // Must run before any save. UpdateAddresses' onPreExecute shows the dialog only if it
        // already exists.
        onCreateLoadingWindow(this)
        // The three strings become strings[0..2] in GetAddresses.doInBackground: URL, device_id,
        // token.
        GetAddresses().execute(api_link + "sales_person/address", device_id, token)

        findViewById<Button>(R.id.addresses_confirm).setOnClickListener(this)

        // This fires both when the user picks a row and when the spinner applies the selection set
        // in GetAddresses.onPostExecute.
        findViewById<Spinner>(R.id.addresses_country).onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                // The row's tag holds the selected country id
                val status = selectedItemView!!.findViewById<TextView>(R.id.spinner_status)
                country_id = status.tag.toString()
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {
            }
        }

        findViewById<Spinner>(R.id.addresses_state).onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                // The row's tag holds the selected state id
                val status = selectedItemView!!.findViewById<TextView>(R.id.spinner_status)
                state_id = status.tag.toString()
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {
            }
        }
    }

    /**
     * The view is asserted non-null. The check icon and the confirm button share the same save
     * path.
     */
    override fun onClick(p0: View?) {
        when (p0!!.id) {
            // Matches onBackPressed, so the caller receives action "0" for a user-initiated exit
            // and "1" only for error 1003.
            R.id.action_bar_back -> {
                val intent = Intent()
                intent.putExtra("action", "0")
                setResult(RESULT_CANCELED, intent)
                finish()
            }
            R.id.action_bar_menu1 -> {
                UpdateAddressesFun()
            }
            R.id.addresses_confirm -> {
                UpdateAddressesFun()
            }
        }
    }

    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("action", "0")
        setResult(RESULT_CANCELED, intent)
        finish()
    }

    /**
     * The arguments must keep this order to match the indices read in
     * UpdateAddresses.doInBackground: 0 URL, 1 device_id, 2 token, 3 country_id, 4 state_id, 5
     * street1, 6 street2, 7 city, 8 postcode.
     */
    fun UpdateAddressesFun () {
        val street1 = findViewById<EditText>(R.id.addresses_street_1).text.toString()
        val street2 = findViewById<EditText>(R.id.addresses_street_2).text.toString()
        val city = findViewById<EditText>(R.id.addresses_city).text.toString()
        val postcode = findViewById<EditText>(R.id.addresses_postcode).text.toString()

        UpdateAddresses().execute(api_link + "sales_person/address/update", device_id, token, country_id, state_id, street1, street2, city, postcode)
    }

    inner class GetAddresses: AsyncTask<String, String, String>() {
        /**
         * Hides the form and shows the progress bar until the response is handled. onPostExecute
         * reverses this whatever the outcome.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            findViewById<ProgressBar>(R.id.addresses_pb).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.addresses_frame).visibility = View.GONE
        }

        override fun doInBackground(vararg strings: String?): String {
            var result = ""
            try {
                // With doOutput set and a body written, an HttpURLConnection sends the request as
                // a POST.
                val url = URL(strings[0])
                val conn = url.openConnection()

                // Both timeouts are in milliseconds. Each one applies to its own phase, connecting
                // or a single read, not to the whole request.
                conn.readTimeout = 8000
                conn.connectTimeout = 8000
                conn.doOutput = true

                conn.connect()

                // Builds a form-urlencoded body. For example, device id "d1" and token "x+y" give
                // device_id=d1&token=x%2By.
                val postData = (URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(strings[1], "UTF-8") + "&" + URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(strings[2], "UTF-8"))

                val output = OutputStreamWriter(conn.getOutputStream())
                output.write(postData)
                output.flush()

                // Any MalformedURLException or IOException from the steps above is only logged, so
                // the task returns the initial empty string.
                result = TranslateStream.streamToString(conn.inputStream)

            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return result
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            findViewById<ProgressBar>(R.id.addresses_pb).visibility = View.GONE
            findViewById<LinearLayout>(R.id.addresses_frame).visibility = View.VISIBLE

            // doInBackground hands back an empty string whenever the URL or the connection throws;
            // parsing it then throws JSONException, which is caught below.
            try {
                // The response is expected as an object with an integer "status" and a "data"
                // object. Status 0 means failure. PublicFun.OnFailAsyncTask handles it first, and
                // then error_code is checked.
                val json = JSONObject(result)

                if (json.getInt("status") == 0) {
                    PublicFun.OnFailAsyncTask(this@Addresses, json)
                    // 1003 tells the caller to handle the failure
                    if (json.getJSONObject("data").getInt("error_code") == 1003) {
                        val intent = Intent()
                        intent.putExtra("action", "1")
                        setResult(RESULT_CANCELED, intent)
                        finish()
                    }
                } else {
                    // On success, data holds an "address" object plus "countries" and "states"
                    // arrays, each entry having "id" and "name".
                    val data = json.getJSONObject("data")
                    val model = AddressObject()

                    val address = data.getJSONObject("address")
                    country_id = address.getString("country_id")
                    state_id = address.getString("state_id")

                    val street1 = address.getString("street1")
                    val street2 = address.getString("street2")
                    val city = address.getString("city")
                    val postcode = address.getString("postcode")

                    model.country_id = country_id
                    model.state_id = state_id
                    model.street1 = street1
                    model.street2 = street2
                    model.city = city
                    model.postcode = postcode

                    val countries = data.getJSONArray("countries")
                    // Defaults to 0, so a saved id missing from the list selects the first
                    // country. With duplicate ids the last match wins. For example, country_id "5"
                    // against ids [3, 5, 7] gives position 1.
                    var country_position = 0

                    for (i in 0 until countries.length()) {
                        val item = countries.getJSONObject(i)
                        val item_data = HashMap<String, String>()
                        item_data["id"] = item.getString("id")
                        item_data["name"] = item.getString("name")

                        if (country_id == item.getString("id")) {
                            country_position = i
                        }

                        model.country_array.add(item_data)
                    }

                    // The states list is used exactly as received. This code does not filter it by
                    // the selected country.
                    val states = data.getJSONArray("states")
                    var state_position = 0

                    for (i in 0 until states.length()) {
                        val item = states.getJSONObject(i)
                        val item_data = HashMap<String, String>()
                        item_data["id"] = item.getString("id")
                        item_data["name"] = item.getString("name")

                        if (state_id == item.getString("id")) {
                            state_position = i
                        }

                        model.states_array.add(item_data)
                    }

                    val country = SpinnerAdapter(this@Addresses, model.country_array)
                    val state = SpinnerAdapter(this@Addresses, model.states_array)

                    findViewById<Spinner>(R.id.addresses_country).adapter = country
                    findViewById<Spinner>(R.id.addresses_state).adapter = state

                    // Selections are set after the adapters are attached. When each spinner
                    // reports its selection, its listener overwrites country_id or state_id with
                    // that row's tag. If the saved id was not found, the first row's id replaces
                    // it.
                    findViewById<Spinner>(R.id.addresses_country).setSelection(country_position)
                    findViewById<Spinner>(R.id.addresses_state).setSelection(state_position)

                    // The text fields are filled last, from the values read out of the address
                    // object.
                    findViewById<EditText>(R.id.addresses_street_1).setText(street1)
                    findViewById<EditText>(R.id.addresses_street_2).setText(street2)
                    findViewById<EditText>(R.id.addresses_city).setText(city)
                    findViewById<EditText>(R.id.addresses_postcode).setText(postcode)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Posts the edited address while the modal loading dialog blocks the screen.
     */
    inner class UpdateAddresses: AsyncTask<String, String, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            onOpenLoadingWindow()
        }

        override fun doInBackground(vararg strings: String?): String {
            var result = ""
            try {
                val url = URL(strings[0])
                val conn = url.openConnection()

                conn.readTimeout = 8000
                conn.connectTimeout = 8000
                conn.doOutput = true

                conn.connect()

                // Every key and value is URL-encoded so separators inside user text cannot split
                // fields. For example, the street "A&B" is sent as street1=A%26B.
                val postData = (URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(strings[1], "UTF-8") + "&" +
                        URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(strings[2], "UTF-8") + "&" +
                        URLEncoder.encode("country_id", "UTF-8") + "=" + URLEncoder.encode(strings[3], "UTF-8") + "&" +
                        URLEncoder.encode("state_id", "UTF-8") + "=" + URLEncoder.encode(strings[4], "UTF-8") + "&" +
                        URLEncoder.encode("street1", "UTF-8") + "=" + URLEncoder.encode(strings[5], "UTF-8") + "&" +
                        URLEncoder.encode("street2", "UTF-8") + "=" + URLEncoder.encode(strings[6], "UTF-8") + "&" +
                        URLEncoder.encode("city", "UTF-8") + "=" + URLEncoder.encode(strings[7], "UTF-8") + "&" +
                        URLEncoder.encode("postcode", "UTF-8") + "=" + URLEncoder.encode(strings[8], "UTF-8"))

                val output = OutputStreamWriter(conn.getOutputStream())
                output.write(postData)
                output.flush()

                result = TranslateStream.streamToString(conn.inputStream)

            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return result
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // Dismissed first, so the dialog closes on success, on a server error and on
            // unparseable responses alike.
            onDismissLoadingWindow()
            try {
                // An empty result from a failed connection throws JSONException here. That
                // exception is only logged, leaving the activity open with no message.
                val json = JSONObject(result)

                if (json.getInt("status") == 0) {
                    PublicFun.OnFailAsyncTask(this@Addresses, json)
                    // 1003 tells the caller to handle the failure
                    if (json.getJSONObject("data").getInt("error_code") == 1003) {
                        // Error 1003 ends the activity with action "1" so the caller can react.
                        val intent = Intent()
                        intent.putExtra("action", "1")
                        setResult(RESULT_CANCELED, intent)
                        finish()
                    }
                } else {
                    // Finishes without calling setResult. The caller therefore gets the Activity
                    // default, RESULT_CANCELED with no data and no "action" extra.
                    val toast = Toast.makeText(this@Addresses, "Address Updated", Toast.LENGTH_SHORT)
                    toast.show()
                    finish()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }
}
