/*
 * Runs a customer-creation form inside a CustomerAdd activity, reading its choices from and
 * writing its input into the shared CustomerAdd.CustomerAddObj. onCreateView binds the views,
 * restores the company name and picked photo, and fills the gender and status spinners from the
 * shared lists. onClick routes every tap: the create button copies the fields into CustomerAddObj,
 * checks them, and passes them to AddCustomer. AddCustomer posts a multipart request on an OkHttp
 * thread and returns to the main thread through mHandler to finish the activity with a result. A
 * photo comes from checkStoragePickImage, which opens BrowsePicForOne once storage access is
 * granted, and onActivityResult stores the returned path.
 */
package my.com.fendatra.sales_assistant.Customer.CustomerAdd

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.IOException
import java.util.Calendar
import java.util.concurrent.TimeUnit

import my.com.fendatra.sales_assistant.Adapter.GenderSpinnerAdapter
import my.com.fendatra.sales_assistant.Customer.CustomerEdit.Adapter.CustomerStatusSpinnerAdapter
import my.com.fendatra.sales_assistant.General.BrowsePicForOne
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.R

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as its own click listener for six views and as the TextWatcher of the birth-date field
 * only, so onClick and onTextChanged serve those views alone.
 */
class FragmentCustomerAddInfo: Fragment(), View.OnClickListener, TextWatcher {
    /**
     * Built once per fragment instance by onCreateLoadingWindow; the open and dismiss helpers use
     * safe calls, so they do nothing before it exists.
     */
    var loadingDialog: Dialog? = null
    var customer_add_company_name: TextView? = null
    var customer_add_top_back: TextView? = null
    var customer_add_top_close: TextView? = null
    var customer_add_drawable_camera: TextView? = null
    var customer_add_image: CircleImageView? = null
    var customer_add_first_name: EditText? = null
    var customer_add_last_name: EditText? = null
    var customer_add_email: EditText? = null
    var customer_add_hp: EditText? = null
    var customer_add_dob: EditText? = null
    var customer_add_position: EditText? = null
    var customer_add_status: Spinner? = null
    var customer_add_gender: Spinner? = null
    var customer_add_back: Button? = null
    var customer_add_create_new: Button? = null

    /**
     * Replaced on each AddCustomer call and read by that call's callbacks to post work to the main
     * thread.
     */
    var mHandler: Handler? = null
    // Before the first request no rationale is due either, so the settings route waits for it.
    var permission_requested = false

    /**
     * Read once when the fragment instance is built, so the date picker always opens on that day,
     * even if the form stays open past midnight.
     */
    val c: Calendar = Calendar.getInstance()
    val day = c[Calendar.DAY_OF_MONTH]
    val month = c[Calendar.MONTH]
    val year = c[Calendar.YEAR]

    /**
     * The null check keeps one dialog for the fragment's lifetime even though onCreateView can run
     * again when the view is rebuilt.
     */
    fun onCreateLoadingWindow(context: Context) {
        if(loadingDialog == null) {
            loadingDialog = Dialog(context)
            loadingDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            loadingDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            loadingDialog!!.setContentView(R.layout.loading_window)
        }
    }

    fun onOpenLoadingWindow(){
        loadingDialog?.show()
    }

    fun onDismissLoadingWindow(){
        loadingDialog?.dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_customer_add_info, container, false)

        customer_add_image = v.findViewById(R.id.customer_add_image)
        customer_add_first_name = v.findViewById(R.id.customer_add_first_name)
        customer_add_last_name = v.findViewById(R.id.customer_add_last_name)
        customer_add_position = v.findViewById(R.id.customer_add_position)
        customer_add_status = v.findViewById(R.id.customer_add_status)
        customer_add_gender = v.findViewById(R.id.customer_add_gender)
        customer_add_email = v.findViewById(R.id.customer_add_email)
        customer_add_hp = v.findViewById(R.id.customer_add_hp)
        customer_add_dob = v.findViewById(R.id.customer_add_dob)
        customer_add_back = v.findViewById(R.id.customer_add_back)
        customer_add_create_new = v.findViewById(R.id.customer_add_create)
        customer_add_top_back = v.findViewById(R.id.customer_add_top_back)
        customer_add_top_close = v.findViewById(R.id.customer_add_top_close)
        customer_add_drawable_camera = v.findViewById(R.id.customer_add_drawable_camera)
        customer_add_company_name = v.findViewById(R.id.customer_add_company_name)
        customer_add_dob!!.addTextChangedListener(this)

