/*
 * Lists the customers of the company held in CompaniesViewActivity.obj and lets the user view one,
 * remove one or make one the person in charge. onCreateView builds the loading dialog and the
 * RecyclerView, takes the appointment types from the host activity and starts
 * GetCustomerByCompany, whose reply fills customer_arraylist and creates or refreshes the adapter
 * that calls back into this fragment. A row tap opens a bottom sheet whose buttons, through
 * onClick, start GetCustomerDetails (which opens CustomerView through cus_app_intent) or
 * RemoveCustomerFromCompany, while UpdatePIC reloads the whole list on success. Each request posts
 * a form-encoded body with device_id and token, plus customer_id for the changes, and reads a JSON
 * reply whose "status" of 0 goes to PublicFun.OnFailAsyncTask. The field position carries a row
 * index from the tap to the reply that uses it.
 */
package my.com.fendatra.sales_assistant.Companies.CompanyView

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.squareup.picasso.Picasso

import java.io.IOException
import java.io.OutputStreamWriter
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder

import my.com.fendatra.sales_assistant.Companies.CompanyView.Adapter.CompaniesViewCustomerAdapter
import my.com.fendatra.sales_assistant.Customer.CustomerView.CustomerView
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.General.TranslateStream
import my.com.fendatra.sales_assistant.Object.CustomerObject
import my.com.fendatra.sales_assistant.R

import org.json.JSONException
import org.json.JSONObject

/**
 * Acts both as the adapter's click callback and as the click listener of the bottom sheet buttons,
 * so row events and sheet events all land in this one instance.
 */
class CompaniesViewCustomersFragment: Fragment(), CompaniesViewCustomerAdapter.CompaniesNCustomerViewClick, View.OnClickListener {
    /**
     * Companion fields are shared by every instance of this fragment, and each onCreateView
     * overwrites them, so they point at the most recently created view and context.
     */
    companion object{
        var mContext: Context? = null
        var view_customers_rv: RecyclerView? = null
    }

    /**
     * The same list object is given to the adapter, so the screen changes by mutating this list
     * and then notifying the adapter. Customer rows carry "type" "1" and the final row carries
     * only "type" "0".
     */
    var customer_arraylist:ArrayList<HashMap<String,String>> = ArrayList()
    var cvcAdapter: CompaniesViewCustomerAdapter? = null

    /**
     * Built anew on each row tap; onClick looks up its buttons, so a sheet must have been opened
     * before any of its buttons can be clicked.
     */
    var dialog_customer_bs: Dialog? = null
    var loadingDialog: Dialog? = null

    var appointment_types_arraylist:ArrayList<HashMap<String,String>> = ArrayList()
    /**
     * Row index kept as a string, set from view tags by onCustomersView, onSetInChargePerson and
     * onClick. RemoveCustomerFromCompany reads it only when its reply arrives, so it uses whatever
     * index is held at that moment.
     */
    var position = ""
    /**
     * Filled by GetCustomerDetails and sent whole to CustomerView; onEmptyCustomerView also writes
     * company_id into it.
     */
    var customerObject = CustomerObject()

    // Requests started here, cancelled in onDestroy so none finishes on a destroyed fragment.
    var tasks = ArrayList<AsyncTask<String, String, String>>()

    /**
     * Builds the dialog only once; later calls, even with another context, keep the first dialog.
     * It has no title bar and a transparent background so only the loading layout shows.
     */
    fun onCreateLoadingWindow(c: Context){
        if(loadingDialog == null){
            loadingDialog = Dialog(c)
            loadingDialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            loadingDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            loadingDialog!!.setContentView(R.layout.loading_window)
        }
    }

    /**
     * Does nothing until onCreateLoadingWindow has built the dialog.
     */
    fun onOpenLoadingWindow(){
        if(loadingDialog != null){
            loadingDialog!!.show()
        }
    }

    fun onDismissLoadingWindow(){
        if(loadingDialog != null){
            loadingDialog!!.dismiss()
        }
    }

    /**
     * Runs each time the fragment's view is created, and each run starts a fresh customer fetch.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.companies_view_customers_fragment,container,false)
        mContext = context
        onCreateLoadingWindow(mContext!!)

        view_customers_rv = view.findViewById(R.id.view_customers_rv)
        view_customers_rv!!.setHasFixedSize(true)
        view_customers_rv!!.setLayoutManager(LinearLayoutManager(mContext!!))
        // A view made again for the same fragment gets the adapter it already has.
        view_customers_rv!!.setAdapter(cvcAdapter)

        // The host must be a CompaniesViewActivity; any other host makes this cast throw
        // ClassCastException.
        appointment_types_arraylist = (activity as CompaniesViewActivity).appointment_types_arraylist

        FunGetCustomerByCompany()
        return view
    }

    /**
     * cancel(true) may interrupt the background thread, and a cancelled AsyncTask calls
     * onCancelled instead of onPostExecute, so no reply handler touches the fragment afterwards.
     * Tasks that already finished stay in the list, and cancelling them has no effect.
     */
    override fun onDestroy() {
        for (task in tasks) {
            task.cancel(true)
        }
        onDismissLoadingWindow()
        super.onDestroy()
    }

