/*
 * Shows the sales person's name card: photo, name and position come from the static fields of
 * Setting, and the QR code, web link and share text come from a background POST to the API.
 * GetQrCode runs from onCreate, and its successful reply fills qr_url, link and share_wordings,
 * which the save, share and open-in-browser buttons then read. A connectivity receiver is active
 * only between onStart and onStop and shows a blocking dialog while the network is reported
 * missing. Every way out through this screen sets RESULT_CANCELED with an "action" extra: "0" for
 * back, "1" when the server reports error code 1003.
 */
package my.com.fendatra.sales_assistant.Settings.NameCard

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.Process
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder

import kotlinx.android.synthetic.main.name_card.*

import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.General.TranslateStream
import my.com.fendatra.sales_assistant.R
import my.com.fendatra.sales_assistant.Settings.Setting

import org.jetbrains.anko.browse
import org.json.JSONException
import org.json.JSONObject

class NameCard : AppCompatActivity(), View.OnClickListener {

     /**
      * Set to this in onCreate; the QR reply handler passes it with !! to
      * PublicFun.OnFailAsyncTask.
      */
     var context:Context?=null
     /**
      * These three stay null until GetQrCode gets a reply whose status is not 0, then hold strings
      * from its "data" object.
      */
     var link:String?=null
     var qr_url:String?=null
     var share_wordings:String?=null

    // Picasso keeps only weak references to its Targets, so the screen holds them while they load.
    var save_target:Target?=null
    var qr_target:Target?=null

    /**
     * Latest EXTRA_NO_CONNECTIVITY value seen by the receiver; the TRY AGAIN button reads it, so
     * it only changes when a new broadcast arrives.
     */
    var notConnected:Boolean = false

