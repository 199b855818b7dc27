/*
 * Shows the address step of a company edit and sends the finished edit to the server. Saved
 * street, city and postcode values come from CompaniesEditDialogFragment.obj, and the country and
 * state spinners are bound to arrays from CompaniesEditDialogFragment.ao. Every spinner choice and
 * typed field is written into the shared CompaniesEditDialogFragment.UserInfo, which also holds
 * the values an earlier step filled in. On create, UpdateCompany posts all of UserInfo, plus an
 * optional logo named by CompaniesEditInfoFragment.img_path, as a multipart form. The reply then
 * closes the host activity with a result. onCreateView must run before onViewCreated and onClick,
 * because those methods dereference its views with !!.
 */
package my.com.fendatra.sales_assistant.Companies.CompanyEdit

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import my.com.fendatra.sales_assistant.Adapter.SpinnerAdapter
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.R

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

/**
 * One onClick handles all three buttons by switching on the view id, so a new button needs both a
 * setOnClickListener(this) call and its own branch.
 */
class CompaniesEditAddressFragment : Fragment(), View.OnClickListener {

    /**
     * These view fields start as null and are assigned in onCreateView; later code uses !! on
     * them, so touching them before the view exists throws.
     */
    var action_bar: LinearLayout? = null
    var companies_edit_address_country: Spinner? = null
    var companies_edit_address_state: Spinner? = null
    var companies_edit_address_street_1: TextView? = null
    var companies_edit_address_street_2: TextView? = null
    var companies_edit_address_city: TextView? = null
    var companies_edit_address_postcode: TextView? = null
    var companies_edit_address_back: Button? = null
    var companies_edit_address_create: Button? = null

    /**
     * The dialog is built once and then reused; open and dismiss use ?. so they do nothing if it
     * was never created.
     */
    var loadingDialog: Dialog? = null
    /**
     * UpdateCompany replaces this on each call; the network callbacks post their UI work through
     * it.
     */
    var mHandler: Handler? = null

    /**
     * The null check means a second onCreateView reuses the first dialog, which stays tied to the
     * context it was built with.
     */
    fun onCreateLoadingWindow(context: Context) {
        if(loadingDialog == null) {
            loadingDialog = Dialog(context)
            // The title feature has to be requested before setContentView, because Android rejects
            // window feature requests once content is added.
            loadingDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // The transparent background lets only the loading_window layout show, with no default
            // dialog frame behind it.
            loadingDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            loadingDialog!!.setContentView(R.layout.loading_window)
        }
    }

    fun onOpenLoadingWindow() {
        loadingDialog?.show()
    }

    fun onDismissLoadingWindow() {
        loadingDialog?.dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.companies_edit_address_fragment, container, false)
        action_bar = root.findViewById(R.id.action_bar)
        val title: TextView = action_bar!!.findViewById(R.id.action_bar_title)
        val extra: TextView = action_bar!!.findViewById(
            R.id.action_bar_extra)
        val back: TextView = action_bar!!.findViewById(R.id.action_bar_back)
        // The newline splits the title across two lines in the action bar.
        title.text = "Edit Company\nAddress Part"

        back.typeface = PublicFun.tf
        back.setOnClickListener(this)

        // This page has no use for the extra action bar slot, so it is removed from the layout
        // rather than just made invisible.
        extra.visibility = View.GONE

        companies_edit_address_country = root.findViewById(R.id.companies_edit_address_country)
        companies_edit_address_state = root.findViewById(R.id.companies_edit_address_state)
        companies_edit_address_street_1 = root.findViewById(R.id.companies_edit_address_street_1)
        companies_edit_address_street_2 = root.findViewById(R.id.companies_edit_address_street_2)
        companies_edit_address_city = root.findViewById(R.id.companies_edit_address_city)
        companies_edit_address_postcode = root.findViewById(R.id.companies_edit_address_postcode)
        companies_edit_address_back = root.findViewById(R.id.companies_edit_address_back)
        companies_edit_address_create = root.findViewById(R.id.companies_edit_address_create)