    fun FunGetCustomerByCompany(){
        // The arguments are read in order by doInBackground: params[0] is the URL, params[1] the
        // device id and params[2] the token.
        tasks.add(GetCustomerByCompany().execute(PublicFun.api_link+"company/"+CompaniesViewActivity.obj.id+"/customers",PublicFun.device_id,PublicFun.token))
    }

    /**
     * Called only when the adapter is first created, so the click callback is registered once per
     * adapter.
     */
    fun onSetAdapterAction(){
        cvcAdapter!!.onSetCompaniesNCustomerClickEvent(this)
    }

    /**
     * The id passed in is the "id" value of a row in customer_arraylist.
     */
    fun FunGetCustomerDetails(merchant_customer_id: String?){
        tasks.add(GetCustomerDetails().execute(PublicFun.api_link+"sales_person/customer/"+merchant_customer_id+"/details",
            PublicFun.device_id, PublicFun.token))
    }

    //Companies View Customer Adapter
    override fun onCustomersView(view: View, arrayList: ArrayList<HashMap<String, String>>) {
        // The row layout's tag holds the row index as text; toInt throws NumberFormatException if
        // the tag is not numeric.
        position = view.findViewById<LinearLayout>(R.id.view_customers_row_ll).tag.toString()
        val customer_hashmap = customer_arraylist[position.toInt()]
        dialog_customer_bs = BottomSheetDialog(requireContext())
        val view = View.inflate(requireContext(),R.layout.companies_view_customers_dialog,null)
        dialog_customer_bs!!.setContentView(view)

        //expand the bottom sheet to the full screen height
        val bottomSheet = view.parent as View
        val behavior = BottomSheetBehavior.from(bottomSheet)
        behavior.peekHeight = resources.displayMetrics.heightPixels
        // Dragging the sheet fully down hides it, and hiding then dismisses the dialog so it does
        // not stay open while invisible.
        behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback(){
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    dialog_customer_bs!!.dismiss()
                }
            }
            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })
        Picasso.get().load(customer_hashmap["profile"]).into(dialog_customer_bs!!.findViewById<ImageView>(R.id.companies_view_customers_dialog_img))
        dialog_customer_bs!!.findViewById<TextView>(R.id.companies_view_customers_dialog_name).text = customer_hashmap["name"]
        dialog_customer_bs!!.findViewById<TextView>(R.id.companies_view_customers_dialog_position).text = customer_hashmap["position"]
        // The row index is stored on both buttons so onClick can recover which customer the sheet
        // belongs to.
        dialog_customer_bs!!.findViewById<TextView>(R.id.companies_view_customers_dialog_view).tag = position
        dialog_customer_bs!!.findViewById<TextView>(R.id.companies_view_customers_dialog_view).setOnClickListener(this)
        dialog_customer_bs!!.findViewById<TextView>(R.id.companies_view_customers_dialog_remove).tag = position
        dialog_customer_bs!!.findViewById<TextView>(R.id.companies_view_customers_dialog_remove).setOnClickListener(this)
        dialog_customer_bs!!.show()
    }

    /**
     * Starts the customer picker with startActivity rather than a result launcher, so no result
     * returns to this fragment. The intent carries CompaniesViewActivity.obj.id, not the tag value
     * stored just above.
     */
    override fun onEmptyCustomerView(view: View) {
        customerObject.company_id = view.findViewById<LinearLayout>(R.id.companies_view_customers_empty_ll).tag.toString()
        val intent = Intent(requireContext(),CompaniesViewCustomersChooseCustomers::class.java)
        intent.putExtra("company_id",CompaniesViewActivity.obj.id)
        requireContext().startActivity(intent)
    }

    /**
     * The chosen row's index comes from its tag, and that row's "id" is sent as the customer_id.
     * UpdatePIC opens no loading window.
     */
    override fun onSetInChargePerson(view: View) {
        position = view.findViewById<LinearLayout>(R.id.view_customers_row_pic).tag.toString()
        tasks.add(UpdatePIC().execute(PublicFun.api_link+"company/"+CompaniesViewActivity.obj.id+"/set_peron_in_charge",
            PublicFun.device_id, PublicFun.token,customer_arraylist[position.toInt()]["id"]))
    }

    //Companies View Customer dialog
    override fun onClick(v: View?) {
        // when matches v by equality against each sheet button; dialog_customer_bs!! throws if no
        // sheet has been opened yet.
        when(v){
            dialog_customer_bs!!.findViewById<TextView>(R.id.companies_view_customers_dialog_view) -> {
                //view
                position = v!!.findViewById<TextView>(R.id.companies_view_customers_dialog_view).tag.toString()
                FunGetCustomerDetails(customer_arraylist[position.toInt()]["id"])
            }
            dialog_customer_bs!!.findViewById<TextView>(R.id.companies_view_customers_dialog_remove) -> {
                //remove
                position = v!!.findViewById<TextView>(R.id.companies_view_customers_dialog_remove).tag.toString()
                val customer_hashmap = customer_arraylist[position.toInt()]
                tasks.add(RemoveCustomerFromCompany().execute(PublicFun.api_link+"company/"+CompaniesViewActivity.obj.id+"/remove_customer",
                    PublicFun.device_id, PublicFun.token,customer_hashmap["id"]))
            }
        }
    }

    /**
     * Loads the company's customers and rebuilds customer_arraylist, creating the adapter on the
     * first successful reply.
     */
    inner class GetCustomerByCompany : AsyncTask<String, String, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            onOpenLoadingWindow()
        }
        override fun doInBackground(vararg params: String?): String {
            try {
                var url = URL(params[0])
                var urlConnection = url.openConnection()
                // Both the read and the connect timeouts are 8000 milliseconds; a timeout raises
                // an IOException, which is caught below.
                urlConnection.readTimeout = 8000
                urlConnection.connectTimeout = 8000
                // Setting doOutput makes an HTTP URLConnection send the request as a POST.
                urlConnection.doOutput = true

                //Data
                urlConnection.connect()
                // Builds an application/x-www-form-urlencoded body; for example, a token of "a+b"
                // is sent as token=a%2Bb.
                val data = URLEncoder.encode("device_id","UTF-8")+"="+URLEncoder.encode(params[1],"UTF-8")+"&"+
                        URLEncoder.encode("token","UTF-8")+"="+URLEncoder.encode(params[2],"UTF-8")
                val outputStream = OutputStreamWriter(urlConnection.getOutputStream())
                outputStream.write(data)
                outputStream.flush()
                return TranslateStream.streamToString(urlConnection.getInputStream())
            }catch (e: MalformedURLException){
                e.printStackTrace()
            }catch (e:IOException){
                e.printStackTrace()
            }
            // On a network failure the result is an empty string, which onPostExecute fails to
            // parse and only logs.
            return ""
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // Cleared before parsing, so a failure reply leaves the list empty; the adapter shares
            // the list and is told after the parse, on every path.
            customer_arraylist.clear()
            onDismissLoadingWindow()
            try {
                val jsonPost = JSONObject(result)
                // A missing "status" key makes getInt throw JSONException, which is caught below
                // like a parse failure.
                if(jsonPost.getInt("status")==0){
                    PublicFun.OnFailAsyncTask(mContext!!,jsonPost)
                }else{
                    val data = jsonPost.getJSONArray("data")
                    for(count in 0 until data.length()){
                        val jsonCustomer = data.getJSONObject(count)
                        val customer_hashmap = HashMap<String,String>()
                        customer_hashmap.put("id",jsonCustomer.getString("id"))
                        customer_hashmap.put("profile",jsonCustomer.getString("profile"))
                        customer_hashmap.put("name",jsonCustomer.getString("name"))
                        customer_hashmap.put("position",jsonCustomer.getString("position"))
                        customer_hashmap.put("status",jsonCustomer.getString("status"))
                        customer_hashmap.put("is_person_in_charge",jsonCustomer.getString("is_person_in_charge"))
                        customer_hashmap.put("last_appointment_date",jsonCustomer.getString("last_appointment_date"))
                        // Every customer row is marked "1", which is how it is told apart from the
                        // extra row added below.
                        customer_hashmap.put("type",1.toString())
                        customer_arraylist.add(customer_hashmap)
                    }

                    // Appended after each successful reply, even when "data" is empty: with 3
                    // customers the list holds 4 entries and this row sits at index 3.
                    val customer_empty_hashmap = HashMap<String,String>()
                    customer_empty_hashmap.put("type",0.toString())
                    customer_arraylist.add(customer_empty_hashmap)

                    // The adapter is created once and reused afterwards; a new adapter holds this
                    // same list, so later clears and refills reach it directly.
                    if(cvcAdapter != null){
                        cvcAdapter!!.notifyDataSetChanged()
                    }else{
                        cvcAdapter = CompaniesViewCustomerAdapter(mContext!!,
                            customer_arraylist,CompaniesViewActivity.obj.id, appointment_types_arraylist)
                        view_customers_rv!!.setAdapter(cvcAdapter)
                        onSetAdapterAction()
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            cvcAdapter?.notifyDataSetChanged()
        }
    }

    /**
     * Fetches one customer's full record, copies it into customerObject and opens CustomerView
     * with it and the appointment types.
     */
    inner class GetCustomerDetails : AsyncTask<String, String, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            onOpenLoadingWindow()
        }
        override fun doInBackground(vararg params: String?): String {
            try {
                var url = URL(params[0])
                var urlConnection = url.openConnection()
                urlConnection.readTimeout = 8000
                urlConnection.connectTimeout = 8000
                urlConnection.doOutput = true

                //Data
                urlConnection.connect()
                val data = URLEncoder.encode("device_id","UTF-8")+"="+ URLEncoder.encode(params[1],"UTF-8")+"&"+
                        URLEncoder.encode("token","UTF-8")+"="+ URLEncoder.encode(params[2],"UTF-8")
                val outputStream = OutputStreamWriter(urlConnection.getOutputStream())
                outputStream.write(data)
                outputStream.flush()
                return TranslateStream.streamToString(urlConnection.getInputStream())
            }catch (e: MalformedURLException){
                e.printStackTrace()
            }catch (e:IOException){
                e.printStackTrace()
            }
            return ""
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            onDismissLoadingWindow()
            try {
                val jsonPost = JSONObject(result)
                if(jsonPost.getInt("status")==0){
                    // requireContext throws IllegalStateException if the fragment is no longer
                    // attached when the reply arrives.
                    PublicFun.OnFailAsyncTask(requireContext(),jsonPost)
                }else{
                    // Each getString throws JSONException if its key is missing, and then the
                    // screen is not opened.
                    val jsonCustomer = jsonPost.getJSONObject("data")
                    customerObject.id = jsonCustomer.getString("id")
                    customerObject.merchant_id = jsonCustomer.getString("merchant_id")
                    customerObject.merchant_company_id = jsonCustomer.getString("merchant_company_id")
                    customerObject.sales_person_id = jsonCustomer.getString("sales_person_id")
                    customerObject.status_id = jsonCustomer.getString("status_id")
                    customerObject.position = jsonCustomer.getString("position")
                    customerObject.first_name = jsonCustomer.getString("first_name")
                    customerObject.last_name = jsonCustomer.getString("last_name")
                    customerObject.profile = jsonCustomer.getString("profile")
                    customerObject.dob = jsonCustomer.getString("dob")
                    customerObject.gender = jsonCustomer.getString("gender")
                    customerObject.email = jsonCustomer.getString("email")
                    customerObject.hp = jsonCustomer.getString("hp")
                    customerObject.note = jsonCustomer.getString("note")
                    customerObject.created_at = jsonCustomer.getString("created_at")
                    customerObject.updated_at = jsonCustomer.getString("updated_at")
                    customerObject.deleted_at = jsonCustomer.getString("deleted_at")
                    customerObject.company_name = jsonCustomer.getString("company_name")
                    customerObject.status_name = jsonCustomer.getString("status_name")
                    customerObject.total_appointments = jsonCustomer.getString("total_appointments")
                    customerObject.total_attachments = jsonCustomer.getString("total_appointments")
                    customerObject.total_attachments = jsonCustomer.getString("total_attachments")

                    val intent = Intent(requireContext(),CustomerView::class.java)
                    intent.putExtra("result",customerObject)
                    intent.putExtra("appointment_types_arraylist",appointment_types_arraylist)
                    // Launched through cus_app_intent so that CustomerView's result comes back to
                    // the callback at the end of this class.
                    cus_app_intent.launch(intent)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Asks the server to remove one customer from the company and, on success, takes that row out
     * of the list.
     */
    inner class RemoveCustomerFromCompany : AsyncTask<String, String, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            onOpenLoadingWindow()
        }
        override fun doInBackground(vararg params: String?): String {
            try {
                var url = URL(params[0])
                var urlConnection = url.openConnection()
                urlConnection.readTimeout = 8000
                urlConnection.connectTimeout = 8000
                urlConnection.doOutput = true

                //Data
                urlConnection.connect()
                // Adds customer_id as a third form field, taken from params[3].
                val data = URLEncoder.encode("device_id","UTF-8")+"="+ URLEncoder.encode(params[1],"UTF-8")+"&"+
                        URLEncoder.encode("token","UTF-8")+"="+ URLEncoder.encode(params[2],"UTF-8")+"&"+
                        URLEncoder.encode("customer_id","UTF-8")+"="+ URLEncoder.encode(params[3],"UTF-8")
                val outputStream = OutputStreamWriter(urlConnection.getOutputStream())
                outputStream.write(data)
                outputStream.flush()
                return TranslateStream.streamToString(urlConnection.getInputStream())
            }catch (e: MalformedURLException){
                e.printStackTrace()
            }catch (e:IOException){
                e.printStackTrace()
            }
            return ""
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            onDismissLoadingWindow()
            try {
                val jsonPost = JSONObject(result)
                if(jsonPost.getInt("status")==0){
                    PublicFun.OnFailAsyncTask(requireContext(),jsonPost)
                }else{
                    // The sheet is closed only on success; a failure reply leaves it open.
                    dialog_customer_bs!!.dismiss()
                    customer_arraylist.removeAt(position.toInt())
                    Toast.makeText(requireContext(),"Customer Removed",Toast.LENGTH_SHORT).show()
                    // notifyItemRemoved animates just this row; the rows below it are bound again
                    // so their index tags drop by one.
                    cvcAdapter!!.notifyItemRemoved(position.toInt())
                    // Example: removing index 1 from 4 entries leaves 3, so rows 1 and 2 (count 3
                    // minus 1) are bound again.
                    cvcAdapter!!.notifyItemRangeChanged(position.toInt(), customer_arraylist.size - position.toInt())
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Changes the company's person in charge and then reloads the list; it has no onPreExecute, so
     * no loading window appears.
     */
    inner class UpdatePIC : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg params: String?): String {
            try {
                var url = URL(params[0])
                var urlConnection = url.openConnection()
                urlConnection.readTimeout = 8000
                urlConnection.connectTimeout = 8000
                urlConnection.doOutput = true

                //Data
                urlConnection.connect()
                val data = URLEncoder.encode("device_id","UTF-8")+"="+ URLEncoder.encode(params[1],"UTF-8")+"&"+
                        URLEncoder.encode("token","UTF-8")+"="+ URLEncoder.encode(params[2],"UTF-8")+"&"+
                        URLEncoder.encode("customer_id","UTF-8")+"="+ URLEncoder.encode(params[3],"UTF-8")
                val outputStream = OutputStreamWriter(urlConnection.getOutputStream())
                outputStream.write(data)
                outputStream.flush()
                return TranslateStream.streamToString(urlConnection.getInputStream())
            }catch (e: MalformedURLException){
                e.printStackTrace()
            }catch (e:IOException){
                e.printStackTrace()
            }
            return ""
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            try {
                val jsonPost = JSONObject(result)
                if(jsonPost.getInt("status")==0){
                    PublicFun.OnFailAsyncTask(requireContext(),jsonPost)
                }else{
                    Toast.makeText(requireContext(),"Person In Charge Updated",Toast.LENGTH_SHORT).show()
                    // Reloading clears and refills the whole list, so every row shows the new
                    // person in charge.
                    FunGetCustomerByCompany()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Registered as a field initializer, before the fragment is created, as
     * registerForActivityResult requires. Maps CustomerView's result onto the host activity's
     * result: a cancel whose extras hold action "1" stays "1" and any other cancel becomes "0",
     * while an OK result or one without extras gives RESULT_OK with action "1".
     */
    var cus_app_intent: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        //passes the "action" flag on to the hosting activity's result
        val intent = Intent()
        if(result!= null){
            // result.data is forced with !!, so this branch expects the child screen to return a
            // data intent.
            if ((result.data)!!.extras != null) {
                val extras = result.data!!.extras
                if(result.resultCode == Activity.RESULT_CANCELED){
                    if(extras!!.getString("action") == "1"){
                        intent.putExtra("action", "1")
                    } else {
                        intent.putExtra("action", "0")
                    }
                    requireActivity().setResult(Activity.RESULT_CANCELED, intent);
                }else if(result.resultCode == Activity.RESULT_OK){
                    intent.putExtra("action", "1")
                    requireActivity().setResult(Activity.RESULT_OK, intent);
                }
            } else {
                intent.putExtra("action", "1")
                requireActivity().setResult(Activity.RESULT_OK, intent);
            }
        }else{
            intent.putExtra("action", "1")
            requireActivity().setResult(Activity.RESULT_OK, intent);
        }
    }
}
