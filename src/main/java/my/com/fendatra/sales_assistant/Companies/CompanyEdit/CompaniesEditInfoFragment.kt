/*
 * Shows the first page of editing a company: it fills the text fields, status spinner and logo
 * from the static CompaniesEditDialogFragment.obj, and Next copies the text back into
 * CompaniesEditDialogFragment.UserInfo before switching to the address page. Views are looked up
 * in onCreateView and filled in onViewCreated, which needs obj to be set already. Tapping the logo
 * runs checkStoragePickImage, which asks for two storage permissions and then starts
 * BrowsePicForOne. The path that comes back arrives in onActivityResult, is stored in img_path and
 * shown in the logo view.
 */
package my.com.fendatra.sales_assistant.Companies.CompanyEdit

import android.app.Activity
import android.app.AlertDialog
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

import my.com.fendatra.sales_assistant.Companies.CompanyEdit.Adapter.CompaniesEditStatusSpinnerAdapter
import my.com.fendatra.sales_assistant.General.BrowsePicForOne
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.R

/**
 * Back, logo and Next all use this fragment as their click listener, and onClick tells them apart
 * by view id.
 */
class CompaniesEditInfoFragment : Fragment(), View.OnClickListener {
    var action_bar: LinearLayout? = null
    var companies_edit_info_image: CircleImageView? = null
    var companies_edit_info_status: Spinner? = null
    var companies_edit_info_next : Button? = null
    // Set once the storage permissions have been asked for on this page.
    var permission_requested = false