        // Creating Loading Window
        onCreateLoadingWindow(requireContext())

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A single line plus IME_ACTION_NEXT makes the keyboard's enter key move focus to the next
        // field; the postcode field uses DONE as the last one.
        companies_edit_address_street_1!!.setSingleLine()
        companies_edit_address_street_1!!.imeOptions = EditorInfo.IME_ACTION_NEXT

        companies_edit_address_street_2!!.setSingleLine()
        companies_edit_address_street_2!!.imeOptions = EditorInfo.IME_ACTION_NEXT

        companies_edit_address_city!!.setSingleLine()
        companies_edit_address_city!!.imeOptions = EditorInfo.IME_ACTION_NEXT

        companies_edit_address_postcode!!.setSingleLine()
        companies_edit_address_postcode!!.imeOptions = EditorInfo.IME_ACTION_DONE

        // The fields are prefilled with the saved company values; obj!! throws if the dialog
        // fragment has not set obj.
        companies_edit_address_street_1!!.text = CompaniesEditDialogFragment.obj!!.street1
        companies_edit_address_street_2!!.text = CompaniesEditDialogFragment.obj!!.street2
        companies_edit_address_city!!.text = CompaniesEditDialogFragment.obj!!.city
        companies_edit_address_postcode!!.text = CompaniesEditDialogFragment.obj!!.postcode

        companies_edit_address_back!!.setOnClickListener(this)
        companies_edit_address_create!!.setOnClickListener(this)

        companies_edit_address_country!!.adapter = SpinnerAdapter(requireContext(),
            CompaniesEditDialogFragment.ao.country_array)
        companies_edit_address_state!!.adapter = SpinnerAdapter(requireContext(),
            CompaniesEditDialogFragment.ao.states_array)

