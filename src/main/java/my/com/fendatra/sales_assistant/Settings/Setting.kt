/*
 * Shows and edits the signed-in sales person's settings: name, position, profile picture, two
 * on/off switches, password, and links to the address and name-card screens. onCreateView binds
 * the views, builds the dialogs and the loading window, then starts GetSetting. Clicks and switch
 * changes all go through onClick and onCheckedChanged by view id, and child screens report back
 * through onActivityResult. Server replies come back on the main thread; status 0 goes to
 * PublicFun.OnFailAsyncTask, and error_code 1003 also logs out through MainActivity. reminder and
 * receive_notification are written by the switches and GetSetting and read by save; image_path is
 * written by the picker result and read and cleared by the upload.
 */
package my.com.fendatra.sales_assistant.Settings

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import my.com.fendatra.sales_assistant.General.BrowsePicForOne
import my.com.fendatra.sales_assistant.General.MainActivity
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.General.TranslateStream
import my.com.fendatra.sales_assistant.R
import my.com.fendatra.sales_assistant.Settings.Address.Addresses
import my.com.fendatra.sales_assistant.Settings.EditProfile.EditProfile
import my.com.fendatra.sales_assistant.Settings.NameCard.NameCard

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * The fragment is its own click and checked-change listener, so every button, both switches and
 * the dialog buttons dispatch through one when block keyed on view id.
 */