    /**
     * Only looks up views and wires listeners here; the views are filled with data later, in
     * onViewCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.companies_edit_info_fragment, container, false)
        action_bar = view.findViewById(R.id.action_bar)
        action_bar!!.findViewById<TextView>(R.id.action_bar_back).setTypeface(PublicFun.tf)
        action_bar!!.findViewById<TextView>(R.id.action_bar_back).setOnClickListener(this)
        action_bar!!.findViewById<TextView>(R.id.action_bar_title).text = "Edit Company\nInfo Part"
        action_bar!!.findViewById<TextView>(R.id.action_bar_right).visibility = View.GONE

        companies_edit_info_image = view.findViewById(R.id.companies_edit_info_image)
        // These six EditTexts are stored in the companion object, so each newly inflated view
        // replaces the references held for every instance.
        companies_edit_info_name = view.findViewById(R.id.companies_edit_info_name)
        companies_edit_info_status = view.findViewById(R.id.companies_edit_info_status)
        companies_edit_info_website = view.findViewById(R.id.companies_edit_info_website)
        companies_edit_info_phone = view.findViewById(R.id.companies_edit_info_phone)
        companies_edit_info_fax = view.findViewById(R.id.companies_edit_info_fax)
        companies_edit_info_email = view.findViewById(R.id.companies_edit_info_email)
        companies_edit_info_note = view.findViewById(R.id.companies_edit_info_note)
        companies_edit_info_next = view.findViewById(R.id.companies_edit_info_next)

        companies_edit_info_image!!.setOnClickListener(this)
        companies_edit_info_next!!.setOnClickListener(this)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each field is set to a single line with Next on the keyboard, except the note, which
        // gets Done as the last field.
        companies_edit_info_name!!.setSingleLine()
        companies_edit_info_name!!.setImeOptions(EditorInfo.IME_ACTION_NEXT)
        companies_edit_info_website!!.setSingleLine()
        companies_edit_info_website!!.setImeOptions(EditorInfo.IME_ACTION_NEXT)
        companies_edit_info_phone!!.setSingleLine()
        companies_edit_info_phone!!.setImeOptions(EditorInfo.IME_ACTION_NEXT)
        companies_edit_info_fax!!.setSingleLine()
        companies_edit_info_fax!!.setImeOptions(EditorInfo.IME_ACTION_NEXT)
        companies_edit_info_email!!.setSingleLine()
        companies_edit_info_email!!.setImeOptions(EditorInfo.IME_ACTION_NEXT)
        companies_edit_info_note!!.setSingleLine()
        companies_edit_info_note!!.setImeOptions(EditorInfo.IME_ACTION_DONE)


        // The !! throws if obj is not set before this view is created; Picasso loads obj.logo into
        // the image asynchronously.
        Picasso.get().load(CompaniesEditDialogFragment.obj!!.logo).into(companies_edit_info_image)
        companies_edit_info_name!!.setText(CompaniesEditDialogFragment.obj!!.name)
        companies_edit_info_website!!.setText(CompaniesEditDialogFragment.obj!!.website)
        companies_edit_info_phone!!.setText(CompaniesEditDialogFragment.obj!!.phone)
        companies_edit_info_fax!!.setText(CompaniesEditDialogFragment.obj!!.fax)
        companies_edit_info_email!!.setText(CompaniesEditDialogFragment.obj!!.email)
        companies_edit_info_note!!.setText(CompaniesEditDialogFragment.obj!!.note)

        companies_edit_info_status!!.adapter = CompaniesEditStatusSpinnerAdapter(requireContext(), CompaniesEditDialogFragment.companies_statuses_arraylist)
        // The listener is attached before setSelection below, so the preselected status is
        // reported too. The value written is the adapter's item id for the row, turned into a
        // string.
        companies_edit_info_status!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                CompaniesEditDialogFragment.UserInfo.status_id = id.toString()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // PublicFun.getIndex turns obj.status_id into a position in the same list the adapter
        // shows.
        companies_edit_info_status!!.setSelection(PublicFun.getIndex(CompaniesEditDialogFragment.companies_statuses_arraylist, CompaniesEditDialogFragment.obj!!.status_id))
    }

    override fun onClick(v: View?) {
        when(v!!.id){
            R.id.action_bar_back ->{
                // Leaves at once only when all six text fields are blank after trimming; status
                // and logo are not checked. Since the fields are prefilled from obj, any saved
                // text leads to the discard prompt.
                if(companies_edit_info_name!!.text.toString().trim().isEmpty() && companies_edit_info_phone!!.text.toString().trim().isEmpty() && companies_edit_info_website!!.text.toString().trim().isEmpty() &&
                    companies_edit_info_fax!!.text.toString().trim().isEmpty() && companies_edit_info_email!!.text.toString().trim().isEmpty() && companies_edit_info_note!!.text.toString().trim().isEmpty()){
                    requireActivity().finish()
                } else {
                    // Ok finishes the whole host activity, not just this fragment; Cancel only
                    // closes the prompt.
                    val alert = AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert)
                    alert.setTitle("Notification")
                        .setMessage("Click ok to discard all your changes.")
                    alert.setPositiveButton("Ok") { dialog, _ ->
                        dialog.dismiss()
                        requireActivity().finish()
                    }
                    alert.setNegativeButton("Cancel") { dialog, _ ->
                        dialog.dismiss()
                    }
                    alert.show()
                }
            }
            R.id.companies_edit_info_image ->{
                checkStoragePickImage()
            }
            R.id.companies_edit_info_next ->{
                // Text is copied untrimmed and before validation, so UserInfo holds the typed
                // values even when the page does not advance.
                CompaniesEditDialogFragment.UserInfo.name = companies_edit_info_name!!.text.toString()
                CompaniesEditDialogFragment.UserInfo.website = companies_edit_info_website!!.text.toString()
                CompaniesEditDialogFragment.UserInfo.phone = companies_edit_info_phone!!.text.toString()
                CompaniesEditDialogFragment.UserInfo.fax = companies_edit_info_fax!!.text.toString()
                CompaniesEditDialogFragment.UserInfo.email = companies_edit_info_email!!.text.toString()
                CompaniesEditDialogFragment.UserInfo.note = companies_edit_info_note!!.text.toString()
                // Only the name is required: a name of three spaces trims to empty and gets a
                // field error, focus and a toast.
                if(CompaniesEditDialogFragment.UserInfo.name.trim().isEmpty()){
                    companies_edit_info_name!!.error = "Name Cannot Be Empty"
                    companies_edit_info_name!!.requestFocus()
                    Toast.makeText(requireContext(), "Something Goes Wrong", Toast.LENGTH_SHORT).show()
                } else {
                    // The switch to the address page goes through a freshly built
                    // CompaniesEditDialogFragment; the target fragment comes from its static
                    // member.
                    val dialog_fragment = CompaniesEditDialogFragment()
                    dialog_fragment.ChangeFragment(CompaniesEditDialogFragment.companies_edit_address_fragment, "2")
                }
            }
        }

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the picker's request code with RESULT_OK is handled; a cancelled pick leaves the
        // logo and img_path unchanged.
        if (requestCode == PublicFun.COMPANY_EDIT_IMAGE_RESULT && resultCode == Activity.RESULT_OK){
            // The !! calls throw when the result has no data or extras; a missing extra becomes
            // the text "null" through toString.
            img_path = data!!.extras!!.getString("getCategory_Pic").toString()
            // The path is kept in the companion's img_path, so it outlives this instance, and is
            // shown by loading it as a file URI.
            Picasso.get().load("file:///$img_path").into(companies_edit_info_image)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Matches the code that checkStoragePickImage passes to requestPermissions; results for
        // other codes are ignored.
        if (requestCode == PublicFun.COMPANY_ADD_STORAGE_PERMISSION){
            if (grantResults.isNotEmpty()) {
                // Both entries are read because two permissions were requested. If either is
                // denied nothing happens, and the next logo tap goes back through
                // checkStoragePickImage.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                    startActivityForResult(Intent(context, BrowsePicForOne::class.java), PublicFun.COMPANY_EDIT_IMAGE_RESULT)
            }
        }
    }

    fun checkStoragePickImage(){
        // checkSelfPermission returns 0 for granted and -1 for denied, so the sum is 0 only when
        // both are granted. One denial gives -1 and two give -2.
        if (ContextCompat.checkSelfPermission(requireContext(), PublicFun.permission[0]) + ContextCompat.checkSelfPermission(requireContext(), PublicFun.permission[1]) != PackageManager.PERMISSION_GRANTED ) {
            // Permissions are requested on the first tap, and again while the system still shows a
            // rationale for at least one of them. After a lasting denial this opens the app's
            // details screen in Settings, and the user must come back and tap the image again.
            if (!permission_requested || ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), PublicFun.permission[0]) || ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), PublicFun.permission[1])) {
                permission_requested = true
                // Calling the fragment's requestPermissions sends the answer to this fragment's
                // onRequestPermissionsResult.
                requestPermissions(arrayOf(PublicFun.permission[0], PublicFun.permission[1]), PublicFun.COMPANY_ADD_STORAGE_PERMISSION)
            } else {
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                val uri = Uri.fromParts("package", requireContext().packageName, null)
                intent.data = uri
                requireContext().startActivity(intent)
                Toast.makeText(requireContext(), "Need storage permission to continue.", Toast.LENGTH_SHORT).show()
            }
        } else {
            // Both permissions are held, so the picker starts straight away with the code that
            // onActivityResult checks.
            startActivityForResult(Intent(context, BrowsePicForOne::class.java), PublicFun.COMPANY_EDIT_IMAGE_RESULT)
        }
    }



    /**
     * Companion members are shared by all instances and outlive the view; the EditText references
     * keep pointing at the last inflated view until the next onCreateView.
     */
    companion object{
        var companies_edit_info_name: EditText? = null
        var companies_edit_info_website: EditText? = null
        var companies_edit_info_phone: EditText? = null
        var companies_edit_info_fax: EditText? = null
        var companies_edit_info_email: EditText? = null
        var companies_edit_info_note: EditText? = null
        var img_path:String = ""
    }
}
