/*
 * Singleton of process-wide mutable settings, fixed request codes and stateless helpers for UI,
 * dates, JSON error replies and networking. The settings fields are plain vars, so every caller
 * reads and writes the same shared copy. OnFailAsyncTask turns a server error reply into toasts
 * and can wipe saved preferences, and bodyOrFailure sends body-read errors back through the
 * caller's OkHttp callback. WindowDisableInteraction blocks touches on an activity until a
 * matching WindowEnableInteraction call clears the flag.
 */
package my.com.fendatra.sales_assistant.General

import android.Manifest
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.os.Build
import android.preference.PreferenceManager
import android.view.WindowManager
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.amulyakhare.textdrawable.TextDrawable

import java.io.IOException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

object PublicFun {

    var tf : Typeface? = null
    var tfr : Typeface? = null

    /**
     * Builds a rectangular TextDrawable that draws the given glyph string in the font FontManager
     * returns for FONTAWESOME, at font size 50.
     */
    fun set_menu_icon_typeface(context: Context, string: String, color: Int): TextDrawable{

        val typeface = FontManager.getTypeface(context, FontManager.FONTAWESOME)

        val builder = TextDrawable.builder()
                .beginConfig()

                .fontSize(50)
                .useFont(typeface)

                .endConfig()
                .rect()  // round or rect


        var icon = builder.build(string,color)

        // The MULTIPLY filter with the same color tints the finished drawable toward that color.
        icon.setColorFilter(PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY))

