/*
 * Lists companies in a RecyclerView and turns a tap on a row into a company choice for the
 * customer-add flow. On bind, each row shows the company name and an image, and stores its list
 * index in the row layout's tag. The adapter itself is the click listener for every row. On click
 * it reads that index back, copies the company's id and name into CustomerAdd.CustomerAddObj, then
 * tells the host activity to proceed.
 */
package my.com.fendatra.sales_assistant.Customer.CustomerAdd.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import my.com.fendatra.sales_assistant.Customer.CustomerAdd.CustomerAdd
import my.com.fendatra.sales_assistant.Object.CompaniesActivityObject
import my.com.fendatra.sales_assistant.R

class FragmentAddChooseCompaniesAdapter(var context: Context,
                                        var companies_arraylist: ArrayList<CompaniesActivityObject>,
                                        var activity: FragmentActivity?): RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {
    /**
     * Holds only the most recently inflated row view, because each onCreateViewHolder call
     * overwrites it.
     */
    var view: View? = null
    /**
     * The last clicked row index, kept as text and parsed back to an Int to look up the company.
     */
    var position: String = ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        view = LayoutInflater.from(context).inflate(R.layout.fragment_choose_companies_row, parent, false)
        // Every view type gets the same row layout, because viewType is not read here.
        return GetLayout(view!!)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, index: Int) {
        when(holder){
            is GetLayout -> {
                val companies = companies_arraylist[index]

                // Index 0 always gets the bundled default image, so that company's logo is never
                // loaded.
                if(index == 0){
                    val drawable = context.resources.getDrawable(R.drawable.default_company)
                    holder.fragment_choose_customers_row_image.setImageDrawable(drawable)
                }else
                    Picasso.get().load(companies.logo).into(holder.fragment_choose_customers_row_image)

                holder.fragment_choose_customers_row_name.text = companies.name
                // Holders are recycled, so the tag must be reset on every bind, or onClick would
                // pick the wrong company.
                holder.fragment_choose_customers_row_ll.tag = index
                holder.fragment_choose_customers_row_ll.setOnClickListener(this)
            }
        }

    }

    override fun getItemCount(): Int {
        return companies_arraylist.size
    }

    override fun getItemViewType(position: Int): Int {
        // Each company's type string must parse as an Int, or this throws NumberFormatException.
        return companies_arraylist[position].type.toInt()
    }

    override fun onClick(v: View?) {
        when(v!!.id){
            R.id.fragment_choose_customers_row_ll -> {
                // the row's tag holds its index in the list
                position = v.findViewById<LinearLayout>(R.id.fragment_choose_customers_row_ll).tag.toString()
                val companies = companies_arraylist[position.toInt()]
                // Id and name go into the shared CustomerAddObj before ProceedFragment2 is called.
                // The host activity must be a CustomerAdd, or the cast throws.
                CustomerAdd.CustomerAddObj.company_id = companies.id
                CustomerAdd.CustomerAddObj.company_name = companies.name

                (activity as CustomerAdd).ProceedFragment2()
            }
        }
    }

    class GetLayout(view: View): RecyclerView.ViewHolder(view){
        var fragment_choose_customers_row_ll: LinearLayout = view.findViewById(R.id.fragment_choose_customers_row_ll)
        var fragment_choose_customers_row_image: CircleImageView = view.findViewById(R.id.fragment_choose_customers_row_image)
        var fragment_choose_customers_row_name: TextView = view.findViewById(R.id.fragment_choose_customers_row_name)
    }
}
