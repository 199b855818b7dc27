/*
 * Collects the first page of a new company's details: a picture, name, website, status, phone,
 * fax, email and note. A picture tap goes through checkStoragePickImage, which either asks for
 * storage permissions and picks the image in onRequestPermissionsResult, or starts the picker
 * itself; onActivityResult then stores and shows the chosen path. The status spinner's listener
 * records the picked item's id in shared state. The "next" button swaps in the address page only
 * when a name is present, and the Get methods read the views and stored state, so onCreateView
 * must run before any of them is called.
 */
package my.com.fendatra.sales_assistant.Companies.CompanyAdd

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import my.com.fendatra.sales_assistant.Companies.CompanyAdd.Adapter.CompanyAddStatusSpinnerAdapter
import my.com.fendatra.sales_assistant.General.BrowsePicForOne
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.R

class CompanyAddInfoFragment : Fragment(), View.OnClickListener {
    var action_bar: LinearLayout? = null
    var company_add_info_image: CircleImageView? = null
    var company_add_info_name: EditText? = null
    var company_add_info_website: EditText? = null
    var company_add_info_status: Spinner? = null
    var company_add_info_phone: EditText? = null
    var company_add_info_fax: EditText? = null
    var company_add_info_email: EditText? = null
    var company_add_info_note: EditText? = null
    var company_add_info_next: Button? = null
    /**
     * Path of the chosen picture; stays empty until onActivityResult receives a successful pick.
     */
    var img_path: String = ""
    var status_position = 0
    /**
     * Adapter item id of the selected status, as text; empty until the spinner listener first
     * fires.
     */
    var status_id: String = ""
    /**
     * Set once the storage permissions have been asked for on this page.
     */
    var permission_requested = false
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.company_add_info_fragment, container, false)
        action_bar = view.findViewById(R.id.action_bar)
        // The newline splits the title across two lines.
        action_bar!!.findViewById<TextView>(R.id.action_bar_title).text = "New Company\nInfo Part"
        action_bar!!.findViewById<TextView>(R.id.action_bar_left).typeface = PublicFun.tf
        action_bar!!.findViewById<TextView>(R.id.action_bar_left).setOnClickListener(this)
        // This page uses only the left action bar button, so the right one is removed from the
        // layout.
        action_bar!!.findViewById<TextView>(R.id.action_bar_right).visibility = View.GONE
        company_add_info_image = view.findViewById(R.id.company_add_info_image)
        company_add_info_name = view.findViewById(R.id.company_add_info_name)
        company_add_info_website = view.findViewById(R.id.company_add_info_website)
        company_add_info_status = view.findViewById(R.id.company_add_info_status)
        company_add_info_phone = view.findViewById(R.id.company_add_info_phone)
        company_add_info_fax = view.findViewById(R.id.company_add_info_fax)
        company_add_info_email = view.findViewById(R.id.company_add_info_email)
        company_add_info_note = view.findViewById(R.id.company_add_info_note)
        company_add_info_next = view.findViewById(R.id.company_add_info_next)
        // Each field is one line with a Next key, so the keyboard steps from field to field; the
        // note is last and gets Done instead.
        company_add_info_name!!.setSingleLine()
        company_add_info_name!!.imeOptions = EditorInfo.IME_ACTION_NEXT
        company_add_info_website!!.setSingleLine()
        company_add_info_website!!.imeOptions = EditorInfo.IME_ACTION_NEXT
        company_add_info_phone!!.setSingleLine()
        company_add_info_phone!!.imeOptions = EditorInfo.IME_ACTION_NEXT
        company_add_info_fax!!.setSingleLine()
        company_add_info_fax!!.imeOptions = EditorInfo.IME_ACTION_NEXT
        company_add_info_email!!.setSingleLine()
        company_add_info_email!!.imeOptions = EditorInfo.IME_ACTION_NEXT
        company_add_info_note!!.setSingleLine()
        company_add_info_note!!.imeOptions = EditorInfo.IME_ACTION_DONE
        company_add_info_image!!.setOnClickListener(this)
        company_add_info_next!!.setOnClickListener(this)
        // The spinner's items come from the host activity, so this cast throws ClassCastException
        // if the fragment is hosted by any other activity.
        val companiesStatusAdapter = CompanyAddStatusSpinnerAdapter(requireContext(),(activity as CompanyAddDialogFragment).GetCompaniesStatusesArraylist())
        company_add_info_status!!.adapter = companiesStatusAdapter
        company_add_info_status!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The adapter's getItemId decides what this id is; it is kept as a string for
                // GetStatusId.
                status_id = id.toString()
                status_position = position
                company_add_info_status!!.setSelection(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
        return view
    }

    override fun onClick(p0: View?) {
        when(p0!!.id){
            R.id.company_add_info_image -> checkStoragePickImage()
            R.id.company_add_info_next -> {
                // Trimming rejects a name of only spaces: "   " trims to "" and triggers the
                // error.
                if (company_add_info_name!!.text.toString().trim().isEmpty()){
                    company_add_info_name!!.error = "Name Cannot Be Empty"
                    company_add_info_name!!.requestFocus()
                    Toast.makeText(requireContext(),"Something Goes Wrong",Toast.LENGTH_SHORT).show()
                } else {
                    // The back-stack entry means Back on the address page returns here with the
                    // fields still filled in.
                    requireActivity().supportFragmentManager.beginTransaction().replace(R.id.company_add_df_fl,
                        CompanyAddDialogFragment.company_add_address_fragment,"2").addToBackStack("2").commit()
                }
            }
            R.id.action_bar_left -> {
                // Only the six text fields are checked; a picked image or status alone does not
                // trigger the discard prompt. For example, typing just a phone number shows the
                // dialog.
                if (company_add_info_name!!.text.toString().trim().isEmpty()
                    && company_add_info_phone!!.text.toString().trim().isEmpty()
                    && company_add_info_website!!.text.toString().trim().isEmpty()
                    && company_add_info_fax!!.text.toString().trim().isEmpty()
                    && company_add_info_email!!.text.toString().trim().isEmpty()
                    && company_add_info_note!!.text.toString().trim().isEmpty()
                ) {
                    requireActivity().finish()
                } else {
                    val builder = AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert)
                    builder.setTitle("Notification").setMessage("Click ok to discard all your changes.")
                    builder.setPositiveButton("Ok") { dialog: DialogInterface, i: Int ->
                        dialog.dismiss()
                        requireActivity().finish()
                    }
                    builder.setNegativeButton("Cancel") { dialog: DialogInterface, i: Int ->
                        dialog.dismiss()
                    }
                    builder.show()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes and cancelled picks are ignored, so any earlier img_path and picture
        // stay in place.
        if (requestCode == PublicFun.COMPANY_ADD_IMAGE_RESULT && resultCode == Activity.RESULT_OK) {
            data!!.extras!!.apply {
                img_path = this.getString("getCategory_Pic").toString()
                // The path is loaded as a local file URI into the round image view.
                Picasso.get().load("file:///$img_path").into(company_add_info_image)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == PublicFun.COMPANY_ADD_STORAGE_PERMISSION) {
            // The picker starts only when both permissions were granted; otherwise nothing happens
            // and the user must tap the picture again.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                startActivityForResult(Intent(context, BrowsePicForOne::class.java),PublicFun.COMPANY_ADD_IMAGE_RESULT)
            }
        }
    }

    fun checkStoragePickImage() {
        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum equals 0 only when both
        // are granted; one denial gives -1 and two give -2.
        if (ContextCompat.checkSelfPermission(requireContext(), PublicFun.permission[0]) + ContextCompat.checkSelfPermission(
                requireContext(),
                PublicFun.permission[1]
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            // The first tap, and any tap while the system would show a rationale, requests the
            // permissions; after a lasting denial the app's settings screen is opened so the user
            // can grant them by hand.
            if (!permission_requested
                || ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), PublicFun.permission[0])
                || ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), PublicFun.permission[1])
            ) {
                // After this first request, a denial for which the system shows no rationale sends
                // later taps to the settings branch.
                permission_requested = true
                requestPermissions(arrayOf(PublicFun.permission[0], PublicFun.permission[1]),PublicFun.COMPANY_ADD_STORAGE_PERMISSION)
            } else {
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                val uri = Uri.fromParts("package", requireContext().packageName, null)
                intent.data = uri
                // The picker is not started here; after granting in settings the user returns and
                // taps the picture again.
                this.requireContext().startActivity(intent)
                Toast.makeText(requireContext(), "Need storage permission to continue.", Toast.LENGTH_SHORT)
                    .show()
            }
        } else {
            // Both permissions are already held, so the picker opens directly and its result
            // arrives in onActivityResult.
            startActivityForResult(Intent(context, BrowsePicForOne::class.java),PublicFun.COMPANY_ADD_IMAGE_RESULT)
        }
    }

    /**
     * These getters read the live views with !!, so they throw if called before onCreateView has
     * set the fields.
     */
    public fun GetName(): String {
        return company_add_info_name!!.text.toString()
    }

    public fun GetPhone(): String {
        return company_add_info_phone!!.text.toString()
    }

    public fun GetWebsite(): String {
        return company_add_info_website!!.text.toString()
    }

    public fun GetFax(): String {
        return company_add_info_fax!!.text.toString()
    }

    public fun GetEmail(): String {
        return company_add_info_email!!.text.toString()
    }

    public fun GetNote(): String {
        return company_add_info_note!!.text.toString()
    }

    /**
     * Returns an empty string if the spinner listener has not yet fired.
     */
    public fun GetStatusId(): String {
        return status_id
    }

    /**
     * Returns an empty string when no picture has been picked.
     */
    public fun GetImgPath(): String {
        return img_path
    }
}