class Setting: Fragment(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    var setting_change_password: TextView? = null
    var setting_profile_picture: CircleImageView? = null
    var setting_receive_notification: Switch? = null
    var setting_reminder: Switch? = null
    var setting_save: Button? = null
    var setting_addresses: TextView? = null
    var setting_name_card: TextView? = null
    var setting_name_card_drawable: TextView? = null
    var setting_sv: ScrollView? = null
    var setting_pb: ProgressBar? = null

    /**
     * Each holds 1 or 0 after a switch changes, or the integer the server returned. Both are null
     * until GetSetting succeeds or a switch is toggled. setting_save sends them with toString().
     */
    var reminder : Int? = null
    var receive_notification : Int? = null

    /**
     * Companion fields live for the whole process rather than per fragment instance; each
     * successful GetSetting overwrites all three.
     */
    companion object {
        var sales_person_name: String = ""
        var sales_person_position: String = ""
        var sales_person_image: String = ""
    }
    var dialog_profile_picture: Dialog? = null
    var dialog_change_password: Dialog? = null
    var setting_sales_person_name: TextView? = null
    var setting_sales_person_position: TextView? = null
    /**
     * Local file path returned by the picture browser. Blank means nothing is picked, and then the
     * upload button does nothing. It is cleared after a successful upload.
     */
    var image_path: String = ""

    var mHandler: Handler? = null
    var loadingDialog: Dialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.activity_setting, container, false)

        setting_change_password = view.findViewById(R.id.setting_change_password)
        setting_profile_picture = view.findViewById(R.id.setting_profile_picture)
        setting_receive_notification = view.findViewById(R.id.setting_receive_notification)
        setting_reminder = view.findViewById(R.id.setting_reminder)
        setting_sales_person_name = view.findViewById(R.id.setting_sales_person_name)
        setting_sales_person_position = view.findViewById(R.id.setting_sales_person_position)
        setting_save = view.findViewById(R.id.setting_save)
        setting_addresses = view.findViewById(R.id.setting_addresses)
        setting_name_card = view.findViewById(R.id.setting_name_card)
        setting_name_card_drawable = view.findViewById(R.id.setting_name_card_drawable)
        setting_sv = view.findViewById(R.id.setting_sv)
        setting_pb = view.findViewById(R.id.setting_pb)

        setting_name_card_drawable!!.typeface = PublicFun.tf

        setting_reminder!!.setOnCheckedChangeListener(this)
        setting_receive_notification!!.setOnCheckedChangeListener(this)

        setting_change_password!!.setOnClickListener(this)
        setting_profile_picture!!.setOnClickListener(this)
        setting_save!!.setOnClickListener(this)
        setting_addresses!!.setOnClickListener(this)
        setting_name_card!!.setOnClickListener(this)

        // The loading window is built before FunGetSetting, and the dialogs are created before it
        // too. FunGetSetting runs last, so every view its result writes to is already bound.
        onCreateLoadingWindow(requireContext())

        dialog_profile_picture = Dialog(requireContext())
        dialog_profile_picture!!.setContentView(R.layout.dialog_upload_image)
        dialog_change_password = Dialog(requireContext())
        dialog_change_password!!.setContentView(R.layout.dialog_change_password)

        FunGetSetting()

        return view
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.setting_change_password ->{
                dialog_change_password!!.show()
                // The submit listener is attached each time the dialog opens. setOnClickListener
                // replaces any earlier listener, so reopening does not stack handlers.
                dialog_change_password!!.findViewById<Button>(R.id.change_password_submit).setOnClickListener (this)
            }
            R.id.setting_profile_picture ->{
                // These dialog listeners are set only here, so the preview and upload button
                // respond only after the dialog has been opened from the profile picture.
                dialog_profile_picture!!.findViewById<ImageView>(R.id.upload_image_profile_picture).setOnClickListener (this)
                dialog_profile_picture!!.findViewById<Button>(R.id.upload_image_upload).setOnClickListener (this)
                dialog_profile_picture!!.show()
            }
            R.id.upload_image_profile_picture ->{
                Intent(requireContext(), BrowsePicForOne::class.java).also { loadIntent ->
                    startActivityForResult(loadIntent, PublicFun.PICK_PHOTO_RESULT_CODE)
                }
            }
            R.id.upload_image_upload ->{
                // A blank path leaves the dialog open and sends nothing.
                if (image_path.trim().isNotEmpty()) {
                    dialog_profile_picture!!.dismiss()
                    UploadProfilePicture()
                }
            }
            R.id.change_password_submit ->{
                var mean_error = 0
                val old_password = dialog_change_password!!.findViewById<EditText>(R.id.change_password_old)
                val new_password = dialog_change_password!!.findViewById<EditText>(R.id.change_password_new)
                val new_password_confirm = dialog_change_password!!.findViewById<EditText>(R.id.change_password_confirm)
                val tmp_old_password = old_password.text.toString()
                val tmp_new_password = new_password.text.toString()
                val tmp_new_password_confirm = new_password_confirm.text.toString()

                // Each check runs on its own, so every empty field gets its error at once. For
                // example, new "abc" with a blank confirm first gets "Please Fill Up", and the
                // mismatch check below then overwrites it, since "abc" differs from "".
                if (tmp_old_password.trim().isEmpty()) {
                    old_password.error = "Please Fill Up"
                    mean_error = 1
                }
                if (tmp_new_password.trim().isEmpty()) {
                    new_password.error = "Please Fill Up"
                    mean_error = 1
                }
                if (tmp_new_password_confirm.trim().isEmpty()) {
                    new_password_confirm.error = "Please Fill Up"
                    mean_error = 1
                }
                // The comparison is on raw, untrimmed text, so "abc " and "abc" count as
                // different.
                if (tmp_new_password != tmp_new_password_confirm) {
                    new_password_confirm.error = "Password Not Match As New Password"
                    mean_error = 1
                }

                // If any check failed, only a toast shows and the dialog stays open with the field
                // errors. Otherwise ChangePassword sends the untrimmed old and new passwords.
                if (mean_error == 1) {
                    val toast = Toast.makeText(requireContext(), "Something Wrong, Please Try Again!", Toast.LENGTH_SHORT)
                    toast.show()
                }else{
                    // The order must match ChangePassword.doInBackground: params[0] is the url,
                    // [1] the device id, [2] the token, [3] the old password and [4] the new
                    // password.
                    ChangePassword().execute(
                        PublicFun.api_link + "sales_person/change_password",
                        PublicFun.device_id,
                        PublicFun.token,
                        tmp_old_password,
                        tmp_new_password
                    )
                }
            }
            R.id.setting_save ->{
                // params[3] is receive_notification and params[4] is reminder, which matches the
                // field order in UpdateSetting.
                UpdateSetting().execute(PublicFun.api_link + "sales_person/settings/update",PublicFun.device_id,PublicFun.token,receive_notification.toString(),reminder.toString())
            }
            R.id.setting_addresses ->{
                // Both child screens return through onActivityResult under their own request
                // codes; a logout request from them is handled there.
                Intent(context, Addresses::class.java).also { loadIntent ->
                    startActivityForResult(loadIntent, PublicFun.INTENT_SETTING_ADDRESS)
                }
            }
            R.id.setting_name_card ->{
                Intent(context, NameCard::class.java).also { loadIntent ->
                    startActivityForResult(loadIntent, PublicFun.INTENT_SETTING_NAMECARD)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results are routed by request code. Only the photo picker acts on RESULT_OK; the address
        // and name-card screens act only on RESULT_CANCELED.
        if (requestCode == PublicFun.PICK_PHOTO_RESULT_CODE){
            if (resultCode == Activity.RESULT_OK) {
                val bundle = data!!.extras
                image_path = bundle!!.getString("getCategory_Pic")!!
                Picasso.get().load("file:///$image_path").into(dialog_profile_picture!!.findViewById<ImageView>(R.id.upload_image_profile_picture))
            }
        }else if (requestCode == PublicFun.EDIT_PROFILE_RESULT_CODE){
            // Activity.RESULT_CANCELED here means log out. Any other result refreshes the displayed
            // name from EditProfile's shared fields.
            if (resultCode == Activity.RESULT_CANCELED) {
                (activity as MainActivity?)!!.FunLogOut()
            }else{
                setting_sales_person_name!!.text = EditProfile.fn + " " + EditProfile.ln
            }
        }else if (requestCode == PublicFun.INTENT_SETTING_ADDRESS){
            // A result with no Intent is ignored. With RESULT_CANCELED and an "action" extra equal
            // to "1", the user is logged out through MainActivity; any other case leaves the
            // screen as it is.
            if (data != null) {
                var bundle: Bundle? = null
                if (data.extras != null) {
                    bundle = data.extras
                }
                if (resultCode == Activity.RESULT_CANCELED) {
                    if (bundle!!.getString("action") == "1") {
                        (activity as MainActivity?)!!.FunLogOut()
                    }
                }
            }
        }else if (requestCode == PublicFun.INTENT_SETTING_NAMECARD){
            // Same logout rule as the address screen above.
            if (data != null) {
                var bundle: Bundle? = null
                if (data.extras != null) {
                    bundle = data.extras
                }
                if (resultCode == Activity.RESULT_CANCELED) {
                    if (bundle!!.getString("action") == "1") {
                        (activity as MainActivity?)!!.FunLogOut()
                    }
                }
            }
        }
    }

    /**
     * Maps the switch state to 1 or 0. This also fires when GetSetting sets isChecked, but only
     * when the state actually changes. A server value of 5 on an already-checked switch stays 5,
     * while turning it off and on again stores 1.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (buttonView.id) {
            R.id.setting_reminder ->{
                reminder = if (setting_reminder!!.isChecked) { 1 } else { 0 }
            }
            R.id.setting_receive_notification ->{
                receive_notification = if (setting_receive_notification!!.isChecked) { 1 } else { 0 }
            }
        }
    }

    /**
     * Reloads the profile and switch states; it is called at view creation and after a successful
     * picture upload.
     */
    fun FunGetSetting(){
        GetSetting().execute(PublicFun.api_link + "sales_person/settings",PublicFun.device_id,PublicFun.token)
    }

    fun UploadProfilePicture(){
        // Each upload makes a new main-looper handler, and both callbacks post their UI work
        // through it.
        mHandler =  Handler(Looper.getMainLooper())
        onOpenLoadingWindow()
        val client = OkHttpClient()
        val url = PublicFun.api_link + "sales_person/profile/update"
        val file = File(image_path)
        val MEDIA_TYPE_JPEG = "image/jpeg"
        // Multipart form with device_id, token, and the picture in a part named "profile". The
        // picture is sent with the local path as its filename and typed as image/jpeg.
        val requestBody: RequestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("device_id", PublicFun.device_id)
            .addFormDataPart("token", PublicFun.token)
            .addFormDataPart("profile", image_path, RequestBody.create(MEDIA_TYPE_JPEG.toMediaTypeOrNull(), file))
            .build()
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("Content-Type","multipart/form-data")
            .post(requestBody)
            .build()
        // newBuilder derives a client from the one above with a 5000 ms read timeout; the other
        // timeouts keep OkHttp's defaults.
        val client1 = client.newBuilder()
            .readTimeout(5000, TimeUnit.MILLISECONDS)
            .build()
        client1.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // OkHttp calls back on a worker thread, so the body is read here. body is only
                // non-null on a response from execute or enqueue, so !! holds. A failed read is
                // not passed to onFailure by OkHttp once this callback runs, so it is passed here.
                val jsonData = PublicFun.bodyOrFailure(call, response, this) ?: return
                // Posting to the main looper lets the dialog and toasts be touched safely.
                mHandler?.post {
                    onDismissLoadingWindow()
                    try {
                        val Jobject =  JSONObject(jsonData)
                        // Status 0 marks a failure reported by the server. Any other status is
                        // treated as success.
                        if (Jobject.getInt("status") == 0) {
                            PublicFun.OnFailAsyncTask(context!!, Jobject)
                            if (Jobject.getJSONObject("data").getInt("error_code") == 1003) {
                                (activity as MainActivity?)!!.FunLogOut()
                            }
                        } else {
                            // Clearing the path means the next upload needs a fresh pick.
                            // FunGetSetting then reloads the profile, so the picture the server
                            // now holds is shown.
                            image_path = ""
                            activity!!.runOnUiThread{
                                val toast = Toast.makeText(context!!, "Success", Toast.LENGTH_SHORT)
                                toast.show()
                                FunGetSetting()
                            }
                        }
                    } catch (e: JSONException) {
                        // Unparsable JSON is only logged; the loading window was already dismissed
                        // above.
                        e.printStackTrace()
                    }
                }

            }
            // Connection errors end here: the loading window closes and a toast shows on the main
            // thread.
            override fun onFailure(call: Call, e: IOException) {
                mHandler?.post {
                    onDismissLoadingWindow()
                    val toast = Toast.makeText(context!!, "Something Goes Wrong, Please Try Again!", Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
        })
    }

    /**
     * Fetches the settings with a form POST of device_id and token. It then fills in the name,
     * position, both picture views and both switches.
     */
    inner class GetSetting: AsyncTask<String, String, String>(){
        override fun onPreExecute() {
            super.onPreExecute()
            // Input is blocked and the content is hidden until onPostExecute re-enables them, on
            // every path.
            PublicFun.WindowDisableInteraction(activity)
            // A spinner replaces the scroll view while the request runs.
            setting_sv!!.visibility = LinearLayout.GONE
            setting_pb!!.visibility = LinearLayout.VISIBLE
        }
        override fun doInBackground(vararg params: String): String {
            var response: String
            try {
                val url = URL(params[0])
                // Setting doOutput makes an HTTP URLConnection send a POST. The connect and read
                // timeouts are 8000 ms each.
                val connection = url.openConnection()
                connection.readTimeout = 8000
                connection.connectTimeout = 8000
                connection.doOutput = true
                connection.connect()
                // The body is device_id=A&token=B, with each name and value form-encoded, so a
                // space becomes "+".
                val data = URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(params[1], "UTF-8") + "&" + URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(params[2], "UTF-8")
                val outputStreamWriter = OutputStreamWriter(connection.getOutputStream())
                outputStreamWriter.write(data)
                outputStreamWriter.flush()
                // On either exception the result is an empty string, which makes JSONObject in
                // onPostExecute throw into its catch.
                response = TranslateStream.streamToString(connection.getInputStream())
            } catch (e: MalformedURLException) {
                response = ""
                e.printStackTrace()
            } catch (e: IOException) {
                response = ""
                e.printStackTrace()
            }
            return response
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            try {
                // An empty or non-JSON result lands in the catch. The screen is still shown again
                // below, with its previous values.
                val jsonObject = JSONObject(result)
                if (jsonObject.getInt("status") == 0) {
                    PublicFun.OnFailAsyncTask(context!!, jsonObject)
                    if (jsonObject.getJSONObject("data").getInt("error_code") == 1003) {
                        (activity as MainActivity?)!!.FunLogOut()
                    }
                } else {
                    // The payload sits under data.sales_person. A missing key throws JSONException
                    // and skips every later line, including the switch updates.
                    val data = jsonObject.getJSONObject("data").getJSONObject("sales_person")
                    val picture = data.getString("profile")
                    Picasso.get().load(picture).into(setting_profile_picture)
                    sales_person_name = data.getString("name")
                    sales_person_image = data.getString("profile")
                    sales_person_position = data.getString("position_name")
                    setting_sales_person_name!!.text = sales_person_name
                    setting_sales_person_position!!.text = sales_person_position
                    receive_notification = data.getInt("receive_notification")
                    reminder = data.getInt("daily_remind_at")
                    Picasso.get().load(sales_person_image).into(dialog_profile_picture!!.findViewById<ImageView>(R.id.upload_image_profile_picture))

                    // Any non-zero server value checks the switch. For example, daily_remind_at 0
                    // leaves it off and 7 turns it on.
                    setting_reminder!!.isChecked =  reminder == null || reminder != 0
                    setting_receive_notification!!.isChecked = receive_notification == null  || receive_notification != 0
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            PublicFun.WindowEnableInteraction(activity)
            setting_sv!!.visibility = LinearLayout.VISIBLE
            setting_pb!!.visibility = LinearLayout.GONE
        }
    }

    /**
     * Posts the two switch values and shows a toast on success. The loading window stays up until
     * the response is handled.
     */
    inner class UpdateSetting: AsyncTask<String, String, String>(){
        override fun onPreExecute() {
            super.onPreExecute()
            onOpenLoadingWindow()
        }
        override fun doInBackground(vararg params: String): String {
            var response: String
            try {
                val url = URL(params[0])
                val connection = url.openConnection()
                connection.readTimeout = 8000
                connection.connectTimeout = 8000
                connection.doOutput = true
                connection.connect()
                // The fields are device_id, token, receive_notification and daily_remind_at, taken
                // from params[1] through params[4].
                val data = URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(params[1], "UTF-8") + "&" +
                        URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(params[2], "UTF-8") + "&" +
                        URLEncoder.encode("receive_notification", "UTF-8") + "=" + URLEncoder.encode(params[3], "UTF-8") + "&" +
                        URLEncoder.encode("daily_remind_at", "UTF-8") + "=" + URLEncoder.encode(params[4], "UTF-8")
                val outputStreamWriter = OutputStreamWriter(connection.getOutputStream())
                outputStreamWriter.write(data)
                outputStreamWriter.flush()
                response = TranslateStream.streamToString(connection.getInputStream())
            } catch (e: MalformedURLException) {
                response = ""
                e.printStackTrace()
            } catch (e: IOException) {
                response = ""
                e.printStackTrace()
            }
            return response
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // The window is dismissed before parsing, so it closes on every result, including the
            // empty one from a failed request.
            onDismissLoadingWindow()
            try {
                val jsonObject = JSONObject(result)
                if (jsonObject.getInt("status") == 0) {
                    PublicFun.OnFailAsyncTask(context!!, jsonObject)
                    if (jsonObject.getJSONObject("data").getInt("error_code") == 1003) {
                        (activity as MainActivity?)!!.FunLogOut()
                    }
                }else{
                    val toast = Toast.makeText(context!!, "Setting Updated", Toast.LENGTH_SHORT)
                    toast.show()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Posts the old and new password. On failure the dialog stays open with the typed values.
     */
    inner class ChangePassword: AsyncTask<String, String, String>(){
        override fun onPreExecute() {
            super.onPreExecute()
            onOpenLoadingWindow()
        }
        override fun doInBackground(vararg params: String): String {
            var response: String
            try {
                val url = URL(params[0])
                val connection = url.openConnection()
                connection.readTimeout = 8000
                connection.connectTimeout = 8000
                connection.doOutput = true
                connection.connect()
                val data = URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(params[1], "UTF-8") + "&" +
                        URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(params[2], "UTF-8") + "&" +
                        URLEncoder.encode("old_password", "UTF-8") + "=" + URLEncoder.encode(params[3], "UTF-8") + "&" +
                        URLEncoder.encode("new_password", "UTF-8") + "=" + URLEncoder.encode(params[4], "UTF-8")
                val outputStreamWriter = OutputStreamWriter(connection.getOutputStream())
                outputStreamWriter.write(data)
                outputStreamWriter.flush()
                response = TranslateStream.streamToString(connection.getInputStream())
            } catch (e: MalformedURLException) {
                response = ""
                e.printStackTrace()
            } catch (e: IOException) {
                response = ""
                e.printStackTrace()
            }
            return response
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            onDismissLoadingWindow()
            try {
                val jsonObject = JSONObject(result)
                if (jsonObject.getInt("status") == 0) {
                    PublicFun.OnFailAsyncTask(context!!, jsonObject)
                    if (jsonObject.getJSONObject("data").getInt("error_code") == 1003) {
                        (activity as MainActivity?)!!.FunLogOut()
                    }
                } else {
                    val toast = Toast.makeText(context!!, "Success", Toast.LENGTH_SHORT)
                    toast.show()
                    // The same dialog object is reused, so clearing the three fields makes the
                    // next opening start empty.
                    dialog_change_password!!.findViewById<EditText>(R.id.change_password_old).setText("")
                    dialog_change_password!!.findViewById<EditText>(R.id.change_password_new).setText("")
                    dialog_change_password!!.findViewById<EditText>(R.id.change_password_confirm).setText("")
                    dialog_change_password!!.dismiss()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Builds the dialog only while loadingDialog is null, so later calls keep the first context.
     * No title and a transparent background leave only the loading_window layout visible.
     */
    fun onCreateLoadingWindow(context: Context) {
        if (loadingDialog == null) {
            loadingDialog = Dialog(context)
            loadingDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
            loadingDialog?.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT));
            loadingDialog?.setContentView(R.layout.loading_window)
        }
    }

    /**
     * Does nothing until onCreateLoadingWindow has created the dialog; onDismissLoadingWindow
     * below has the same guard.
     */
    fun onOpenLoadingWindow() {
        if (loadingDialog != null) {
            loadingDialog?.show()
        }
    }

    fun onDismissLoadingWindow() {
        if (loadingDialog != null) {
            loadingDialog?.dismiss()
        }
    }
}