    /**
     * Registration here and unregistration in onStop must stay paired, since unregistering a
     * receiver that is not registered throws IllegalArgumentException.
     */
    override fun onStart() {
        super.onStart()
        registerReceiver(broadcastReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onStop() {
        super.onStop()
        unregisterReceiver(broadcastReceiver)
    }

    /**
     * Called when the network is reported present; it does nothing, so a dismissed dialog just
     * stays closed.
     */
    fun connected() {

    }

    /**
     * The dialog cannot be cancelled by back or outside taps. EXIT kills this app's own process;
     * TRY AGAIN closes the dialog and, if notConnected is still true, builds a fresh one, so the
     * user loops here until a broadcast reports connectivity.
     */
    fun disconnected(context:Context) {

        val builder = AlertDialog.Builder(context)

        builder.setMessage("Network currently not available.\n" +
                "Please try again later")
        builder.setCancelable(false)

        builder.setNegativeButton(
                "EXIT"
        ) { dialog, which ->
            Process.killProcess(Process.myPid())
        }

        builder.setPositiveButton("TRY AGAIN"){dialog, which ->
            if (notConnected) {
                disconnected(context)
            }
            else {
                connected()
            }
        }
        builder.show()
    }

    var broadcastReceiver: BroadcastReceiver = object:BroadcastReceiver() {
        override fun onReceive(context:Context, intent:Intent) {
            // A broadcast without the extra counts as connected, because the default is false.
            notConnected = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
            if (notConnected) {
                disconnected(context)
            }
            else {
                connected()
            }
        }

    }

    /**
     * The order of arguments to GetQrCode matters: URL, device id, then token become params[0],
     * params[1] and params[2].
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.name_card)

        context = this

        name_card_share_drawable.typeface = PublicFun.tf
        name_card_save_drawable.typeface = PublicFun.tf

        action_bar_title.setText("Name Card")

        action_bar_back.setTypeface(PublicFun.tf)
        action_bar_back.setOnClickListener(this)

        action_bar_menu1.visibility = View.GONE

        Picasso.get().load(Setting.sales_person_image).into(name_card_picture)

        name_card_name.setText(Setting.sales_person_name)

        name_card_position.setText(Setting.sales_person_position)

        GetQrCode().execute(PublicFun.api_link + "sales_person/name_card/qr_code", PublicFun.device_id, PublicFun.token)

        name_card_share_button.setOnClickListener(this)
        name_card_save_button.setOnClickListener(this)

        name_card_open_in_browser.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when(v.id) {
            // Same result as onBackPressed: cancelled with action "0".
            R.id.action_bar_back -> {
                var intent = Intent()
                intent.putExtra("action", "0")
                setResult(Activity.RESULT_CANCELED, intent)
                finish()
            }

            R.id.name_card_save_button -> {
                ImageToPhone()
            }

            R.id.name_card_share_button -> {
                // Same fixed path ImageToPhone writes to. If the file is missing, the save is
                // started, but it loads asynchronously, so the chooser opens at once; the share
                // intent carries only the share_wordings text.
                val path = Environment.getExternalStorageDirectory().path + File.separator + "sales_assistant" + File.separator +"NameCard_ImageFromAndroid.jpg"
                val file = File(path)
                if (!file.exists()) {
                    ImageToPhone()
                }
                var i = Intent(Intent.ACTION_SEND)
                i.type = "text/plain"
                i.putExtra(Intent.EXTRA_TEXT, share_wordings.toString())
                startActivity(Intent.createChooser(i, "Share Name Card"))
            }

            R.id.name_card_open_in_browser -> {
                browse(link!!)
            }
        }
    }

    override fun onBackPressed() {
        var intent = Intent()
        intent.putExtra("action", "0")
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    /**
     * Without write permission, this requests it and, when no rationale is to be shown, also shows
     * a toast. onRequestPermissionsResult only delegates to super, so after granting, the user has
     * to tap again for the save to happen.
     */
    fun ImageToPhone() {
        if (ContextCompat.checkSelfPermission(this, PublicFun.permission[1]) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,arrayOf(PublicFun.permission[1]), PublicFun.WRITE_FILE_INTENT)
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,PublicFun.permission[1])) {
                ActivityCompat.requestPermissions(this,arrayOf(PublicFun.permission[1]), PublicFun.WRITE_FILE_INTENT)
            } else {
                ActivityCompat.requestPermissions(this,arrayOf(PublicFun.permission[1]), PublicFun.WRITE_FILE_INTENT)
                Toast.makeText(this , "We need permissions to proceed.!",Toast.LENGTH_SHORT).show()
            }
        } else {
            val path = Environment.getExternalStorageDirectory().path + File.separator + "sales_assistant" + File.separator +"NameCard_ImageFromAndroid.jpg"
            val file = File(path)
            // Creates the sales_assistant directory if needed. An existing file is treated as
            // already saved and is not rewritten.
            file.parentFile.mkdirs()
            if (file.exists()) {
                Toast.makeText(this, "Done", Toast.LENGTH_SHORT).show()
            }

            else {
                // The loaded bitmap is compressed to JPEG at quality 100 in memory, then written
                // to the file in one go; any exception is logged and shown as an "Error" toast.
                save_target = object : Target {
                    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                        val baos = ByteArrayOutputStream()
                        bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                        val imageInByte = baos.toByteArray()

                        try {
                            val fout = FileOutputStream(file)
                            fout.write(imageInByte)

                            fout.close()

                            Toast.makeText(this@NameCard, "Done", Toast.LENGTH_SHORT).show()
                        }
                        catch(e:Exception) {
                            e.printStackTrace()
                            e.message?.let { Log.i("error", it) }
                            Toast.makeText(this@NameCard, "Error", Toast.LENGTH_SHORT).show()
                        }
                    }

                    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                        // A null exception here would throw because of the !!.
                        e!!.message?.let { Toast.makeText(this@NameCard, it, Toast.LENGTH_SHORT).show() }
                    }

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {

                    }
                }
                // Loads qr_url, so it relies on GetQrCode having finished successfully.
                Picasso.get().load(qr_url).into(save_target!!)
            }
        }
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * onPreExecute hides the card frame and shows the progress bar; they are swapped back only
     * when the QR bitmap loads, so any failure leaves the progress bar showing.
     */
    inner class GetQrCode : AsyncTask<String, String, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            name_card_frame.visibility = View.GONE
            name_card_pb.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: String): String {
            try {

                var url = URL(params[0])

                var con = url.openConnection()

                // Connect and read each give up after 8 seconds; a timeout is an IOException and
                // yields "".
                con.readTimeout = 8000
                con.connectTimeout = 8000
                // Enabling output makes this HTTP request a POST carrying the form body written
                // below.
                con.doOutput = true

                con.connect()

                // Builds a URL-encoded form, e.g. device id "a b" and token "x&y" become
                // "device_id=a+b&token=x%26y".
                var data = URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(params[1], "UTF-8") + "&" + URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(params[2], "UTF-8")


                var wr = OutputStreamWriter(con.getOutputStream())

                wr.write(data)

                wr.flush()

                // Reading the input stream sends the request and returns the whole reply body as
                // text.
                return TranslateStream.streamToString(con.getInputStream())
            }
            catch (e: MalformedURLException) {
                e.printStackTrace()
                return ""
            }
            catch (e: IOException) {
                e.printStackTrace()
                return ""
            }
        }

        override fun onPostExecute(result: String) {
            super.onPostExecute(result)

            // An empty result (returned on any IO or URL failure) makes this constructor throw, so
            // a failed request ends in the catch below rather than in the status branch.
            try {
                val jsonObject = JSONObject(result)

                // Status 0 is the failure reply: the shared failure handler runs first, then error
                // code 1003 also closes this screen with action "1".
                if (jsonObject.getInt("status") == 0) {
                    PublicFun.OnFailAsyncTask(context!!, jsonObject)
                    val data = jsonObject.getJSONObject("data")

                    val error_code = data.getInt("error_code")

                    if (error_code == 1003) {
                        var intent = Intent()
                        intent.putExtra("action", "1")
                        setResult(Activity.RESULT_CANCELED, intent)
                        finish()
                    }
                }

                else {
                    // Missing "url", "link" or "share_wordings" keys throw JSONException, leaving
                    // the earlier fields set and later ones null.
                    val data = jsonObject.getJSONObject("data")
                    qr_url = data.getString("url")
                    link = data.getString("link")
                    share_wordings = data.getString("share_wordings")

                    // onPrepareLoad keeps the progress bar up; onBitmapLoaded swaps it for the
                    // frame and then loads the same URL again into name_card_qr; onBitmapFailed
                    // leaves the progress bar showing.
                    qr_target = object : Target{
                        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                            name_card_pb.visibility = View.GONE
                            name_card_frame.visibility = View.VISIBLE
                            Picasso.get().load(qr_url).into(name_card_qr)
                        }

                        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {

                        }

                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                            name_card_frame.visibility = View.GONE
                            name_card_pb.visibility = View.VISIBLE
                        }
                    }
                    Picasso.get().load(qr_url).into(qr_target!!)
                }
            } catch (e: JSONException) {
                // Parse errors, including the empty result from a failed request, are only
                // printed, and the progress bar stays visible.
                e.printStackTrace()
            }
        }
    }
}
