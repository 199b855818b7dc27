/*
 * Shows the attachments of one customer, whose id comes from the "id" intent extra, and lets the
 * user add a new image either from the camera or from a local picker. A GetAttachment task posts
 * device_id and token to the list endpoint and rebuilds attachment_arraylist, which the adapter
 * reads by reference. Adding an image runs a fixed chain: permissions, then camera, then
 * CropAction (or BrowsePicForOne instead), with getCapImgPath carrying the file path across these
 * steps until AddAttachment uploads it with OkHttp and triggers a refetch. The result intent
 * starts as RESULT_CANCELED with action "0", becomes action "1" on error code 1003, and becomes
 * RESULT_OK with a "total" count after a successful upload.
 */
package my.com.fendatra.sales_assistant.Customer.CustomerView.Attachment

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.ContextThemeWrapper
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.PopupMenu
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import java.io.File
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.util.HashMap
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.attachment.*

import my.com.fendatra.sales_assistant.Customer.CustomerView.Attachment.Adapter.AttachmentAdapter
import my.com.fendatra.sales_assistant.General.BrowsePicForOne
import my.com.fendatra.sales_assistant.General.CropAction
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.General.TranslateStream
import my.com.fendatra.sales_assistant.R

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * The activity is its own click, popup-menu and swipe-refresh listener, so every listener
 * registered in onCreate and onClick is simply this.
 */
