/*
 * Runs a three-step password recovery for a sales person: request a reset code by company code and
 * email, verify the code typed into six boxes on a bottom sheet, then submit a new password from a
 * second bottom sheet. Each step is an AsyncTask inner class that POSTs url-encoded form fields to
 * PublicFun.api_link plus an endpoint, parses a JSON reply holding a status and a data object, and
 * on success opens the next step. The activity fields company_code, email and code carry values
 * from step to step, so each later request resends everything gathered before it. A task object
 * also listens for the button on the sheet it shows, which is how control passes to the next task,
 * and the activity finishes after the final reset succeeds.
 */
package my.com.fendatra.sales_assistant.General

import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputLayout

import java.io.IOException
import java.io.OutputStreamWriter
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder

import my.com.fendatra.sales_assistant.R

import org.json.JSONException
import org.json.JSONObject

//for user when login and forget password will access this class

class ForgetPassword : AppCompatActivity(), View.OnClickListener, TextWatcher{

    /**
     * Dialogs, content views and sheet behaviors for the code and new-password steps; the code
     * sheet is built once in onCreate, while the password sheet is built anew each time a code is
     * verified.
     */
    var dialog_reset_password: BottomSheetDialog? = null
    var dialog_reset_code: BottomSheetDialog? = null
    var reset_password_view: View? = null
    var reset_code_view: View? = null
    var reset_password_behavior: BottomSheetBehavior<View>? = null
    var reset_code_behavior: BottomSheetBehavior<View>? = null

    /**
     * The six single-character boxes of the code sheet; onTextChanged moves focus along them and
     * the code task's click handler joins their text in order.
     */
    var code_1: EditText? = null
    var code_2: EditText? = null
    var code_3: EditText? = null
    var code_4: EditText? = null
    var code_5: EditText? = null
    var code_6: EditText? = null