        // The adapter's item id is stored as text, not the list position. The server later
        // receives the adapter's id for the chosen row.
        companies_edit_address_country!!.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?, view: View?, position: Int, id: Long
                ) {
                    CompaniesEditDialogFragment.UserInfo.country_id = id.toString()
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }

        // This works like the country listener but fills UserInfo.state_id.
        companies_edit_address_state!!.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?, view: View?, position: Int, id: Long
                ) {
                    CompaniesEditDialogFragment.UserInfo.state_id = id.toString()
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }

        // The listeners are attached before these selections, so the preselection made here
        // reaches them and UserInfo starts with the saved ids even if the user never touches a
        // spinner.
        companies_edit_address_country!!.setSelection(
            PublicFun.getIndex(CompaniesEditDialogFragment.ao.country_array,
                CompaniesEditDialogFragment.obj!!.country_id))

        companies_edit_address_state!!.setSelection(
            PublicFun.getIndex(CompaniesEditDialogFragment.ao.states_array,
                CompaniesEditDialogFragment.obj!!.state_id))
    }

    /**
     * v!! assumes Android always passes the clicked view; an id with no matching branch does
     * nothing.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            // When Pressed Back Button on Action Bar
            R.id.action_bar_back -> {
                // Both back buttons share this call, which moves the dialog back to the info
                // fragment with the tag "1".
                CompaniesEditDialogFragment().ChangeFragment(
                    CompaniesEditDialogFragment.companies_edit_info_fragment, "1")
            }

            // When Pressed Back Button
            R.id.companies_edit_address_back -> {
                CompaniesEditDialogFragment().ChangeFragment(
                    CompaniesEditDialogFragment.companies_edit_info_fragment, "1")
            }

            // When Pressed Create Button
            R.id.companies_edit_address_create -> {
                // The raw text is copied into UserInfo before validation, so UserInfo keeps the
                // user's input even when the checks below fail.
                CompaniesEditDialogFragment.UserInfo.street_1 = companies_edit_address_street_1!!.text.toString()
                CompaniesEditDialogFragment.UserInfo.street_2 = companies_edit_address_street_2!!.text.toString()
                CompaniesEditDialogFragment.UserInfo.city = companies_edit_address_city!!.text.toString()
                CompaniesEditDialogFragment.UserInfo.postcode = companies_edit_address_postcode!!.text.toString()

                // Each check is a separate when, not an else chain, so every empty field gets its
                // error mark at once. For example, if street 2 and city are both blank, both show
                // errors under a single toast.
                var error = false

                when {
                    // trim() makes a field that holds only spaces count as empty. The value sent,
                    // though, is the untrimmed text.
                    CompaniesEditDialogFragment.UserInfo.street_1.trim().isEmpty() -> {
                        error = true
                        companies_edit_address_street_1!!.error = "Street 1 Cannot Be Empty"
                    }
                }

                when {
                    CompaniesEditDialogFragment.UserInfo.street_2.trim().isEmpty() -> {
                        error = true
                        companies_edit_address_street_2!!.error = "Street 2 Cannot Be Empty"
                    }
                }

                when {
                    CompaniesEditDialogFragment.UserInfo.city.trim().isEmpty() -> {
                        error = true
                        companies_edit_address_city!!.error = "City Cannot Be Empty"
                    }
                }

                when {
                    CompaniesEditDialogFragment.UserInfo.postcode.trim().isEmpty() -> {
                        error = true
                        companies_edit_address_postcode!!.error = "Postcode Cannot Be Empty"
                    }
                }

                // With any error no request is sent; the toast is the only general feedback
                // besides the per-field marks.
                when (error) {
                    true -> {
                        Toast.makeText(requireContext(),"Something Goes Wrong", Toast.LENGTH_SHORT).show()
                    }
                    else -> {
                        // The arguments follow UpdateCompany's parameter order. Name through note
                        // were filled into UserInfo by the earlier step.
                        UpdateCompany(CompaniesEditDialogFragment.UserInfo.name,
                            CompaniesEditDialogFragment.UserInfo.status_id,
                            CompaniesEditDialogFragment.UserInfo.website,
                            CompaniesEditDialogFragment.UserInfo.phone,
                            CompaniesEditDialogFragment.UserInfo.fax,
                            CompaniesEditDialogFragment.UserInfo.email,
                            CompaniesEditDialogFragment.UserInfo.note,
                            CompaniesEditDialogFragment.UserInfo.country_id,
                            CompaniesEditDialogFragment.UserInfo.state_id,
                            CompaniesEditDialogFragment.UserInfo.street_1,
                            CompaniesEditDialogFragment.UserInfo.street_2,
                            CompaniesEditDialogFragment.UserInfo.city,
                            CompaniesEditDialogFragment.UserInfo.postcode)
                    }
                }
            }
        }
    }

    /**
     * The request is built and enqueued asynchronously, so this returns at once while the loading
     * dialog stays up until a callback dismisses it.
     */
    fun UpdateCompany(
        name: String,
        statusId: String,
        website: String,
        phone: String,
        fax: String,
        email: String,
        note: String,
        countryId: String,
        stateId: String,
        street1: String,
        street2: String,
        city: String,
        postcode: String
    ) {
        // Callbacks arrive on an OkHttp thread, so a main-looper handler is needed to touch views,
        // show toasts or finish the activity.
        mHandler = Handler(Looper.getMainLooper())
        // The host is kept so the reply still reaches it after this page has been left.
        val act = requireActivity()

        // Show Loading Window
        onOpenLoadingWindow()

        // For a company id of 42 this gives PublicFun.api_link followed by "company/42/update".
        val url: String =
            PublicFun.api_link + "company/" + CompaniesEditDialogFragment.obj!!.id +
                "/update"

        // A plain client is created per call; the call itself uses a copy derived with newBuilder
        // below.
        val client = okhttp3.OkHttpClient()

        // device_id and token from PublicFun go with every update, alongside the thirteen company
        // fields.
        val requestBody: MultipartBody.Builder =
            MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
            .addFormDataPart("device_id", PublicFun.device_id)
            .addFormDataPart("token", PublicFun.token)
            .addFormDataPart("name", name)
            .addFormDataPart("status_id", statusId)
            .addFormDataPart("website", website)
            .addFormDataPart("phone", phone)
            .addFormDataPart("fax", fax)
            .addFormDataPart("email", email)
            .addFormDataPart("note", note)
            .addFormDataPart("country_id", countryId)
            .addFormDataPart("state_id", stateId)
            .addFormDataPart("street1", street1)
            .addFormDataPart("street2", street2)
            .addFormDataPart("city", city)
            .addFormDataPart("postcode", postcode)

        // The logo part is added only when img_path is not blank. The full path is sent as the
        // file name and the part is labeled image/jpeg.
        if (CompaniesEditInfoFragment.img_path.trim().isNotEmpty()) {
            val sourceFile: File = File(CompaniesEditInfoFragment.img_path)
            val MEDIA_TYPE = "image/jpeg".toMediaTypeOrNull()
            requestBody.addFormDataPart("logo",
                CompaniesEditInfoFragment.img_path, RequestBody.create(MEDIA_TYPE, sourceFile))
        }

        val request = okhttp3.Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("Content-Type", "multipart/form-data")
            .post(requestBody.build())
            .build()

        // The read timeout is 5000 ms, or 5 seconds; the other timeouts keep OkHttp's defaults.
        client.newBuilder()
            .readTimeout(5000, TimeUnit.MILLISECONDS)
            .build().newCall(request)
            .enqueue(object : okhttp3.Callback {
                override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                    // OkHttp runs this callback on a background thread, so the body is read here
                    // and all UI work is posted to the main looper.
                    // string() can be consumed only once, and the response is never closed
                    // elsewhere; reading it here is what releases the connection.
                    val body = PublicFun.bodyOrFailure(call, response, this) ?: return
                    mHandler?.post {
                        // Hide Loading Window
                        onDismissLoadingWindow()

                        // A body that is not JSON, or lacks "status", is caught below.
                        try {
                            val get_baseJSONObject = JSONObject(body)

                            // Only a status of exactly 0 takes the failure path; any other number,
                            // such as 1, counts as success.
                            when {
                                (get_baseJSONObject.getInt("status") == 0) -> {
                                    // The JSON goes to PublicFun.OnFailAsyncTask first. If "data"
                                    // or "error_code" is missing, the JSONException is caught
                                    // below.
                                    PublicFun.OnFailAsyncTask(act, get_baseJSONObject)
                                    val get_dataJSONObject = get_baseJSONObject.getJSONObject("data")
                                    when {
                                        (get_dataJSONObject.getInt("error_code") == 1003) -> {
                                            val myIntent = Intent()
                                            myIntent.putExtra("action", "1")
                                            act.setResult(
                                                RESULT_CANCELED, myIntent)
                                            act.finish()
                                        }
                                    }
                                }
                                else -> {
                                    // Set Popup
                                    Toast.makeText(act,
                                        "Company Edited", Toast.LENGTH_SHORT).show()

                                    // Success returns RESULT_OK with an empty intent, so the
                                    // caller learns only that the edit went through.
                                    val myIntent = Intent()
                                    act.setResult(RESULT_OK, myIntent)
                                    act.finish()
                                }
                            }
                        } catch (e: JSONException) {
                            // A bad body is only logged. The dialog was already dismissed at the
                            // top of this Runnable, so the screen does not stay blocked.
                            e.printStackTrace()
                        }
                    }
                }

                // Network errors and read timeouts land here. The dialog is dismissed and the
                // activity stays open, so the user can press create again.
                override fun onFailure(call: okhttp3.Call, e: IOException) {
                    mHandler?.post {
                        onDismissLoadingWindow()

                        Toast.makeText(act, "Something Goes" +
                            " Wrong, Please Try Again!",
                            Toast.LENGTH_SHORT).show()
                    }
                }
            })
    }
}
