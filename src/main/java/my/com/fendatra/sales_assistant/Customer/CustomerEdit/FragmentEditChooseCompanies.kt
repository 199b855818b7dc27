/*
 * Shows the company picker as a three-column grid whose adapter gets the host's
 * companies_arraylist and the edited customer's merchant_company_id. The title reads "Edit
 * Customer" under CustomerEdit and "New Customer" otherwise. The adapter line casts the host to
 * CustomerEdit, though, and needs its obj to be set. The close button finishes the whole host
 * activity.
 */
package my.com.fendatra.sales_assistant.Customer.CustomerEdit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import my.com.fendatra.sales_assistant.Customer.CustomerEdit.Adapter.FragmentEditChooseCompaniesAdapter
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.R

class FragmentEditChooseCompanies : Fragment(), View.OnClickListener {

    var fragment_choose_customers_title: TextView? = null
    var fragment_choose_customers_rv: RecyclerView? = null
    var fragment_choose_customers_close_drawable: TextView? = null
    var title: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_choose_companies, container, false)
        // The title is chosen by the host activity's type, checked each time the view is created.
        title = if (activity is CustomerEdit) {
            "Edit Customer"
        } else "New Customer"
        fragment_choose_customers_title = v.findViewById(R.id.fragment_choose_customers_title)
        fragment_choose_customers_title!!.text = title
        fragment_choose_customers_rv = v.findViewById(R.id.fragment_choose_customers_rv)

        fragment_choose_customers_close_drawable = v.findViewById(R.id.fragment_choose_customers_close_drawable)
        fragment_choose_customers_close_drawable!!.typeface = PublicFun.tf
        fragment_choose_customers_close_drawable!!.setOnClickListener(this)

        fragment_choose_customers_rv = v.findViewById(R.id.fragment_choose_customers_rv)

        fragment_choose_customers_rv!!.setHasFixedSize(true)
        fragment_choose_customers_rv!!.layoutManager = GridLayoutManager(requireContext(), 3)
        // Passes the list object itself, so GetCompanies' later refill plus notifyDataSetChanged
        // updates this grid.
        val adapter = requireContext().let { FragmentEditChooseCompaniesAdapter(it, (activity as CustomerEdit).companies_arraylist, getActivity(), (activity as CustomerEdit).obj!!.merchant_company_id) }
        fragment_choose_customers_rv!!.adapter = adapter

        return v
    }

    /**
     * Finishing the activity leaves whatever result it set: RESULT_CANCELED with action "0" unless
     * a 1003 error changed it.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.fragment_choose_customers_close_drawable) {
            requireActivity().finish()
        }
    }
}
