/*
 * Shows the customer edit form, fills it from the host CustomerEdit activity's obj, lets the user
 * pick a new profile picture, and posts the edited customer to the server. The spinner listeners
 * and the picture picker write the chosen gender, status id and image path into the shared
 * CustomerEditObj. The submit button copies the text fields into CustomerEditObj too, checks them,
 * and passes them to EditCustomer. EditCustomer sends one multipart request and, when the server
 * accepts it, hands the new values back to the host activity as a result Intent and finishes it.
 * Every method that touches the views or the host needs onCreateView to have run first and the
 * fragment to be attached to a CustomerEdit.
 */
package my.com.fendatra.sales_assistant.Customer.CustomerEdit

import android.app.Activity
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
import android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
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

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.io.File
import java.io.IOException
import java.util.Calendar
import java.util.HashMap
import java.util.concurrent.TimeUnit

import my.com.fendatra.sales_assistant.Adapter.GenderSpinnerAdapter
import my.com.fendatra.sales_assistant.Customer.CustomerEdit.Adapter.CustomerStatusSpinnerAdapter
import my.com.fendatra.sales_assistant.Customer.CustomerEdit.CustomerEdit.CustomerEditObj
import my.com.fendatra.sales_assistant.General.BrowsePicForOne
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.R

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
 * One onClick handles all six views registered at the end of onCreateView, switching on the view
 * id.
 */
class FragmentCustomerEditInfo : Fragment(), View.OnClickListener {
    /**
     * These view fields stay null until onCreateView binds them, and the rest of the class
     * dereferences them with !!, so any method that uses them must run after onCreateView.
     */
    var customer_edit_top_back: TextView? = null
    var customer_edit_top_close: TextView? = null
    var customer_edit_drawable_camera: TextView? = null
    var customer_edit_image: CircleImageView? = null
    var customer_edit_first_name: EditText? = null
    var customer_edit_last_name: EditText? = null
    var customer_edit_position: EditText? = null
    var customer_edit_company_name: TextView? = null
    var customer_edit_status: Spinner? = null
    var customer_edit_email: EditText? = null
    var customer_edit_hp: EditText? = null
    var customer_edit_dob: EditText? = null
    var customer_edit_gender: Spinner? = null
    var customer_edit_back: Button? = null
    var customer_edit_submit: Button? = null

    /**
     * Created once by onCreateLoadingWindow; opening and dismissing do nothing while it is still
     * null.
     */
    var loadingDialog: Dialog? = null
    /**
     * Bound to the main looper in EditCustomer, so that the OkHttp callbacks can post their UI
     * work to the main thread.
     */
    var mHandler: Handler? = null
    // Set once the storage permissions have been requested from this form.
    var permission_requested = false
    /**
     * Read once, when the fragment is constructed, so the date picker always opens on that day and
     * not on the date already in the dob field; Calendar.MONTH is zero-based, as DatePickerDialog
     * expects.
     */
    val c: Calendar = Calendar.getInstance()
    val day = c[Calendar.DAY_OF_MONTH]
    val month = c[Calendar.MONTH]
    val year = c[Calendar.YEAR]
    /**
     * Filled by the status spinner listener and returned to the host as the "status_name" extra
     * after a successful save.
     */
    var status_name: String = ""

    /**
     * The null check makes this a one-time setup, so a later onCreateView keeps the first Dialog
     * and the context it was built with.
     */
    fun onCreateLoadingWindow(context: Context)
    {
        if (loadingDialog == null) {
            loadingDialog = Dialog(context)
            loadingDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            loadingDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            loadingDialog!!.setContentView(R.layout.loading_window)
        }
    }

    fun onOpenLoadingWindow()
    {
        if(loadingDialog != null) {
            loadingDialog!!.show()
        }
    }

    fun onDismissLoadingWindow()
    {
        if(loadingDialog != null) {
            loadingDialog!!.dismiss()
        }
    }


