/*
 * Shows the website, phone, fax, email and note of the company held in the static
 * CompaniesViewActivity.obj. onCreateView inflates the layout, looks up the five TextViews and
 * fills each one from that shared object.
 */
package my.com.fendatra.sales_assistant.Companies.CompanyView

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import my.com.fendatra.sales_assistant.R

class CompaniesViewInfoFragment : Fragment() {
    var view_info_website: TextView? = null
    var view_info_phone: TextView? = null
    var view_info_fax: TextView? = null
    var view_info_email: TextView? = null
    var view_info_note: TextView? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        var view = inflater.inflate(
            R.layout.companies_view_info_fragment, container, false
        )

        view_info_website = view.findViewById(R.id.view_info_website)
        view_info_phone = view.findViewById(R.id.view_info_phone)
        view_info_fax = view.findViewById(R.id.view_info_fax)
        view_info_email = view.findViewById(R.id.view_info_email)
        view_info_note = view.findViewById(R.id.view_info_note)

        // The values are copied only when the view is created. Later changes to obj show up only
        // once the view is created again.
        view_info_website!!.setText(CompaniesViewActivity.obj.website)
        view_info_phone!!.setText(CompaniesViewActivity.obj.phone)
        view_info_fax!!.setText(CompaniesViewActivity.obj.fax)
        view_info_email!!.setText(CompaniesViewActivity.obj.email)
        view_info_note!!.setText(CompaniesViewActivity.obj.note)

        return view
    }
}