class Attachment : AppCompatActivity(), View.OnClickListener, PopupMenu.OnMenuItemClickListener,
    SwipeRefreshLayout.OnRefreshListener{

    /**
     * The dialog is built once by onCreateLoadingWindow; until then onOpenLoadingWindow and
     * onDismissLoadingWindow do nothing because of their null checks.
     */
    var loadingDialog: Dialog? = null
    /**
     * It is created in AddAttachment on the main looper, and the OkHttp callbacks, which run on a
     * background thread, post every UI change through it.
     */
    var mHandler: Handler? = null
    fun onCreateLoadingWindow(context: Context) {
        // The guard makes repeated calls reuse the same dialog instead of stacking new ones.
        if (loadingDialog == null) {
            loadingDialog = Dialog(context)
            loadingDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // A transparent window background leaves only the loading_window layout visible.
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
     * Rows for the adapter: each fetched attachment is a map with type "1", and an empty result is
     * shown as a single placeholder map with type "0". The adapter holds this same list, so each
     * change must be followed by notifyDataSetChanged.
     */
    var attachment_arraylist: ArrayList<HashMap<String, String>> = arrayListOf()
    /**
     * This instance is replaced in onCreate by a new adapter over the same list.
     */
    var aa: AttachmentAdapter = AttachmentAdapter(this, attachment_arraylist)

    /**
     * The image path to upload. onIntentPic sets it before the camera starts, and the crop result
     * or the picker result then overwrites it before AddAttachment reads it.
     */
    var getCapImgPath = ""
    /**
     * The customer id, used to build both the list URL and the upload URL.
     */
    var id = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.attachment)

        action_bar_title.text = "Attachment"
        action_bar_back.typeface = PublicFun.tf
        action_bar_menu1.text = resources.getString(R.string.icon_plus)
        action_bar_menu1.typeface = PublicFun.tf
        action_bar_back.setOnClickListener(this)
        action_bar_menu1.setOnClickListener(this)

        val extras = intent.extras
        // Starting this activity without an "id" extra throws here.
        id = extras!!.getString("id")!!

        // This must run before the first GetAttachment, since its onPreExecute can only show a
        // dialog that already exists.
        onCreateLoadingWindow(this)

        attachment_rv.hasFixedSize()
        aa = AttachmentAdapter(this, attachment_arraylist)
        attachment_rv.adapter = aa

        attachment_srl.setOnRefreshListener(this)

        val getAttachment = GetAttachment()
        getAttachment.execute(PublicFun.api_link + "customer/" + id + "/attachments", PublicFun.device_id, PublicFun.token)

        // A default result, so a caller that gets the user backing out straight away still
        // receives action "0".
        var intent1 = Intent()
        intent1.putExtra("action", "0")
        setResult(Activity.RESULT_CANCELED, intent1)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.action_bar_back -> {
                finish()
            }
            // The menu is themed through MyPopUpMenu; the chosen item is handled by
            // onMenuItemClick.
            R.id.action_bar_menu1 -> {
                val contextThemeWrapper = ContextThemeWrapper(this, R.style.MyPopUpMenu)
                val popup = PopupMenu(contextThemeWrapper, v)
                popup.menuInflater.inflate(R.menu.attachments_menu, popup.menu)
                popup.setOnMenuItemClickListener(this)
                popup.show()
            }
        }
    }

    override fun onRefresh() {
        val detailAttachment = GetAttachment()
        detailAttachment.execute(PublicFun.api_link + "customer/" + id + "/attachments", PublicFun.device_id, PublicFun.token)
        // The swipe spinner is stopped at once, and the loading dialog opened by GetAttachment
        // shows the progress instead.
        attachment_srl.isRefreshing = false
    }

    private fun permissionOpenCamera(){
        // The two check results are summed. PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1,
        // so the sum equals PERMISSION_GRANTED only when both are granted; for example, 0 + -1 =
        // -1 leads to a request.
        if (ContextCompat.checkSelfPermission(this, PublicFun.permission[2])
            + (ContextCompat.checkSelfPermission(this, PublicFun.permission[1]))
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(PublicFun.permission[2], PublicFun.permission[1]), PublicFun.CAMERA_INTENT)
        } else {
            // Both permissions are held, so the camera can be launched directly.
            onIntentPic()
        }
    }

    private fun checkStoragePickImage(){
        if (ContextCompat.checkSelfPermission(this, PublicFun.permission[0])
            + (ContextCompat.checkSelfPermission(this, PublicFun.permission[1]))
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, arrayOf(PublicFun.permission[0], PublicFun.permission[1]), PublicFun.COMPANY_ADD_STORAGE_PERMISSION)
        } else {
            // The picker returns under COMPANY_ADD_IMAGE_RESULT, with the chosen path in the
            // "getCategory_Pic" extra.
            onBrowsePicFromLocal()
        }
    }

    private fun onBrowsePicFromLocal() {
        val intent = Intent(this, BrowsePicForOne::class.java)
        startActivityForResult(intent, PublicFun.COMPANY_ADD_IMAGE_RESULT)
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_attachment_add_from_camera -> {
                permissionOpenCamera()
            }
            R.id.action_attachment_add_from_storage -> {
                checkStoragePickImage()
            }
        }
        // The click is reported as consumed for any item, including ids that match neither branch.
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // The camera has written to the file at getCapImgPath. That path goes to CropAction
            // with position 1, and a cancelled capture does nothing.
            PublicFun.CAMERA_INTENT -> {
                if (resultCode == Activity.RESULT_OK) {
                    val intent = Intent(this, CropAction::class.java)
                    intent.putExtra(CropAction.INTENT_IMG_PATH, getCapImgPath)
                    intent.putExtra(CropAction.INTENT_IMG_POSITION, 1)
                    startActivityForResult(intent, PublicFun.CROP_ACTION)
                }
            }
            PublicFun.CROP_ACTION -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The cropped image's path in "sendBackPath" replaces the raw capture path, so
                    // the crop is what gets uploaded.
                    getCapImgPath = data!!.extras!!.getString("sendBackPath")!!
                    AddAttachment()
                } else {
                    Toast.makeText(this, "Please Try Again!", Toast.LENGTH_SHORT).show()
                }
            }
            PublicFun.COMPANY_ADD_IMAGE_RESULT -> {
                // A cancelled pick, or a result without extras, is ignored without any message.
                if (resultCode == Activity.RESULT_OK){
                    if (data != null && data.extras != null){
                        getCapImgPath = data.extras!!.getString("getCategory_Pic")!!
                        AddAttachment()
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            PublicFun.CAMERA_INTENT -> {
                // The same sum test as in permissionOpenCamera. On success it calls
                // permissionOpenCamera again, which re-checks both permissions and then opens the
                // camera.
                if (grantResults[0] + grantResults[1] == PackageManager.PERMISSION_GRANTED) permissionOpenCamera()
                else {
                    // If the system will still show a rationale, the request is repeated;
                    // otherwise the user is sent to the app's settings page to grant it by hand.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, PublicFun.permission[2]) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(this, PublicFun.permission[1])
                    ) {
                        ActivityCompat.requestPermissions(
                            this, arrayOf(PublicFun.permission[2], PublicFun.permission[1]), PublicFun.CAMERA_INTENT)
                    } else {
                        onRequestSetPermissionManually()
                        Toast.makeText(
                            this,
                            "We Need Permission To Proceed More!",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
            PublicFun.COMPANY_ADD_STORAGE_PERMISSION -> {
                // After a grant, checkStoragePickImage re-checks and then opens BrowsePicForOne.
                if (grantResults[0] + grantResults[1] == PackageManager.PERMISSION_GRANTED)
                    checkStoragePickImage()
                else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, PublicFun.permission[0])
                        || ActivityCompat.shouldShowRequestPermissionRationale(this, PublicFun.permission[1])) {
                        ActivityCompat.requestPermissions(
                            this, arrayOf(PublicFun.permission[0], PublicFun.permission[1]), PublicFun.COMPANY_ADD_STORAGE_PERMISSION)
                    } else {
                        onRequestSetPermissionManually()
                        Toast.makeText(this, "Need storage permission to continue.", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Opens the system details screen for this app's own package, where the permissions can be
     * switched on.
     */
    private fun onRequestSetPermissionManually() {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    private fun createImageFile(): File {
        // createTempFile adds random digits after this timestamp prefix and appends ".jpg". It
        // throws IOException if the public Pictures directory cannot be written.
        val imageFileName = (System.currentTimeMillis()).toString() + "CAPTURE"
        val image = File.createTempFile(imageFileName, ".jpg", Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES))
        return image
    }

    private fun onIntentPic() {
        var photoFile: File? = null
        // Below API 30 the target is a timestamped file in a sales_assistant folder at the root of
        // external storage. From API 30 createImageFile supplies a file in the public Pictures
        // directory instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            val file = (Environment.getExternalStorageDirectory().toString() + File.separator
                    + "sales_assistant/" + System.currentTimeMillis().toString() + "_ImageFromAndroid.jpg")
            photoFile = File(file)
        }
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Without an app that can handle image capture, nothing is launched and getCapImgPath
        // stays unchanged.
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    photoFile = createImageFile()
                } catch (ex: IOException) {
                    ex.printStackTrace()
                }
            }
            // The path is recorded before launching, because the camera result carries no path and
            // onActivityResult reads it from here.
            getCapImgPath = (photoFile!!.path)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val photoURI = FileProvider.getUriForFile(
                    this@Attachment,
                    "my.com.fendatra.sales_assistant.provider", photoFile
                )
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            } else {
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile))
            }
            startActivityForResult(takePictureIntent, PublicFun.CAMERA_INTENT)
        }
    }

    /**
     * Uploads the image at getCapImgPath as a multipart form with device_id and token fields. A
     * successful response refetches the list and sets RESULT_OK; a response with status 0 is
     * passed to PublicFun.OnFailAsyncTask.
     */
    fun AddAttachment() {
        mHandler = Handler(Looper.getMainLooper())
        onOpenLoadingWindow()

        val url = PublicFun.api_link + "customer/" + id + "/attachment/upload"
        val client = OkHttpClient()

        val requestBody: MultipartBody.Builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("device_id", PublicFun.device_id)
            .addFormDataPart("token", PublicFun.token)

        // For a blank path the request is still sent, carrying only the two credential fields.
        if (getCapImgPath.trim().isNotEmpty()) {
            val sourceFile = File(getCapImgPath)
            val mediaType: MediaType? = "image/jpeg".toMediaTypeOrNull()
            // The part's filename is the full local path, and its type is always image/jpeg.
            requestBody.addFormDataPart("attachment", getCapImgPath, sourceFile.asRequestBody(mediaType))
        }

        val request: Request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("Content-Type", "multipart/form-data")
            .post(requestBody.build())
            .build()

        // A derived client with a 5-second read timeout is used. enqueue returns at once, and the
        // callbacks arrive on an OkHttp thread.
        client.newBuilder().readTimeout(5000, TimeUnit.MILLISECONDS).build().newCall(request).enqueue(
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    if (mHandler != null){
                        mHandler!!.post {
                            onDismissLoadingWindow()
                            Toast.makeText(this@Attachment, "Something Goes Wrong, Please Try Again!", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                override fun onResponse(call: Call, response: Response) {
                    // The body is read here, off the main thread; a non-JSON body is caught
                    // in the posted block.
                    val body = PublicFun.bodyOrFailure(call, response, this) ?: return
                    if (mHandler != null){
                        mHandler!!.post {
                            onDismissLoadingWindow()
                            try {
                                val json = JSONObject(body)
                                val status = json.getInt("status")

                                // A status of 0 means the server refused the upload.
                                if (status == 0){
                                    PublicFun.OnFailAsyncTask(this@Attachment, json)
                                }else{
                                    val getAttachment = GetAttachment()
                                    getAttachment.execute(PublicFun.api_link + "customer/" + id + "/attachments", PublicFun.device_id, PublicFun.token)
                                    Toast.makeText(this@Attachment, "Success", Toast.LENGTH_SHORT).show()
                                    // Worked count: if the list holds 4 rows of type "1", total is
                                    // 5. If it holds only the empty placeholder of type "0", total
                                    // is 0 + 1 = 1.
                                    val intent0 = Intent()
                                    // The list is not yet refetched, so the new attachment is added to its count.
                                    intent0.putExtra("total", attachment_arraylist.count { it["type"] == "1" } + 1)
                                    setResult(Activity.RESULT_OK, intent0)
                                }
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    }

                }
            }
        )
    }

    /**
     * The params are, in order, the URL, device_id and token. doInBackground returns the response
     * body, or an empty string on a URL or IO error.
     */
    inner class GetAttachment : AsyncTask<String?, String?, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            onOpenLoadingWindow()
        }

        override fun doInBackground(vararg params: String?): String {
            try {
                val url = URL(params[0])
                val httpURLConnection = url.openConnection()
                // Both the read timeout and the connect timeout are 8 seconds.
                httpURLConnection.readTimeout = 1000*8
                httpURLConnection.connectTimeout = 1000*8
                // Turning on doOutput makes the HTTP connection send a POST, with the form-encoded
                // credentials as its body.
                httpURLConnection.doOutput = true
                httpURLConnection.connect()

                val data = URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(params[1], "UTF-8") + "&" +
                        URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(params[2], "UTF-8")

                val wr = OutputStreamWriter(httpURLConnection.getOutputStream())
                wr.write(data)
                wr.flush()

                return TranslateStream.streamToString(httpURLConnection.getInputStream())
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // An empty result makes JSONObject throw in onPostExecute. That is caught there, so
            // the list ends up cleared and shows no placeholder.
            return ""
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            onDismissLoadingWindow()
            // The old rows are cleared before parsing, so a failed or partial reload never mixes
            // stale entries with new ones.
            attachment_arraylist.clear()
            attachment_rv.adapter!!.notifyDataSetChanged()

            try {
                val jsonObject = JSONObject(result!!)
                val status = jsonObject.getInt("status")
                if (status == 0){
                    PublicFun.OnFailAsyncTask(this@Attachment, jsonObject)
                    // After the common failure handling, error code 1003 alone closes the screen
                    // with action "1" so the caller can react to it.
                    val error_code = jsonObject.getJSONObject("data").getInt("error_code")
                    if (error_code == 1003){
                        val intent = Intent()
                        intent.putExtra("action", "1")
                        setResult(Activity.RESULT_CANCELED, intent)
                        finish()
                    }
                }else{
                    // Each element is copied into a map of string fields tagged type "1". A
                    // missing key throws JSONException, which is caught below and skips the
                    // refresh at the end.
                    val jsonArray = jsonObject.getJSONArray("data")

                    for (i: Int in 0 until jsonArray.length()) {
                        val jsonObject = jsonArray.getJSONObject(i)

                        val map: HashMap<String, String> = HashMap()
                        map["id"] = jsonObject.getString("id")
                        map["merchant_id"] = jsonObject.getString("merchant_id")
                        map["owner_id"] = jsonObject.getString("owner_id")
                        map["owner_type"] = jsonObject.getString("owner_type")
                        map["name"] = jsonObject.getString("name")
                        map["file"] = jsonObject.getString("file")
                        map["created_at"] = jsonObject.getString("created_at")
                        map["updated_at"] = jsonObject.getString("updated_at")
                        map["deleted_at"] = jsonObject.getString("deleted_at")
                        map["url"] = jsonObject.getString("url")

                        map["type"] = "1"
                        attachment_arraylist.add(map)
                    }

                    // An empty array shows one placeholder row in a linear list, while any
                    // attachments are laid out in a 3-column grid.
                    if (jsonArray.length() == 0){
                        val map: HashMap<String, String> = HashMap()
                        map["type"] = "0"
                        attachment_rv.layoutManager = LinearLayoutManager(this@Attachment)
                        attachment_arraylist.add(map)
                    }else{
                        attachment_rv.layoutManager = GridLayoutManager(this@Attachment, 3)
                    }
                    attachment_rv.adapter!!.notifyDataSetChanged()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }
}