        return icon
    }

    /**
     * Shared connection and device values that other code reads and overwrites at runtime; token
     * and fcm_token start empty until set elsewhere.
     */
    var api_link = "https://app-server.example/api/"
    var device_id = "sampledeviceid"
    var device_name : String? = Build.MODEL
    var device_type = "2"
    var fcm_token = ""
    var channelId = "sales_assistant"

    var token = ""
    var current_location = "c"
    var incoming_appointment_filter_type = "4"

    /**
     * Permissions the app asks for as one group: storage, camera, fine and coarse location, and
     * phone state.
     */
    val permission = arrayOf<String>(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE)


    /**
     * Request codes grouped by feature into ranges (1000s, 3000s, 4000s, 5000s, 6000s, plus 7001).
     * Every value here is distinct, so a result can be matched to exactly one request.
     */
    val SUCCESS_LOGIN_INTENT: Int = 7001
    val QR_LOGIN_INTENT: Int = 1000
    val GPS_SETTING_INTENT: Int = 1001
    val CAMERA_INTENT: Int = 1002
    val CROP_ACTION: Int = 1003
    val WRITE_FILE_INTENT: Int = 1005
    val INTENT_PICK_IMAGE: Int = 1007
    val INCOMING_APPOINTMENT_ADD_CUSTOMER: Int = 1008
    val SEARCH_CUSTOMER_MAKE_APPOINTMENT_REFRESH: Int = 1009
    val INTENT_MAKE_APPOINTMENT: Int = 1010
    val INTENT_CLAIM_APPOINTMENT: Int = 1011
    val INTENT_PAST_APPOINTMENT : Int = 1012



    val COMPANY_ADD_INTENT: Int = 3001
    val COMPANY_ADD_STORAGE_PERMISSION: Int = 3002
    val COMPANY_ADD_IMAGE_RESULT : Int = 3003
    val COMPANY_VIEW_RESULT: Int = 3004
    val COMPANY_EDIT_IMAGE_RESULT: Int = 3005
    val COMPANY_EDIT_RESULT: Int = 3006


    val CUSTOMER_VIEW_APPOINTMENT_INTENT: Int = 4001
    val CUSTOMER_EDIT_INTENT: Int = 4002
    val CUSTOMER_MAKE_APPOINTMENT_FROM_INCOMING_INTENT: Int = 4003
    val CUSTOMER_ADD_INTENT: Int = 4004
    val CUSTOMER_APPOINTMENTS_INTENT: Int = 4005
    val CUSTOMER_EDIT_NOTES_INTENT: Int = 4006
    val CUSTOMER_ATTACHMENT_INTENT: Int = 4007
    val CUSTOMER_ADD_ATTACHMENT_FROM_STORAGE_INTENT: Int = 4008

    val INTENT_KPI_RANKING_RESULT: Int = 5001

    val PICK_PHOTO_RESULT_CODE: Int = 6001
    val EDIT_PROFILE_RESULT_CODE: Int = 6002
    val INTENT_SETTING_ADDRESS: Int = 6003
    val INTENT_SETTING_NAMECARD: Int = 6004

    /**
     * Left-pads with one zero below 10, so 7 becomes "07" and 12 stays "12".
     */
    fun convertDate(day: Int) : String{
        var returnday =""
        if(day >= 10){
            returnday = day.toString()
        } else {
            returnday = "0"+day
        }
        return returnday
    }

    /**
     * Lists years as strings from 2017 through the current calendar year, inclusive. When the
     * current year is three past the start, the range 0..3 gives four entries that end at the
     * current year.
     */
    fun get_year_arraylist(): ArrayList<String>{

        val c = Calendar.getInstance()
        val current_year =   c.get(Calendar.YEAR)

        val arraylist = ArrayList<String>()

        val start_year = 2017

        val years_since_start = current_year - start_year

        for (loop_year in 0..years_since_start){
            arraylist.add((start_year + loop_year).toString())
        }

        return arraylist
    }

    fun DateTimeToTimeStamp(datetime: String): Long {

        // The pattern has no explicit time zone, so the text is read in the device's default zone.
        var formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

        var timestamp: Long? = null

        try {
            val date = formatter.parse(datetime)
            // Date.time is in milliseconds; dividing by 1000 gives whole seconds, so 1500 ms
            // becomes 1.
            timestamp = date.time / 1000
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        return timestamp!!
    }

    @Throws(JSONException::class)
    fun OnFailAsyncTask(this_context:Context, result: JSONObject) {
        // getString returns "data" as text even when it is a JSON object. An object's text is
        // never empty, so the generic toast shows only when "data" is an empty string.
        val data = result.getString("data")

        if(data.length == 0){

            val toast = Toast.makeText(this_context, "Something Goes Wrong", Toast.LENGTH_SHORT)
            toast.show()

        } else if ( result.getJSONObject("data").has("error_code")) {
            // error code 1003 clears all saved preferences
            if (result.getJSONObject("data").getInt("error_code") == 1003) {
                val prefs_editor = PreferenceManager.getDefaultSharedPreferences(this_context).edit()
                prefs_editor.clear()
                prefs_editor.apply()
            }

            val message = result.getJSONObject("data").getString("message")

            val toast = Toast.makeText(this_context, message, Toast.LENGTH_SHORT)
            toast.show()
        } else {

            // "error" and "errors" are checked independently, so one reply can raise both a single
            // toast and one toast per array entry.
            if (result.getJSONObject("data").has("error")) {
                val message = result.getJSONObject("data").getString("error")
                val toast = Toast.makeText(this_context, message, Toast.LENGTH_SHORT)
                toast.show()
            }

            if(result.getJSONObject("data").has("errors")){
                val error_array = result.getJSONObject("data").getJSONArray("errors")
                for( i in 0..error_array.length()-1){
                    val toast = Toast.makeText(this_context, error_array.get(i).toString(), Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
        }

    }

    /**
     * Reads the body of an OkHttp reply inside onResponse. OkHttp no longer calls onFailure once
     * onResponse runs, so a failed read is handed to [callback]'s onFailure here and null returned.
     */
    fun bodyOrFailure(call: Call, response: Response, callback: Callback): String? {
        return try {
            // string() reads the whole body into memory and closes it, so it can run only once per
            // response.
            response.body!!.string()
        } catch (e: IOException) {
            callback.onFailure(call, e)
            null
        }
    }

    fun isNetworkConnected(this_activity: Context): Boolean {
        var cm = this_activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // True whenever the system reports an active network. It does not check that the network
        // reaches the server.
        return cm.activeNetworkInfo != null
    }

    /**
     * Finds the first map whose "id" matches ignoring case; maps with no "id" never match. When
     * nothing matches, it returns 0.
     */
    fun getIndex(response: ArrayList<HashMap<String, String>>, id:String): Int {
        for (i in response.indices){
            if (response[i].get("id").equals(id, true)) {
                return i
            }
        }

        return 0
    }

    fun WindowDisableInteraction(this_activity: FragmentActivity?){

        // FLAG_NOT_TOUCHABLE makes the window ignore all touches until WindowEnableInteraction
        // clears it. The activity must not be null.
        this_activity!!.window.setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

    }

    fun WindowEnableInteraction(this_activity: FragmentActivity?){

        this_activity!!.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

    }

    /**
     * Maps 1–12 to English month names. Any other number returns an empty string.
     */
    fun translate_month_number_to_name( number : Int) : String{
        var month = ""

        when(number){
            1->{
                month = "January"
            }
            2->{
                month = "February"
            }
            3->{
                month = "March"
            }
            4->{
                month = "April"
            }
            5->{
                month = "May"
            }
            6->{
                month = "June"
            }
            7->{
                month = "July"
            }
            8->{
                month = "August"
            }
            9->{
                month = "September"
            }
            10->{
                month = "October"
            }
            11->{
                month = "November"
            }
            12->{
                month = "December"
            }
        }

        return month
    }




}