        customer_add_top_back!!.typeface = PublicFun.tf
        customer_add_top_close!!.typeface = PublicFun.tf
        customer_add_drawable_camera!!.typeface = PublicFun.tf

        onCreateLoadingWindow(requireContext())

        // The company name and photo path come from CustomerAddObj, so a rebuilt view shows the
        // same state without extra arguments.
        customer_add_company_name!!.text = CustomerAdd.CustomerAddObj.company_name
        if(CustomerAdd.CustomerAddObj.img_path != ""){
            Picasso.get().load("file:///" + CustomerAdd.CustomerAddObj.img_path).into(customer_add_image)
        }

        customer_add_first_name!!.setSingleLine()
        customer_add_first_name!!.setImeOptions(EditorInfo.IME_ACTION_NEXT)

        customer_add_last_name!!.setSingleLine()
        customer_add_last_name!!.setImeOptions(EditorInfo.IME_ACTION_NEXT)

        customer_add_email!!.setSingleLine()
        customer_add_email!!.setImeOptions(EditorInfo.IME_ACTION_NEXT)

        customer_add_hp!!.setSingleLine()
        customer_add_hp!!.setImeOptions(EditorInfo.IME_ACTION_DONE)

        customer_add_position!!.setSingleLine()
        customer_add_position!!.setImeOptions(EditorInfo.IME_ACTION_NEXT)

        // Both spinners use lists held in CustomerAddObj, so their content is whatever the shared
        // object holds when the view is built.
        customer_add_gender!!.adapter = GenderSpinnerAdapter(requireContext(), CustomerAdd.CustomerAddObj.gender_arraylist)
        customer_add_status!!.adapter = CustomerStatusSpinnerAdapter(requireContext(), CustomerAdd.CustomerAddObj.customer_status_arraylist)

