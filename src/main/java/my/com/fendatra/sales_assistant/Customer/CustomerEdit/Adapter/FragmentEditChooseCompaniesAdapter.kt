/*
 * Lists companies in a RecyclerView so the user can pick one while editing a customer. Each bound
 * row stores its adapter position in the row layout's tag and routes clicks to this adapter.
 * onClick reads the tag back, finds the company, writes its id and name into the shared
 * CustomerEdit.CustomerEditObj and the host activity's obj, and then asks the host to go on with
 * ProceedFragment2. The host activity must be a CustomerEdit, and the row whose id equals
 * merchant_company_id is drawn with a grey background.
 */
package my.com.fendatra.sales_assistant.Customer.CustomerEdit.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import my.com.fendatra.sales_assistant.Customer.CustomerEdit.CustomerEdit
import my.com.fendatra.sales_assistant.Object.CompaniesActivityObject
import my.com.fendatra.sales_assistant.R

@Suppress("FunctionName")
class FragmentEditChooseCompaniesAdapter internal constructor(var context: Context, var companies_arraylist: ArrayList<CompaniesActivityObject>, var activity: FragmentActivity?, var merchant_company_id:String): RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    View.OnClickListener {
    /**
     * Holds the most recently inflated row and is read only inside onCreateViewHolder.
     */
    var view: View? = null
    /**
     * Holds the last clicked row index as a string, set in onClick.
     */
    var position = ""


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        view = LayoutInflater.from(context).inflate(R.layout.fragment_choose_companies_row, parent, false)
        return GetLayout(view!!)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is GetLayout) {
            val company = companies_arraylist[position]
            // Position 0 always shows the bundled default drawable, whatever company.logo holds
            // there.
            if (position == 0) {
                val drawable = ContextCompat.getDrawable(context, R.drawable.default_company)
                holder.fragment_choose_customers_row_image.setImageDrawable(drawable)
            } else {
                Picasso.get().load(company.logo).into(holder.fragment_choose_customers_row_image)
            }

            // Rows are recycled, so the background is reset on every other company.
            if(company.id == merchant_company_id){
                holder.fragment_choose_customers_row_ll.background = ContextCompat.getDrawable(context, R.drawable.background_mid_grey)
            } else {
                holder.fragment_choose_customers_row_ll.background = null
            }
            holder.fragment_choose_customers_row_name.text = company.name
            // The tag is rewritten on every bind, so a recycled row always points at the company
            // it currently shows.
            holder.fragment_choose_customers_row_ll.tag = position
            holder.fragment_choose_customers_row_ll.setOnClickListener(this)
        }
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.fragment_choose_customers_row_ll -> {
                // The clicked view is the row layout itself, and findViewById returns the view
                // itself when its id matches. A tag of 3 therefore reads as "3" and selects
                // companies_arraylist[3].
                position = view.findViewById<LinearLayout>(R.id.fragment_choose_customers_row_ll).tag.toString()
                val company = companies_arraylist[position.toInt()]
                // The company is written to the shared object before the host's obj. The cast
                // throws a ClassCastException if the host is not a CustomerEdit, and the !! throws
                // if obj is null.
                CustomerEdit.CustomerEditObj.company_id = company.id
                CustomerEdit.CustomerEditObj.company_name = company.name
                (activity as CustomerEdit).obj!!.merchant_company_id = company.id
                (activity as CustomerEdit).ProceedFragment2()
            }
        }
    }

    override fun getItemCount(): Int {
        return companies_arraylist.size
    }

    /**
     * The view type is company.type parsed as an Int, and non-numeric text throws.
     * onCreateViewHolder inflates the same layout for every type.
     */
    override fun getItemViewType(position: Int): Int {
        val companies = companies_arraylist[position]
        return companies.type.toInt()
    }

    /**
     * Caches the row's layout, image and name views so each bind skips the lookups.
     */
    class GetLayout(view: View) : RecyclerView.ViewHolder(view) {
        var fragment_choose_customers_row_ll: LinearLayout = view.findViewById(R.id.fragment_choose_customers_row_ll)
        var fragment_choose_customers_row_image: CircleImageView = view.findViewById(R.id.fragment_choose_customers_row_image)
        var fragment_choose_customers_row_name: TextView = view.findViewById(R.id.fragment_choose_customers_row_name)
    }
}