    /**
     * Every "activity as CustomerEdit" cast throws if the fragment sits in another activity, and
     * obj!! throws if the host has no customer loaded.
     */
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_customer_edit_info, container, false)

        val context: Context = requireContext()
        onCreateLoadingWindow(context)

        customer_edit_image = view.findViewById(R.id.customer_edit_image)
        customer_edit_first_name = view.findViewById(R.id.customer_edit_first_name)
        customer_edit_last_name = view.findViewById(R.id.customer_edit_last_name)
        customer_edit_position = view.findViewById(R.id.customer_edit_position)
        customer_edit_status = view.findViewById(R.id.customer_edit_status)
        customer_edit_gender = view.findViewById(R.id.customer_edit_gender)
        customer_edit_email = view.findViewById(R.id.customer_edit_email)
        customer_edit_hp =view. findViewById(R.id.customer_edit_hp)
        customer_edit_dob = view.findViewById(R.id.customer_edit_dob)
        customer_edit_back = view.findViewById(R.id.customer_edit_back)
        customer_edit_submit = view.findViewById(R.id.customer_edit_submit)
        customer_edit_top_back = view.findViewById(R.id.customer_edit_top_back)
        customer_edit_top_close = view.findViewById(R.id.customer_edit_top_close)
        customer_edit_drawable_camera = view.findViewById(R.id.customer_edit_drawable_camera)
        customer_edit_company_name = view.findViewById(R.id.customer_edit_company_name)

        customer_edit_top_back!!.setTypeface(PublicFun.tf)
        customer_edit_top_close!!.setTypeface(PublicFun.tf)
        customer_edit_drawable_camera!!.setTypeface(PublicFun.tf)

        // The company name comes from CustomerEditObj rather than from obj, unlike the other
        // fields.
        customer_edit_company_name!!.setText(CustomerEditObj.company_name)

        // An empty profile value skips Picasso, so the layout's default image stays in place.
        if((activity as CustomerEdit).obj!!.profile != "")
        {
            Picasso.get().load((activity as CustomerEdit).obj!!.profile).into(customer_edit_image)
        }

        // Single-line fields let the keyboard action move on to the next field; hp has DONE
        // instead, so the keyboard offers to close there.
        customer_edit_first_name!!.setSingleLine()
        customer_edit_first_name!!.setImeOptions(EditorInfo.IME_ACTION_NEXT)
        customer_edit_last_name!!.setSingleLine()
        customer_edit_last_name!!.setImeOptions(EditorInfo.IME_ACTION_NEXT)
        customer_edit_email!!.setSingleLine()
        customer_edit_email!!.setImeOptions(EditorInfo.IME_ACTION_NEXT)
        customer_edit_hp!!.setSingleLine()
        customer_edit_hp!!.setImeOptions(EditorInfo.IME_ACTION_DONE)
        customer_edit_position!!.setSingleLine()
        customer_edit_position!!.setImeOptions(EditorInfo.IME_ACTION_NEXT)

        customer_edit_first_name!!.setText((activity as CustomerEdit).obj!!.first_name)
        customer_edit_last_name!!.setText((activity as CustomerEdit).obj!!.last_name)
        customer_edit_position!!.setText((activity as CustomerEdit).obj!!.value_position)
        customer_edit_hp!!.setText((activity as CustomerEdit).obj!!.hp)
        customer_edit_email!!.setText((activity as CustomerEdit).obj!!.email)
        customer_edit_dob!!.setText((activity as CustomerEdit).obj!!.dob)

        // Both adapters take their lists from the host, and the status listener below indexes the
        // same list by position.
        customer_edit_gender!!.adapter = GenderSpinnerAdapter(requireContext(), (activity as CustomerEdit).gender_arraylist)
        customer_edit_status!!.adapter = CustomerStatusSpinnerAdapter(requireContext(), (activity as CustomerEdit).customer_status_arraylist)

        // Stores the selected item's id, not its position, as a string, so the gender sent to the
        // server depends on what the adapter returns as item id.
        customer_edit_gender!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(arg0: AdapterView<*>?, arg1: View?, position: Int, id: Long) {
                CustomerEditObj.gender = id.toString()
            }
            override fun onNothingSelected(arg0: AdapterView<*>?) {}
        }
        // The stored gender is used as a position here, and toInt throws NumberFormatException if
        // it is not numeric; the listener then fires for that item and overwrites
        // CustomerEditObj.gender with its id.
        customer_edit_gender!!.setSelection(((activity as CustomerEdit).obj!!.gender).toInt())

        // Records both the status id that is sent to the server and the display name that is
        // returned to the host.
        customer_edit_status!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(arg0: AdapterView<*>?, arg1: View?, position: Int, id: Long) {
                CustomerEditObj.status_id = id.toString()

                // the status name is the value of the first entry in the map's string form
                var status_map : HashMap<String, String> = (activity as CustomerEdit).customer_status_arraylist[position]
                // The map's toString() is parsed as "{key=value, ...}": split on "," keeps the
                // first entry, split on "=" yields its value, so {name=Active, id=2} gives
                // "Active". A value holding "," or "=" would be cut short, and a map with no "="
                // throws on first_entry[1].
                var status_map_text = status_map.toString()
                var entries = status_map_text.split(",")
                var first_entry = entries[0].split("=")
                status_name = first_entry[1]
            }
            override fun onNothingSelected(arg0: AdapterView<*>?) {}
        }
        // The position is whatever PublicFun.getIndex returns for obj.status_id, so the listener
        // later sets status_id and status_name from that entry.
        customer_edit_status!!.setSelection(PublicFun.getIndex((activity as CustomerEdit).customer_status_arraylist, (activity as CustomerEdit).obj!!.status_id))

        customer_edit_dob!!.setOnClickListener(this)
        customer_edit_top_back!!.setOnClickListener(this)
        customer_edit_top_close!!.setOnClickListener(this)
        customer_edit_image!!.setOnClickListener(this)
        customer_edit_back!!.setOnClickListener(this)
        customer_edit_submit!!.setOnClickListener(this)

        return view
    }

    /**
     * A View is always passed here, because the listeners registered in onCreateView are called
     * with the clicked view.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.customer_edit_image -> {
                checkStoragePickImage()
            }
            R.id.customer_edit_dob -> {
                // The lambda's year, month and dayOfMonth shadow the fields of the same names. The
                // date is written without zero padding, so a single-digit month or day takes one
                // character.
                var dialog = DatePickerDialog(
                        requireContext(),
                        { view, year, month, dayOfMonth ->
                            customer_edit_dob!!.setText("" + year + "-" + (month + 1) + "-" + dayOfMonth)
                        }, year, month, day
                )
                dialog.show()
            }
            // The top back arrow and the bottom back button both pop the fragment back stack; only
            // the top close button finishes the whole activity.
            R.id.customer_edit_top_back -> {
                requireActivity().supportFragmentManager.popBackStack()
            }
            R.id.customer_edit_top_close -> {
                requireActivity().finish()
            }
            R.id.customer_edit_back -> {
                requireActivity().supportFragmentManager.popBackStack()
            }
            R.id.customer_edit_submit -> {
                // The text fields are copied into CustomerEditObj before they are checked, so the
                // copies are updated even when validation fails.
                CustomerEditObj.fn = customer_edit_first_name!!.text.toString()
                CustomerEditObj.ln = customer_edit_last_name!!.text.toString()
                CustomerEditObj.email = customer_edit_email!!.text.toString()
                CustomerEditObj.hp = customer_edit_hp!!.text.toString()
                CustomerEditObj.dob = customer_edit_dob!!.text.toString()
                CustomerEditObj.position = customer_edit_position!!.text.toString()

                // Every empty required field gets its error mark before the single return, so the
                // user sees all missing fields at once. Position is not checked and may be blank;
                // a value of only spaces counts as empty because of trim.
                var fail_flag = 0
                if(CustomerEditObj.fn.trim().length == 0)
                {
                    customer_edit_first_name!!.setError("Please Fill Up")
                    fail_flag = 1
                }
                if(CustomerEditObj.ln.trim().length == 0)
                {
                    customer_edit_last_name!!.setError("Please Fill Up")
                    fail_flag = 1
                }
                if(CustomerEditObj.email.trim().length == 0)
                {
                    customer_edit_email!!.setError("Please Fill Up")
                    fail_flag = 1
                }
                if(CustomerEditObj.hp.trim().length == 0)
                {
                    customer_edit_hp!!.setError("Please Fill Up")
                    fail_flag = 1
                }
                if(CustomerEditObj.dob.trim().length == 0)
                {
                    customer_edit_dob!!.setError("Please Fill Up")
                    fail_flag = 1
                }
                if(fail_flag == 1)
                {
                    Toast.makeText(requireContext(), "Something Goes Wrong", Toast.LENGTH_SHORT).show()
                    return
                }
                // Gender, status id and company id are not read from the form here; they come from
                // CustomerEditObj as the spinner listeners and other code left them.
                EditCustomer(CustomerEditObj.fn,
                        CustomerEditObj.ln,
                        CustomerEditObj.email,
                        CustomerEditObj.hp,
                        CustomerEditObj.dob,
                        CustomerEditObj.position,
                        CustomerEditObj.status_id,
                        CustomerEditObj.gender,
                        CustomerEditObj.company_id)
            }
        }
    }

    /**
     * Opens the picture picker when both storage permissions are held; otherwise it asks for them
     * or sends the user to the app's settings screen.
     */
    fun checkStoragePickImage()
    {
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum equals GRANTED only when
        // both are granted. For example, granted plus denied gives -1 and takes the request
        // branch.
        if (ContextCompat.checkSelfPermission(requireContext(), PublicFun.permission[0]) + ContextCompat.checkSelfPermission(requireContext(), PublicFun.permission[1]) != PackageManager.PERMISSION_GRANTED) {

            // A rationale can be shown only when the user has denied the request before without
            // blocking it, so asking again is still possible. Before the first request there is
            // no rationale either, so that one is made too; otherwise the request would return
            // denied at once, so the app settings screen is opened instead.
            if (!permission_requested || ActivityCompat.shouldShowRequestPermissionRationale(activity as CustomerEdit, PublicFun.permission[0]) || ActivityCompat.shouldShowRequestPermissionRationale(activity as CustomerEdit, PublicFun.permission[1])) {
                permission_requested = true
                // The request goes through the host activity, and the request code is the same
                // constant later used for the picker result.
                ActivityCompat.requestPermissions(activity as CustomerEdit, arrayOf(PublicFun.permission[0], PublicFun.permission[1]), PublicFun.INTENT_PICK_IMAGE);
            } else {
                var intent: Intent = Intent()
                intent.setAction(ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.setData(Uri.fromParts("package", (activity as CustomerEdit).callingPackage, null))
                // The settings screen opens first and the toast shows over it, telling the user
                // why it opened.
                requireContext().startActivity(intent)

                Toast.makeText(requireContext(), "Need storage permission to continue.", Toast.LENGTH_SHORT).show()
            }
        } else {
            // Started from the fragment, so the picker's result comes back to this fragment's
            // onActivityResult with the same request code.
            startActivityForResult(Intent(requireContext(), BrowsePicForOne::class.java), PublicFun.INTENT_PICK_IMAGE)
        }
    }

    /**
     * Only an OK result for the picker's code is handled; cancelling leaves the current picture
     * and any earlier chosen path unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if ((requestCode == PublicFun.INTENT_PICK_IMAGE) && (resultCode == Activity.RESULT_OK)) {
            val extras = data!!.extras
            // The "getCategory_Pic" extra must be present: a missing extras bundle or key throws
            // at the !!. The path is kept for the upload in EditCustomer.
            CustomerEditObj.img_path = extras!!.getString("getCategory_Pic")!!
            Picasso.get().load("file:///" + CustomerEditObj.img_path).into(customer_edit_image)
        }
    }

    /**
     * Sends the edited customer as a multipart POST to the customer's update endpoint. The picture
     * is attached only when a path has been picked. The reply is handled on the main thread
     * through mHandler.
     */
    fun EditCustomer(fn: String,
                     ln: String,
                     email: String,
                     hp: String,
                     dob: String,
                     position: String,
                     statusId: String,
                     gender: String,
                     company_id: String)
    {
        // A new handler is made on each submit, before the request is enqueued, so it is already
        // set when either callback runs.
        mHandler = Handler(Looper.getMainLooper())
        onOpenLoadingWindow()
        // The host is kept so the reply still reaches it after the form has been left.
        val act = activity as CustomerEdit

        val client = OkHttpClient()

        // The customer id comes from the host's obj. For example, id 42 gives api_link +
        // "customer/42/update".
        val url: String = PublicFun.api_link + "customer/" + (activity as CustomerEdit).obj!!.id + "/update"

        val requestBody: MultipartBody.Builder = MultipartBody.Builder()
        requestBody.setType(MultipartBody.FORM)
        requestBody.addFormDataPart("device_id", PublicFun.device_id)
        requestBody.addFormDataPart("token", PublicFun.token)
        requestBody.addFormDataPart("company_id", company_id)
        requestBody.addFormDataPart("status_id", statusId)
        requestBody.addFormDataPart("first_name", fn)
        requestBody.addFormDataPart("last_name", ln)
        requestBody.addFormDataPart("gender", gender)
        requestBody.addFormDataPart("email", email)
        requestBody.addFormDataPart("hp", hp)
        requestBody.addFormDataPart("dob", dob)
        requestBody.addFormDataPart("position", position)

        // The part is named "profile", with the whole local path as its file name, and is always
        // labelled image/jpeg whatever the file's real type.
        if (CustomerEditObj.img_path.trim().length > 0) {
            val file_pic = File(CustomerEditObj.img_path)
            val picb: RequestBody = RequestBody.create("image/jpeg".toMediaTypeOrNull(), file_pic)
            requestBody.addFormDataPart("profile", CustomerEditObj.img_path, picb)
        }

        val request = Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .header("Content-Type", "multipart/form-data")
                .post(requestBody.build())
                .build()

        // The derived client waits at most 5000 ms between reads of the reply; connect and write
        // timeouts keep OkHttp's defaults.
        var client2: OkHttpClient = client.newBuilder()
                .readTimeout(5000, TimeUnit.MILLISECONDS)
                .build();

        client2.newCall(request).enqueue(object: Callback{
            override fun onResponse(call: Call, response: Response) {
                // The body can be read only once, and it is read here, on OkHttp's background
                // thread, before the rest is posted to the main thread.
                val body = PublicFun.bodyOrFailure(call, response, this) ?: return
                if(mHandler != null) {
                    mHandler!!.post {
                        onDismissLoadingWindow()
                        try {
                            val json = JSONObject(body)
                            // A status of 0 means the server refused the edit. Any other value is
                            // treated as success. A missing "status" or "data" key throws
                            // JSONException, which is only printed, leaving the form open with the
                            // dialog already dismissed.
                            if(json.getInt("status") == 0)
                            {
                                PublicFun.OnFailAsyncTask(act, json)

                                var jsonData: JSONObject = json.getJSONObject("data")
                                var error_code: Int = jsonData.getInt("error_code")
                                // Error code 1003 also closes the editor, with RESULT_CANCELED and
                                // an "action" extra of "1" for the host to act on; other codes
                                // leave the form open.
                                if(error_code == 1003)
                                {
                                    var intent: Intent = Intent()
                                    intent.putExtra("action", "1")
                                    act.setResult(Activity.RESULT_CANCELED, intent)
                                    act.finish()
                                }
                            } else {
                                // The path is copied and then cleared, so a later submit does not
                                // upload the same picture again, while the result still reports
                                // the picture just sent.
                                val img_path = CustomerEditObj.img_path
                                CustomerEditObj.img_path = ""
                                // This already runs on the main thread, so runOnUiThread runs the
                                // block at once.
                                act.runOnUiThread(Runnable {
                                    var intent = Intent()

                                    intent.putExtra("fn", fn)
                                    intent.putExtra("ln", ln)
                                    intent.putExtra("email", email)
                                    intent.putExtra("hp", hp)
                                    intent.putExtra("dob", dob)
                                    intent.putExtra("position", position)
                                    intent.putExtra("gender", gender)
                                    // The status id is read from CustomerEditObj when the reply
                                    // arrives rather than taken from the submitted arguments.
                                    intent.putExtra("status_id", CustomerEditObj.status_id)
                                    intent.putExtra("status_name", status_name)
                                    intent.putExtra("img_path", img_path)

                                    act.setResult(Activity.RESULT_OK, intent)
                                    act.finish()
                                })
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                }
            }

            // Covers connection errors and the 5000 ms read timeout: the dialog is dismissed and
            // the form stays filled, so the user can submit again.
            override fun onFailure(call: Call, e: IOException) {
                if(mHandler != null) {
                    mHandler!!.post {
                        onDismissLoadingWindow()
                        Toast.makeText(act, "Something Goes Wrong, Please Try Again!", Toast.LENGTH_SHORT).show()
                    }
                }
            }

        })
    }
}
