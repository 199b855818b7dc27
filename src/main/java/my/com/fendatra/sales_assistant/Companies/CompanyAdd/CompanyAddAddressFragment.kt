/*
 * Collects the address half of a new-company form, joins it with the details already held by
 * company_add_info_fragment, and posts everything as one multipart form to the "company/create"
 * endpoint. onCreateView copies the earlier fields and fills the country and state spinners from
 * the host activity's address object, and the spinner listeners record the chosen item ids.
 * onClick checks the four text fields and calls CreateCompany only when none is blank, while both
 * back controls pop the fragment back stack. CreateCompany shows a loading dialog that was built
 * once in onCreateView, sends the request, and then, on the main looper, dismisses the dialog and
 * finishes the host activity with a result.
 */
package my.com.fendatra.sales_assistant.Companies.CompanyAdd

import android.app.Activity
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
import my.com.fendatra.sales_assistant.Companies.CompanyAdd.CompanyAddDialogFragment.Companion.company_add_info_fragment
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.R

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class CompanyAddAddressFragment : Fragment(), View.OnClickListener {

    var company_add_address_back:Button?=null
    var company_add_address_create:Button?=null

    var action_bar:LinearLayout?=null

    var company_add_address_country:Spinner?=null
    var company_add_address_state:Spinner?=null

    /**
     * Last positions picked in the spinners; only the item listeners write them.
     */
    var country_position:Int=0
    var state_position:Int=0

    var company_add_address_street_1:TextView?=null
    var company_add_address_street_2:TextView?=null
    var company_add_address_city:TextView?=null
    var company_add_address_postcode:TextView?=null

    /**
     * name through note are copied from the info page in onCreateView, while country_id through
     * postcode are filled by the spinner listeners and onClick before CreateCompany is called.
     */
    var name:String=""
    var status_id:String=""
    var website:String=""
    var phone:String=""
    var fax:String=""
    var email:String=""
    var note:String=""
    /**
     * Spinner row ids kept as strings, for example id 132 becomes "132"; they stay "" until the
     * matching listener first fires.
     */
    var country_id:String=""
    var state_id:String=""
    var street_1:String=""
    var street_2:String=""
    var city:String=""
    var postcode:String=""

    /**
     * A blank path means the request carries no logo part.
     */
    var img_path:String=""

    /**
     * Built once by onCreateLoadingWindow; the open and dismiss helpers do nothing while it is
     * null.
     */
    var loadingDialog: Dialog? = null

    /**
     * Replaced with a new main-looper handler on each CreateCompany call; the network callbacks
     * post their UI work through it.
     */
    var mHandler: Handler? = null


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.company_add_address_fragment, container, false)

        // Read once each time this view is created, so a later edit on the info page shows up here
        // only after the view is created again.
        name= company_add_info_fragment.GetName()
        status_id=company_add_info_fragment.GetStatusId()
        website= company_add_info_fragment.GetWebsite()
        phone= company_add_info_fragment.GetPhone()
        fax= company_add_info_fragment.GetFax()
        email= company_add_info_fragment.GetEmail()
        note= company_add_info_fragment.GetNote()

        img_path= company_add_info_fragment.GetImgPath()

        action_bar=view.findViewById<LinearLayout>(R.id.action_bar)
        // The newline puts the title on two lines; the next control is hidden because this page
        // ends with the create button.
        action_bar!!.findViewById<TextView>(R.id.action_bar_title).text="New Company\nAddress Part"
        action_bar!!.findViewById<TextView>(R.id.action_bar_previous).typeface=PublicFun.tf
        action_bar!!.findViewById<TextView>(R.id.action_bar_previous).setOnClickListener(this@CompanyAddAddressFragment)
        action_bar!!.findViewById<TextView>(R.id.action_bar_next).visibility = View.GONE


        company_add_address_country=view.findViewById(R.id.company_add_address_country)
        company_add_address_state=view.findViewById(R.id.company_add_address_state)

        company_add_address_street_1=view.findViewById(R.id.company_add_address_street_1)
        company_add_address_street_2=view.findViewById(R.id.company_add_address_street_2)
        company_add_address_city=view.findViewById(R.id.company_add_address_city)
        company_add_address_postcode=view.findViewById(R.id.company_add_address_postcode)

        company_add_address_back=view.findViewById(R.id.company_add_address_back)
        company_add_address_create=view.findViewById(R.id.company_add_address_create)

        company_add_address_street_1!!.setSingleLine()
        company_add_address_street_1!!.setImeOptions(EditorInfo.IME_ACTION_NEXT)
        company_add_address_street_2!!.setSingleLine()
        company_add_address_street_2!!.setImeOptions(EditorInfo.IME_ACTION_NEXT)
        company_add_address_city!!.setSingleLine()
        company_add_address_city!!.setImeOptions(EditorInfo.IME_ACTION_NEXT)
        company_add_address_postcode!!.setSingleLine()
        company_add_address_postcode!!.setImeOptions(EditorInfo.IME_ACTION_DONE)

        company_add_address_back!!.setOnClickListener(this@CompanyAddAddressFragment)
        company_add_address_create!!.setOnClickListener(this@CompanyAddAddressFragment)

        // Both adapters come from the host's address object, so the cast throws ClassCastException
        // if the host activity is of another type.
        company_add_address_country!!.setAdapter(
            SpinnerAdapter(requireContext(),(activity as CompanyAddDialogFragment).GetAddressObject().country_array)
        )

        // The state list is set once here and is not changed when a different country is chosen.
        company_add_address_state!!.setAdapter(
            SpinnerAdapter(requireContext(),(activity as CompanyAddDialogFragment).GetAddressObject().states_array)
        )

        company_add_address_country!!.setOnItemSelectedListener(object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parentView: AdapterView<*>?,
                selectedItemView: View?,
                position: Int,
                id: Long
            ) {
                // The id comes from the adapter's getItemId, not from the position, so the two can
                // differ.
                country_id = id.toString()

                country_position=position

                company_add_address_country!!.setSelection(country_position)
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {

            }
        })

        company_add_address_state!!.setOnItemSelectedListener(object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parentView: AdapterView<*>?,
                selectedItemView: View?,
                position: Int,
                id: Long
            ) {
                // Same pattern as the country listener: the state row id is sent as state_id and
                // the position is kept alongside it.
                state_id = id.toString()

                state_position=position

                company_add_address_state!!.setSelection(state_position)
            }

            override fun onNothingSelected(parentView: AdapterView<*>?) {

            }
        })

        // The dialog is built here, before any click, so onOpenLoadingWindow has something to show
        // when CreateCompany runs.
        onCreateLoadingWindow(requireContext())

        return view
    }

    override fun onClick(v: View?) {
        // The click is routed by view id; a null view throws here.
        when(v!!.id){
            R.id.company_add_address_create->{
                street_1=company_add_address_street_1!!.text.toString()
                street_2=company_add_address_street_2!!.text.toString()
                city=company_add_address_city!!.text.toString()
                postcode=company_add_address_postcode!!.text.toString()

                // Every field is checked before deciding, so each blank one gets its own error
                // mark; for example, a blank street 1 and a blank city are both marked, one toast
                // is shown and no request is made.
                var error=0

                // Trimming makes a field of only spaces count as empty, but the untrimmed text is
                // what gets sent.
                if(street_1.trim().length==0){
                    company_add_address_street_1!!.setError("Street 1 Cannot Be Empty")

                    error=1
                }

                if(street_2.trim().length==0){
                    company_add_address_street_2!!.setError("Street 2 Cannot Be Empty")

                    error=1
                }

                if(city.trim().length==0){
                    company_add_address_city!!.setError("City Cannot Be Empty")

                    error=1
                }

                if(postcode.trim().length==0){
                    company_add_address_postcode!!.setError("Postcode Cannot Be Empty")

                    error=1
                }

                if(error==1){
                    Toast.makeText(requireContext(),"Something Goes Wrong",Toast.LENGTH_SHORT).show()
                }
                else{
                    // The spinner ids are not checked here and are sent as they stand, which is ""
                    // if no selection was ever reported.
                    CreateCompany(name,status_id,website,phone,fax,email,note,country_id,state_id,street_1,street_2,city,postcode)
                }
            }
            R.id.company_add_address_back->{
                // Both the back button and the action bar's previous control pop the back stack,
                // leaving the entered text unsent.
                requireActivity().supportFragmentManager.popBackStack()
            }
            R.id.action_bar_previous->{
                requireActivity().supportFragmentManager.popBackStack()
            }
        }
    }

    fun CreateCompany(name:String,statusId:String,website:String,phone:String,fax:String,email:String,note:String,countryId:String,stateId:String,street1:String,street2:String,city:String,postcode:String){
        mHandler =  Handler(Looper.getMainLooper())
        // The host is kept so the reply still reaches it after this page has been left.
        val act = requireActivity()

        onOpenLoadingWindow()

        val url: String = PublicFun.api_link + "company/create"

        val client = OkHttpClient()
        val builder: MultipartBody.Builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        // The device id and token are sent as ordinary form fields alongside the company data.
        builder.addFormDataPart("device_id", PublicFun.device_id)
        builder.addFormDataPart("token", PublicFun.token)
        builder.addFormDataPart("name", name)
        builder.addFormDataPart("status_id", statusId)
        builder.addFormDataPart("website", website)
        builder.addFormDataPart("phone", phone)
        builder.addFormDataPart("fax", fax)
        builder.addFormDataPart("email", email)
        builder.addFormDataPart("note", note)
        builder.addFormDataPart("country_id", countryId)
        builder.addFormDataPart("state_id", stateId)
        builder.addFormDataPart("street1", street1)
        builder.addFormDataPart("street2", street2)
        builder.addFormDataPart("city", city)
        builder.addFormDataPart("postcode", postcode)

        // The logo part is added only for a non-blank path; its filename is the full path string
        // and its type is always image/jpeg, whatever the file holds.
        if(img_path.trim().length >0){
            val file = File(img_path)

            val MEDIA_TYPE_IMG: MediaType? = "image/jpeg".toMediaTypeOrNull()

            builder.addFormDataPart(
                "logo",
                img_path,
                RequestBody.create(MEDIA_TYPE_IMG, file)
            )
        }


        val request: Request = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("Content-Type", "multipart/form-data")
            .post(builder.build())
            .build()

        // The derived client differs from the base client only in its 5000 ms (5 s) read timeout;
        // the other settings keep their defaults.
        var clientwithwaiting = client.newBuilder()
            .readTimeout(5000, TimeUnit.MILLISECONDS)
            .build()

        val call = clientwithwaiting.newCall(request)

        // enqueue returns at once, so CreateCompany ends with the loading dialog still shown, and
        // one of the two callbacks below closes it.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // OkHttp calls back on a worker thread, so dialog and Toast work is posted to the
                // main looper.
                mHandler?.post {
                    // On a failed call the activity stays open, so the user can press create
                    // again.
                    onDismissLoadingWindow()

                    Toast.makeText(
                        act,
                        "Something Goes Wrong, Please Try Again!",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            override fun onResponse(call: Call, response: Response) {
                // body can be read only once; it is read here, off the main thread, and the string
                // is parsed in the posted block, where a reply that is not JSON or lacks "status"
                // is caught.
                val str_response = PublicFun.bodyOrFailure(call, response, this) ?: return

                mHandler?.post {

                    // The dialog is dismissed before parsing, so it closes even when the reply
                    // later fails to parse.
                    onDismissLoadingWindow()

                    try {
                        val json_response = JSONObject(str_response)

                        val status: Int = json_response.getInt("status")

                        // A status of 0 means the server refused the create; the activity still
                        // finishes, with RESULT_CANCELED and "action" set to "1" on error 1003 (log
                        // out), else "0".
                        if (status == 0) {
                            // The shared failure handler gets the whole reply before the result is
                            // set and the activity finishes.
                            PublicFun.OnFailAsyncTask(act, json_response)

                            val returnIntent: Intent = Intent()
                            // A missing "data" object or "error_code" throws JSONException here
                            // and skips the finish; for example, error_code 1003 gives "1" and
                            // 1002 gives "0".
                            returnIntent.putExtra("action", if (json_response.getJSONObject("data").getInt("error_code") == 1003) "1" else "0")
                            act.setResult(Activity.RESULT_CANCELED, returnIntent)
                            act.finish()
                        } else {
                            // Any status other than 0, such as 1 or 2, is treated as success.
                            Toast.makeText(act, "Company Added", Toast.LENGTH_SHORT).show()

                            val returnIntent: Intent = Intent()
                            act.setResult(Activity.RESULT_OK, returnIntent)
                            act.finish()
                        }
                    } catch (e: JSONException) {
                        // A reply that fails to parse is only logged, so the activity stays open
                        // with the form still filled.
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    /**
     * Builds the dialog only on the first call; no title and a transparent window background leave
     * just the loading_window layout visible.
     */
    fun onCreateLoadingWindow(context: Context) {
        if (loadingDialog == null) {
            loadingDialog = Dialog(context)
            loadingDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            loadingDialog!!.getWindow()!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            loadingDialog!!.setContentView(R.layout.loading_window)
        }
    }

    /**
     * Does nothing while loadingDialog has not yet been built.
     */
    fun onOpenLoadingWindow() {
        if (loadingDialog != null) loadingDialog!!.show()
    }

    /**
     * Also does nothing while loadingDialog is null, so either callback can call it safely before
     * or after the dialog exists.
     */
    fun onDismissLoadingWindow() {
        if (loadingDialog != null) loadingDialog!!.dismiss()
    }
}
