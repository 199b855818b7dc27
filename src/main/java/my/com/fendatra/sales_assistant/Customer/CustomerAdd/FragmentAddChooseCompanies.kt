/*
 * Shows the first add step as a three-column grid of the companies in CustomerAdd.CustomerAddObj,
 * with a title and a close control. The adapter is built over that shared list, so CustomerAdd's
 * replies can refill it and refresh the grid through fragment_choose_customers_rv, which is set in
 * onCreateView. Closing finishes the host with RESULT_CANCELED and action "0".
 */
package my.com.fendatra.sales_assistant.Customer.CustomerAdd

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import my.com.fendatra.sales_assistant.Customer.CustomerAdd.Adapter.FragmentAddChooseCompaniesAdapter
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.R

class FragmentAddChooseCompanies : Fragment(), View.OnClickListener {

    var fragment_choose_customers_rv   : RecyclerView? = null
    var fragment_choose_customers_close_drawable  : TextView? = null
    var title : String = ""
    var fragment_choose_customers_title  : TextView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_choose_companies, container, false)

        // The title depends on the host: "New Customer" under CustomerAdd and "Edit Customer"
        // under any other activity.
        title = if (activity is CustomerAdd) "New Customer" else "Edit Customer"

        fragment_choose_customers_title = v.findViewById(R.id.fragment_choose_customers_title)
        fragment_choose_customers_title!!.text = title

        fragment_choose_customers_close_drawable = v.findViewById(R.id.fragment_choose_customers_close_drawable)
        fragment_choose_customers_close_drawable!!.typeface = PublicFun.tf
        fragment_choose_customers_close_drawable!!.setOnClickListener(this)

        fragment_choose_customers_rv = v.findViewById(R.id.fragment_choose_customers_rv)
        fragment_choose_customers_rv!!.setHasFixedSize(true)
        fragment_choose_customers_rv!!.layoutManager = GridLayoutManager(requireContext(),3)
        // Built over the shared companies list, so a later clear and refill by GetCompanies shows
        // up once it calls notifyDataSetChanged on this adapter.
        fragment_choose_customers_rv!!.adapter = FragmentAddChooseCompaniesAdapter(requireContext(), CustomerAdd.CustomerAddObj.companies_arraylist, activity)


        return v
    }

    /**
     * Only the close control is handled. Unlike back, it finishes the host at once, with action
     * "0", whatever the back stack holds.
     */
    override fun onClick(v: View?) {
        when (v!!.id){
            R.id.fragment_choose_customers_close_drawable -> {
                var intent = Intent()
                intent.putExtra("action","0")
                requireActivity().setResult(Activity.RESULT_CANCELED,intent)
                requireActivity().finish()
            }
        }
    }
}