        customer_add_gender!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long
            ) {
                // Stores the adapter's item id, not the position, as text; a Spinner also reports
                // its initial selection once laid out, so a default value is set even if the user
                // never opens it.
                CustomerAdd.CustomerAddObj.gender = id.toString()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        customer_add_status!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long
            ) {
                CustomerAdd.CustomerAddObj.status_id = id.toString()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        customer_add_dob!!.setOnClickListener(this)
        customer_add_top_back!!.setOnClickListener(this)
        customer_add_top_close!!.setOnClickListener(this)
        customer_add_image!!.setOnClickListener(this)
        customer_add_back!!.setOnClickListener(this)
        customer_add_create_new!!.setOnClickListener(this)

        return v
    }

    override fun onClick(v: View?) {
        // The !! means a null view throws; all six registered views carry one of the ids handled
        // here.
        when (v!!.id) {
            R.id.customer_add_back -> {
                requireActivity().supportFragmentManager.popBackStack()
            }
            R.id.customer_add_create -> {
                // The fields are copied into the shared object before they are checked, so a
                // rejected attempt still leaves its text in CustomerAddObj.
                CustomerAdd.CustomerAddObj.fn = customer_add_first_name!!.text.toString()
                CustomerAdd.CustomerAddObj.ln = customer_add_last_name!!.text.toString()
                CustomerAdd.CustomerAddObj.email = customer_add_email!!.text.toString()
                CustomerAdd.CustomerAddObj.hp = customer_add_hp!!.text.toString()
                CustomerAdd.CustomerAddObj.dob = customer_add_dob!!.text.toString()
                CustomerAdd.CustomerAddObj.position = customer_add_position!!.text.toString()

                // Each check runs rather than stopping at the first, so every empty field shows
                // its own error at once; position, gender and status are not checked.
                var flag = 0

                // trim() makes a field of only spaces count as empty, but the untrimmed text is
                // what gets sent.
                if(CustomerAdd.CustomerAddObj.fn.trim().isEmpty()){
                    customer_add_first_name!!.error = "Please Fill Up"
                    flag = 1
                }

                if(CustomerAdd.CustomerAddObj.ln.trim().isEmpty()){
                    customer_add_last_name!!.error = "Please Fill Up"
                    flag = 1
                }

                if(CustomerAdd.CustomerAddObj.email.trim().isEmpty()){
                    customer_add_email!!.error = "Please Fill Up"
                    flag = 1
                }

                if(CustomerAdd.CustomerAddObj.hp.trim().isEmpty()){
                    customer_add_hp!!.error = "Please Fill Up"
                    flag = 1
                }

                if(CustomerAdd.CustomerAddObj.dob.trim().isEmpty()){
                    customer_add_dob!!.error = "Please Fill Up"
                    flag = 1
                }

                if(flag == 1){
                    Toast.makeText(requireContext(), "Something Goes Wrong", Toast.LENGTH_SHORT).show()
                    return
                }

                // company_id is taken from CustomerAddObj as the first step left it.
                AddCustomer(PublicFun.api_link + "customer/create", PublicFun.device_id, PublicFun.token,
                        CustomerAdd.CustomerAddObj.company_id, CustomerAdd.CustomerAddObj.status_id,
                        CustomerAdd.CustomerAddObj.fn, CustomerAdd.CustomerAddObj.ln,
                        CustomerAdd.CustomerAddObj.gender, CustomerAdd.CustomerAddObj.email,
                        CustomerAdd.CustomerAddObj.hp, CustomerAdd.CustomerAddObj.dob,
                        CustomerAdd.CustomerAddObj.position, CustomerAdd.CustomerAddObj.img_path)
            }
            R.id.customer_add_dob -> {
                // DatePicker months are zero-based, hence the +1; nothing is padded, so
                // picked_month 2 with picked_day 5 writes "3" and "5" into the text. setText also
                // fires onTextChanged, which clears an earlier error.
                DatePickerDialog(requireContext(), DatePickerDialog.OnDateSetListener {
                        _, picked_year, picked_month, picked_day ->
                    customer_add_dob!!.setText("" + picked_year + "-" + (picked_month + 1) + "-" + picked_day)
                }, year, month, day).show()
            }
            R.id.customer_add_image -> {
                checkStoragePickImage()
            }
            R.id.customer_add_top_back -> {
                requireActivity().supportFragmentManager.popBackStack()
            }
            R.id.customer_add_top_close -> {
                // Finishes with RESULT_CANCELED and "action" = "0", which differs from the
                // server's 1003 refusal only in that extra value.
                val intent = Intent()
                intent.putExtra("action", "0")
                requireActivity().setResult(AppCompatActivity.RESULT_CANCELED, intent)
                requireActivity().finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful pick with this request code is handled; a cancel or other code leaves
        // the previous photo in place.
        if (requestCode == PublicFun.INTENT_PICK_IMAGE && resultCode == AppCompatActivity.RESULT_OK) {
            val bundle: Bundle = data!!.extras!!
            // The path is kept in CustomerAddObj, so onCreateView shows it again after the view is
            // rebuilt. A missing extra or key throws here.
            CustomerAdd.CustomerAddObj.img_path = bundle.getString("getCategory_Pic")!!
            Picasso.get().load("file:///" + CustomerAdd.CustomerAddObj.img_path).into(customer_add_image)
        }
    }

    fun AddCustomer(url: String, deviceId: String, token: String, companyId: String,
                    statusId: String, fn: String, ln: String, gender: String, email: String,
                    hp: String, dob: String, position: String, imgPath: String) {
        // Created on the main looper, so the callbacks' posted blocks run on the UI thread
        // whatever thread OkHttp uses.
        mHandler = Handler(Looper.getMainLooper())
        onOpenLoadingWindow()
        // The host is kept so the reply still reaches it after the form has been left.
        val act = requireActivity()

        val client = OkHttpClient()
        // Every field is a plain text part named as the server expects; empty strings are still
        // sent as parts.
        val formBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("device_id", deviceId)
            .addFormDataPart("token", token)
            .addFormDataPart("company_id", companyId)
            .addFormDataPart("status_id", statusId)
            .addFormDataPart("first_name", fn)
            .addFormDataPart("last_name", ln)
            .addFormDataPart("gender", gender)
            .addFormDataPart("email", email)
            .addFormDataPart("hp", hp)
            .addFormDataPart("dob", dob)
            .addFormDataPart("position", position)
        // The photo part is added only for a non-blank path, and its filename is the whole path as
        // given.
        if(imgPath.trim().isNotEmpty()){
            val sourceFile = File(imgPath)
            val MEDIA_TYPE = "image/jpeg".toMediaTypeOrNull()
            formBody.addFormDataPart("profile", imgPath, sourceFile.asRequestBody(MEDIA_TYPE))
        }
        val request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("Content-Type", "multipart/form-data")
            .post(formBody.build())
            .build()

        // newBuilder derives a client with a read timeout of 5 * 1000 ms, which is 5 seconds; a
        // reply slower than that ends in onFailure.
        val client_connect = client.newBuilder()
            .readTimeout((5 * 1000).toLong(), TimeUnit.MILLISECONDS)
            .build()

        client_connect.newCall(request).enqueue(object : Callback{
            // Covers connection errors and timeouts: the dialog closes and the form stays open for
            // another try.
            override fun onFailure(call: Call, e: IOException) {
                mHandler?.post {
                    onDismissLoadingWindow()
                    Toast.makeText(act, "Something Goes Wrong, Please Try Again!", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // OkHttp calls back on a background thread, where the body is read; it can be
                // read only once. The Toast, the dialog and finish() must run on the main thread,
                // so the rest is posted through mHandler.
                val responseData = PublicFun.bodyOrFailure(call, response, this) ?: return
                mHandler?.post {
                    onDismissLoadingWindow()
                    try {
                        // A status of 0 means the server rejected the request.
                        val json = JSONObject(responseData)
                        // On error code 1003 the activity finishes with RESULT_CANCELED and
                        // "action" = "1"; any other refusal leaves the form open after its message.
                        if (json.getInt("status") == 0) {
                            // Runs on every refusal, before the 1003 check, so the message is
                            // shown whether or not the activity then finishes.
                            PublicFun.OnFailAsyncTask(act, json)
                            if (json.getJSONObject("data").getInt("error_code") == 1003) {
                                val intent = Intent()
                                intent.putExtra("action", "1")
                                act.setResult(AppCompatActivity.RESULT_CANCELED, intent)
                                act.finish()
                            }
                        } else {
                            // Clears the shared photo path so the next customer added does not
                            // start with this one's picture; the form's other fields stay in
                            // CustomerAddObj.
                            CustomerAdd.CustomerAddObj.img_path = ""
                            val intent = Intent()
                            act.setResult(AppCompatActivity.RESULT_OK, intent)
                            act.finish()
                        }
                    } catch (e: JSONException) {
                        // A reply that is not valid JSON, or lacks status, data or error_code,
                        // ends here after the dialog has already closed, leaving the form open
                        // without a message.
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    fun checkStoragePickImage() {
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum is 0 only when both are
        // granted: 0 + 0 = 0, one denied gives -1 and both denied give -2.
        if(ContextCompat.checkSelfPermission(requireContext(), PublicFun.permission[0]) +
            ContextCompat.checkSelfPermission(requireContext(), PublicFun.permission[1]) != PackageManager.PERMISSION_GRANTED) {
                // The cast needs CustomerAdd as host; under any other activity it throws.
                val act = activity as CustomerAdd
                // Once asked, neither permission showing a rationale means the user blocked them:
                // send the user to the app settings instead
                if(permission_requested &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(act, PublicFun.permission[0]) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(act, PublicFun.permission[1])
                ) {
                    val i = Intent()
                    // Opens this app's system settings page, where blocked permissions can be
                    // turned back on by hand.
                    i.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    i.data = Uri.fromParts("package", act.callingPackage, null)
                    requireContext().startActivity(i)
                    Toast.makeText(requireContext(), "Need storage permission to continue.", Toast.LENGTH_SHORT).show()
                }else{
                    // Set before the request, so the next tap with no rationale shown takes the
                    // settings route above.
                    permission_requested = true
                    // Requested through the activity, so the grant result reaches the activity's
                    // permission callback with INTENT_PICK_IMAGE as its request code, and the
                    // picker opens on a later tap that passes the check.
                    ActivityCompat.requestPermissions(act, arrayOf(PublicFun.permission[0], PublicFun.permission[1]), PublicFun.INTENT_PICK_IMAGE)
                }
            }else{
                // BrowsePicForOne is started from the fragment, so its result arrives in this
                // fragment's onActivityResult under the same request code.
                startActivityForResult(Intent(requireContext(), BrowsePicForOne::class.java), PublicFun.INTENT_PICK_IMAGE)
            }
    }

    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) {

    }

    override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int
    ) {
        // Clears the "Please Fill Up" mark as soon as a date is set; text that is only spaces
        // keeps it.
        if(customer_add_dob!!.text.trim().isNotEmpty()){
            customer_add_dob!!.error = null
        }
    }

    override fun afterTextChanged(s: Editable?) {

    }
}