    /**
     * Shared across the three requests: company_code and email are captured when the first request
     * is sent and code when the code is submitted, and later tasks read them from here rather than
     * from the screen.
     */
    var company_code: String = ""
    var email: String = ""
    var code: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.forget_password)

        // The loader starts hidden and is shown only while a request runs; Glide plays the loader2
        // drawable into it.
        findViewById<View>(R.id.loader).visibility = View.GONE
        Glide.with(this).load(R.drawable.loader2).into(findViewById<View>(R.id.loader_id) as ImageView)

        // Icon drawables made from icon-font strings by PublicFun.set_menu_icon_typeface, tinted,
        // and placed on the right side of each input below.
        val lock_icon = PublicFun.set_menu_icon_typeface(this, resources.getString(R.string.icon_lock), ContextCompat.getColor(this, R.color.colorIconTint))
        val email_icon = PublicFun.set_menu_icon_typeface(this, resources.getString(R.string.icon_envelope), ContextCompat.getColor(this, R.color.colorIconTint))

        //textChanged Listener
        findViewById<EditText>(R.id.forget_company_code).addTextChangedListener(this)
        // This activity is the single TextWatcher for both inputs and all six code boxes, so
        // onTextChanged runs after an edit in any of them.
        findViewById<EditText>(R.id.forget_email).addTextChangedListener(this)

        //set_font_icon
        findViewById<EditText>(R.id.forget_company_code).setCompoundDrawablesWithIntrinsicBounds(null, null, lock_icon,null);
        findViewById<EditText>(R.id.forget_email).setCompoundDrawablesWithIntrinsicBounds(null, null, email_icon,null);

        //set onClickListener
        findViewById<Button>(R.id.forget_confirm_button).setOnClickListener(this)
        findViewById<TextView>(R.id.forget_back_to_login).setOnClickListener(this)

        // The code sheet is inflated and wired here, before any request, so the code_ fields are
        // set whenever onTextChanged runs; the sheet is only shown after the first request
        // succeeds.
        dialog_reset_code = BottomSheetDialog(this)
        reset_code_view  = layoutInflater.inflate(R.layout.dialog_reset_pw_code, null)
        dialog_reset_code!!.setContentView(reset_code_view!!)
        // The behavior belongs to the sheet container the dialog wraps around the inflated view,
        // hence the parent.
        reset_code_behavior = BottomSheetBehavior.from(reset_code_view!!.parent as View)
        // A peek height equal to the screen height makes the sheet open at full height instead of
        // partly collapsed.
        reset_code_behavior!!.peekHeight = (resources.displayMetrics.heightPixels)
        reset_code_behavior?.let {
            it.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback(){
                override fun onSlide(bottomSheet: View, slideOffset: Float) {}

                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    // Swiping the sheet away only hides it; dismissing here closes the dialog as
                    // well.
                    if(newState == BottomSheetBehavior.STATE_HIDDEN){
                        dialog_reset_code!!.dismiss()
                    }
                }
            })
        }

        // The !! turns a box id missing from the code sheet layout into a crash at start-up rather
        // than later.
        code_1 = dialog_reset_code!!.findViewById<EditText>(R.id.code_1)!!
        code_2 = dialog_reset_code!!.findViewById<EditText>(R.id.code_2)!!
        code_3 = dialog_reset_code!!.findViewById<EditText>(R.id.code_3)!!
        code_4 = dialog_reset_code!!.findViewById<EditText>(R.id.code_4)!!
        code_5 = dialog_reset_code!!.findViewById<EditText>(R.id.code_5)!!
        code_6 = dialog_reset_code!!.findViewById<EditText>(R.id.code_6)!!

        code_1!!.addTextChangedListener(this)
        code_2!!.addTextChangedListener(this)
        code_3!!.addTextChangedListener(this)
        code_4!!.addTextChangedListener(this)
        code_5!!.addTextChangedListener(this)
        code_6!!.addTextChangedListener(this)
    }

    override fun onClick(v: View?) {
        when(v!!.id){
            R.id.forget_confirm_button -> {
                company_code = findViewById<EditText>(R.id.forget_company_code).text.toString()
                email = findViewById<EditText>(R.id.forget_email).text.toString()
                // Both fields are checked without returning early so each empty one shows its own
                // error; error becomes 1 if either fails.
                var error = 0

                // Errors from an earlier attempt are cleared first so a field that is now filled
                // stops showing one.
                findViewById<TextInputLayout>(R.id.forget_company_code_til).isErrorEnabled = false
                findViewById<TextInputLayout>(R.id.forget_email_til).isErrorEnabled = false

                // trim means text of only spaces counts as empty, but the untrimmed text is what
                // gets sent.
                if(company_code.trim().isEmpty()){
                    findViewById<TextInputLayout>(R.id.forget_company_code_til).isErrorEnabled = true
                    findViewById<TextInputLayout>(R.id.forget_company_code_til).error = "Required To Proceed"
                    error = 1
                }

                if(email.trim().isEmpty()){
                    findViewById<TextInputLayout>(R.id.forget_email_til).isErrorEnabled = true
                    findViewById<TextInputLayout>(R.id.forget_email_til).error = "Required To Proceed"
                    error = 1
                }

                if(error != 1){
                    //Execute Task (Request Reset Code)
                    var url = PublicFun.api_link + "sales_person/forgot-password"
                    // A new task object is made each time, since an AsyncTask instance can run
                    // only once; the arguments reach doInBackground as args[0] to args[3] in this
                    // order.
                    forget_password_auth().execute(url, PublicFun.device_id, company_code, email)
                }

            }
            R.id.forget_back_to_login -> {
                // Closes this screen without sending any request.
                this.finish()
            }
        }
    }

    /**
     * Runs after a change in any watched field and rechecks every field, not only the one that
     * changed.
     */
    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        // Focus hops to the next box whenever a box holds exactly one character; the checks run in
        // order, so with boxes 1 to 3 filled and the rest empty, focus moves to 2, then 3, then 4,
        // and stays on 4.
        var code_1_length = code_1!!.text.toString().length
        if(code_1_length == 1){
            code_2!!.requestFocus()
        }

        var code_2_length = code_2!!.text.toString().length
        if(code_2_length == 1){
            code_3!!.requestFocus()
        }

        var code_3_length = code_3!!.text.toString().length
        if(code_3_length == 1){
            code_4!!.requestFocus()
        }

        var code_4_length = code_4!!.text.toString().length
        if(code_4_length == 1){
            code_5!!.requestFocus()
        }

        var code_5_length = code_5!!.text.toString().length
        if(code_5_length == 1){
            code_6!!.requestFocus()
        }

        // Typing into a field that showed the required error clears it at once instead of waiting
        // for the next confirm press.
        if(findViewById<EditText>(R.id.forget_company_code).text.trim().length > 0){
            findViewById<TextInputLayout>(R.id.forget_company_code_til).isErrorEnabled = false
            findViewById<TextInputLayout>(R.id.forget_company_code_til).error = ""
        }

        if(findViewById<EditText>(R.id.forget_email).text.trim().length > 0){
            findViewById<TextInputLayout>(R.id.forget_email_til).isErrorEnabled = false
            findViewById<TextInputLayout>(R.id.forget_email_til).error = ""
        }
    }

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {}
    override fun afterTextChanged(s: Editable?) {}


    /**
     * Step one: sends the reset-code request and, on success, shows the code sheet and handles
     * that sheet's confirm button.
     */
    inner class forget_password_auth : AsyncTask<String, String, String>(), View.OnClickListener {
        /**
         * Hides the confirm button and back link while the request runs, so neither can be pressed
         * mid-request.
         */
        override fun onPreExecute() {
            super.onPreExecute()

            findViewById<View>(R.id.loader).visibility = View.VISIBLE
            findViewById<Button>(R.id.forget_confirm_button).visibility = View.GONE
            findViewById<TextView>(R.id.forget_back_to_login).visibility = View.GONE
        }

        /**
         * Runs off the main thread and returns the raw response body, or an empty string if the
         * URL is malformed or any I/O step fails.
         */
        override fun doInBackground(vararg args: String): String {
            try {
                val url = URL(args[0])
                val conn = url.openConnection()

                // Read and connect timeouts of 8000 milliseconds each.
                conn.setReadTimeout(8000)
                conn.setConnectTimeout(8000)
                // Allowing output lets the form be written as the request body; for an HTTP URL,
                // writing that body makes the request a POST.
                conn.setDoOutput(true)
                conn.connect()

                lateinit var parameter: String

                parameter = URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(args[1], "UTF-8") + "&" +
                        URLEncoder.encode("company_code", "UTF-8") + "=" + URLEncoder.encode(args[2], "UTF-8") + "&" +
                        URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(args[3], "UTF-8")

                // Flushing pushes the buffered form to the connection before the response is
                // requested.
                val wr = OutputStreamWriter(conn.getOutputStream())
                wr.write(parameter)
                wr.flush()

                // Reading the response blocks until the server replies;
                // TranslateStream.streamToString turns it into the string handed to onPostExecute.
                val inputStream = conn.getInputStream()
                val result = TranslateStream.streamToString(inputStream)

                return result

            } catch (e: MalformedURLException){
                e.printStackTrace()
            } catch (e: IOException){
                e.printStackTrace()
            }

            // An empty result makes JSONObject throw in onPostExecute, so a failed request only
            // restores the buttons and shows no message.
            return ""
        }

        /**
         * Back on the main thread, the loader is hidden and the buttons restored before the reply
         * is parsed, whatever the outcome.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            findViewById<View>(R.id.loader).visibility = View.GONE
            findViewById<Button>(R.id.forget_confirm_button).visibility = View.VISIBLE
            findViewById<TextView>(R.id.forget_back_to_login).visibility = View.VISIBLE

            try{
                val json = JSONObject(result)
                var api_status = json.getInt("status")

                // Status 0 means failure and the whole reply goes to PublicFun.OnFailAsyncTask;
                // any other value is treated as success, and the early return keeps the code sheet
                // closed.
                if(api_status == 0){
                    PublicFun.OnFailAsyncTask(this@ForgetPassword, json)
                    return
                } else {
                    // A reply without data.message throws here, is caught below, and the code
                    // sheet is not shown.
                    var message = json.getJSONObject("data").getString("message")
                    Toast.makeText(this@ForgetPassword, message, Toast.LENGTH_SHORT).show()
                }

                // Resize mode lets the sheet shrink above the soft keyboard so the code boxes stay
                // visible.
                dialog_reset_code!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                // The sheet's confirm button shares its id with the main screen's but is looked up
                // inside the dialog, and this task becomes its listener, so pressing it reaches
                // onClick below.
                dialog_reset_code!!.findViewById<Button>(R.id.forget_confirm_button)!!.setOnClickListener(this)
                dialog_reset_code!!.show()

            }catch(ex: JSONException){
                ex.printStackTrace()
            }
        }

        /**
         * Called for the code sheet's confirm button; it reads the boxes at press time, so the
         * user can edit them and press again to retry.
         */
        override fun onClick(v: View?) {
            when(v!!.id) {
                R.id.forget_confirm_button -> {

                    var text_1 = code_1!!.text.toString()
                    var text_2 = code_2!!.text.toString()
                    var text_3 = code_3!!.text.toString()
                    var text_4 = code_4!!.text.toString()
                    var text_5 = code_5!!.text.toString()
                    var text_6 = code_6!!.text.toString()

                    // Joined in box order, for example 4, 0, 7, 1, 9, 2 gives 407192; an empty box
                    // adds nothing, so five filled boxes give a five-character code.
                    code = text_1 + text_2 + text_3 + text_4 + text_5 + text_6

                    //Execute Task (Verify Reset Code)
                    var url = PublicFun.api_link + "sales_person/verify-forgot-password-token"
                    // Sends the stored company_code and email with the joined code; each press
                    // starts a new task.
                    verify_forgot_password_token().execute(url, PublicFun.device_id, company_code, email, code)
                }
            }
        }
    }

    /**
     * Step two: checks the code with the server and, on success, replaces the code sheet with a
     * new-password sheet whose button it handles.
     */
    inner class verify_forgot_password_token : AsyncTask<String, String, String>(), View.OnClickListener {
        override fun onPreExecute() {
            super.onPreExecute()

            // These look up views in the activity layout, not in the open sheet, so the sheet's
            // own confirm button stays visible during verification.
            findViewById<View>(R.id.loader).visibility = View.VISIBLE
            findViewById<Button>(R.id.forget_confirm_button).visibility = View.GONE
            findViewById<TextView>(R.id.forget_back_to_login).visibility = View.GONE
        }

        override fun doInBackground(vararg args: String): String {
            try {
                val url = URL(args[0])
                val conn = url.openConnection()

                conn.setReadTimeout(8000)
                conn.setConnectTimeout(8000)
                conn.setDoOutput(true)
                conn.connect()

                lateinit var parameter: String

                // Same form as step one with code appended as a fourth pair.
                parameter = URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(args[1], "UTF-8") + "&" +
                        URLEncoder.encode("company_code", "UTF-8") + "=" + URLEncoder.encode(args[2], "UTF-8") + "&" +
                        URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(args[3], "UTF-8") + "&" +
                        URLEncoder.encode("code", "UTF-8") + "=" + URLEncoder.encode(args[4], "UTF-8")

                val wr = OutputStreamWriter(conn.getOutputStream())
                wr.write(parameter)
                wr.flush()

                val inputStream = conn.getInputStream()
                val result = TranslateStream.streamToString(inputStream)

                return result

            } catch (e: MalformedURLException){
                e.printStackTrace()
            } catch (e: IOException){
                e.printStackTrace()
            }

            return ""
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            findViewById<View>(R.id.loader).visibility = View.GONE
            findViewById<Button>(R.id.forget_confirm_button).visibility = View.VISIBLE
            findViewById<TextView>(R.id.forget_back_to_login).visibility = View.VISIBLE

            try {
                val json = JSONObject(result)
                var api_status = json.getInt("status")
                // data is read before status is checked, so a reply without a data object ends in
                // the catch below for both outcomes.
                var final_data = json.getJSONObject("data")

                if(api_status == 0){
                    // On failure each entry of data.errors is shown as its own toast, in array
                    // order.
                    var messageArray = final_data.getJSONArray("errors")

                    // With an empty errors array the range 0..-1 is empty and no toast appears.
                    for (i in 0..messageArray.length() - 1){
                        Toast.makeText(this@ForgetPassword, messageArray.get(i).toString(), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    //If Success
                    var message = final_data.getString("message")
                    Toast.makeText(this@ForgetPassword, message, Toast.LENGTH_SHORT).show()

                    // The code sheet is dismissed, not discarded, so its boxes keep their text.
                    dialog_reset_code!!.dismiss()

                    // A fresh sheet is built on every successful verification, replacing the
                    // reference in dialog_reset_password, and is set up the same way as the code
                    // sheet in onCreate.
                    dialog_reset_password = BottomSheetDialog(this@ForgetPassword)
                    reset_password_view  = layoutInflater.inflate(R.layout.dialog_reset_password, null)
                    dialog_reset_password!!.setContentView(reset_password_view!!)
                    reset_password_behavior = BottomSheetBehavior.from(reset_password_view!!.parent as View)
                    reset_password_behavior!!.peekHeight = (resources.displayMetrics.heightPixels)
                    reset_password_behavior?.let {
                        it.setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback(){
                            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
                            override fun onStateChanged(bottomSheet: View, newState: Int) {
                                if(newState == BottomSheetBehavior.STATE_HIDDEN){
                                    dialog_reset_password!!.dismiss()
                                }
                            }
                        })
                    }

                    dialog_reset_password!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                    // This verification task is the listener, so the new-password submit goes to
                    // its onClick.
                    dialog_reset_password!!.findViewById<Button>(R.id.reset_pw_reset_pw)!!.setOnClickListener(this)
                    dialog_reset_password!!.show()
                }
            } catch (ex: JSONException) {
                ex.printStackTrace()
            }
        }

        override fun onClick(v: View?) {
            when(v!!.id) {
                R.id.reset_pw_reset_pw -> {
                    var new_pw = dialog_reset_password!!.findViewById<EditText>(R.id.reset_pw_new_pw)!!.text.toString()
                    var check_pw = dialog_reset_password!!.findViewById<EditText>(R.id.reset_pw_enter_again)!!.text.toString()
                    var error = 0

                    // All five checks run without returning early so every failing field gets a
                    // message; a later setError on the same field replaces an earlier one.
                    if(new_pw.trim().isEmpty()){
                        dialog_reset_password!!.findViewById<EditText>(R.id.reset_pw_new_pw)!!.setError("Please Fill Up")
                        error = 1
                    }

                    if(check_pw.trim().isEmpty()){
                        dialog_reset_password!!.findViewById<EditText>(R.id.reset_pw_enter_again)!!.setError("Please Fill Up")
                        error = 1
                    }

                    // Length counts untrimmed characters; for example new abc12 and repeat abc123
                    // put the short-password error on the first field and the mismatch error on
                    // the second.
                    if(new_pw.length < 6){
                        dialog_reset_password!!.findViewById<EditText>(R.id.reset_pw_new_pw)!!.setError("Atleast 6 Characters")
                        error = 1
                    }

                    if(check_pw.length < 6){
                        dialog_reset_password!!.findViewById<EditText>(R.id.reset_pw_enter_again)!!.setError("Atleast 6 Characters")
                        error = 1
                    }

                    if(new_pw != check_pw){
                        dialog_reset_password!!.findViewById<EditText>(R.id.reset_pw_enter_again)!!.setError("Different With New Password")
                        error = 1
                    }

                    // One general toast follows the field errors and no request is sent.
                    if(error == 1){
                        Toast.makeText(this@ForgetPassword, "Something went wrong, please try again", Toast.LENGTH_SHORT).show()
                        return
                    }

                    //Execute Task (Reset Password)
                    var url = PublicFun.api_link + "sales_person/reset-password"
                    // Sends everything gathered across the flow; new_pw is the untrimmed text that
                    // passed the checks.
                    reset_password().execute(url, PublicFun.device_id, company_code, email, code, new_pw)
                }
            }
        }
    }

    /**
     * Step three: submits the new password and, on success, closes both the sheet and this
     * activity.
     */
    inner class reset_password : AsyncTask<String, String, String>() {
        override fun onPreExecute() {
            super.onPreExecute()

            findViewById<View>(R.id.loader).visibility = View.VISIBLE
            findViewById<Button>(R.id.forget_confirm_button).visibility = View.GONE
            findViewById<TextView>(R.id.forget_back_to_login).visibility = View.GONE
        }

        override fun doInBackground(vararg args: String): String {
            try {
                val url = URL(args[0])
                val conn = url.openConnection()

                conn.setReadTimeout(8000)
                conn.setConnectTimeout(8000)
                conn.setDoOutput(true)
                conn.connect()

                lateinit var parameter: String

                // Same form as step two with new_password appended as a fifth pair.
                parameter = URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(args[1], "UTF-8") + "&" +
                        URLEncoder.encode("company_code", "UTF-8") + "=" + URLEncoder.encode(args[2], "UTF-8") + "&" +
                        URLEncoder.encode("email", "UTF-8") + "=" + URLEncoder.encode(args[3], "UTF-8") + "&" +
                        URLEncoder.encode("code", "UTF-8") + "=" + URLEncoder.encode(args[4], "UTF-8") + "&" +
                        URLEncoder.encode("new_password", "UTF-8") + "=" + URLEncoder.encode(args[5], "UTF-8")

                val wr = OutputStreamWriter(conn.getOutputStream())
                wr.write(parameter)
                wr.flush()

                val inputStream = conn.getInputStream()
                val result = TranslateStream.streamToString(inputStream)

                return result

            } catch (e: MalformedURLException){
                e.printStackTrace()
            } catch (e: IOException){
                e.printStackTrace()
            }

            return ""
        }

        /**
         * Parsing and error toasts follow the same pattern as the verification task.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            findViewById<View>(R.id.loader).visibility = View.GONE
            findViewById<Button>(R.id.forget_confirm_button).visibility = View.VISIBLE
            findViewById<TextView>(R.id.forget_back_to_login).visibility = View.VISIBLE

            try {
                val json = JSONObject(result)
                var api_status = json.getInt("status")
                var final_data = json.getJSONObject("data")

                if(api_status == 0){
                    var messageArray = final_data.getJSONArray("errors")

                    for (i in 0..messageArray.length() - 1){
                        Toast.makeText(this@ForgetPassword, messageArray.get(i).toString(), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    //If Success
                    var message = final_data.getString("message")
                    Toast.makeText(this@ForgetPassword, message, Toast.LENGTH_SHORT).show()

                    // The sheet is dismissed before finish so the dialog does not outlive the
                    // activity's window.
                    dialog_reset_password!!.dismiss()
                    this@ForgetPassword.finish()
                }
            } catch (ex: JSONException) {
                ex.printStackTrace()
            }
        }
    }
}
