/*
 * Lists a company's customers in a RecyclerView, with each HashMap in customer_arraylist becoming
 * one row and its "type" value choosing between a customer row and an "empty" placeholder row.
 * Binding fills each row from the map's string keys and attaches this adapter as the click
 * listener, tagging each clickable view with the list position or, for the placeholder, the
 * company id. onClick then routes each click by view id to the matching method of the registered
 * CompaniesNCustomerViewClick. Until that listener is set, clicks have no effect.
 */
package my.com.fendatra.sales_assistant.Companies.CompanyView.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import my.com.fendatra.sales_assistant.General.FontManager
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.R

@Suppress("DEPRECATION")
class CompaniesViewCustomerAdapter(var context: Context,
                                   var customer_arraylist:ArrayList<HashMap<String, String>>,
                                   var company_id:String,
                                   var appointment_types_arraylist:ArrayList<HashMap<String, String>>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    /**
     * Clicks are only forwarded once onSetCompaniesNCustomerClickEvent has been called. A null
     * value is checked on every click.
     */
    var ccClick:CompaniesNCustomerViewClick? = null

    fun onSetCompaniesNCustomerClickEvent(ccView: CompaniesNCustomerViewClick) {
        this.ccClick = ccView
    }
    interface CompaniesNCustomerViewClick {
        fun onCustomersView(customerNewView:View, customer_arraylist:ArrayList<HashMap<String, String>>)
        fun onEmptyCustomerView(customerNewView:View)
        fun onSetInChargePerson(customerNewView:View)
    }

    /**
     * Holds the position of the most recently bound row whose "is_person_in_charge" is not "0".
     * Binding never resets it, so it keeps its old value if no such row is bound.
     */
    var selected_pic = 0

    var view:View? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var holder: RecyclerView.ViewHolder? = null
        // View type 0 gives the placeholder layout, and any other value gives the customer row
        // layout. The type comes from getItemViewType.
        if (viewType == 0){
            view = LayoutInflater.from(context).inflate(R.layout.companies_view_customers_empty,parent,false)
            holder = GetLayout2(view!!)
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.companies_view_customers_row,parent,false)
            holder = GetLayout(view!!)
        }
        return holder
    }

    class GetLayout2(view:View):RecyclerView.ViewHolder(view){
        var companies_view_customers_empty_ll : LinearLayout = view.findViewById(R.id.companies_view_customers_empty_ll)
        var companies_view_customers_empty_drawable : TextView = view.findViewById(R.id.companies_view_customers_empty_drawable)
    }
    class GetLayout(view: View):RecyclerView.ViewHolder(view){
        var view_customers_row_ll : LinearLayout = view.findViewById(R.id.view_customers_row_ll)
        var view_customers_row_profile : CircleImageView = view.findViewById(R.id.view_customers_row_profile)
        var view_customers_row_name : TextView = view.findViewById(R.id.view_customers_row_name)
        var view_customers_row_position : TextView = view.findViewById(R.id.view_customers_row_position)
        var view_customers_row_status : TextView = view.findViewById(R.id.view_customers_row_status)
        var view_customers_row_date : TextView = view.findViewById(R.id.view_customers_row_date)
        var view_customers_row_drawable : TextView = view.findViewById(R.id.view_customers_row_drawable)
        var view_customers_row_pic : LinearLayout = view.findViewById(R.id.view_customers_row_pic)
    }
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val awesome = FontManager.getTypeface(context, FontManager.FONTAWESOME)
        if (holder is GetLayout2){
            val thisList = holder

            thisList.companies_view_customers_empty_drawable.typeface = awesome
            // The company id is stored as the tag so the click listener can read it back from the
            // clicked view.
            thisList.companies_view_customers_empty_ll.tag = company_id
            thisList.companies_view_customers_empty_ll.setOnClickListener(this)
        } else if (holder is GetLayout){
            val thisList = holder

            // The holder type follows the map's "type", so a map with a non-zero type must also
            // hold the row keys. Missing keys show as empty text.
            val customerHash = customer_arraylist[position]

            thisList.view_customers_row_name.text = customerHash["name"]
            thisList.view_customers_row_position.text = customerHash["position"]
            thisList.view_customers_row_status.text = customerHash["status"]

            thisList.view_customers_row_date.text = customerHash["last_appointment_date"]

            thisList.view_customers_row_drawable.typeface = PublicFun.tf
            // Only the exact string "0" gives grey. Any other value, including a missing key,
            // marks the row as in charge in yellow. For example, "1" turns it yellow and sets
            // selected_pic to this position.
            if (customerHash["is_person_in_charge"] == "0"){
                thisList.view_customers_row_drawable.setTextColor(ContextCompat.getColor(context, R.color.colorDarkGrey))
            } else {
                selected_pic = position
                thisList.view_customers_row_drawable.setTextColor(ContextCompat.getColor(context, R.color.colorYellow))
            }
            // The Int position is stored as the tag so that onSetInChargePerson can tell which
            // customer's picture was tapped.
            thisList.view_customers_row_pic.tag = position
            thisList.view_customers_row_pic.setOnClickListener(this)


            Picasso.get().load(customerHash["profile"]).into(thisList.view_customers_row_profile)

            // The tag is the position in customer_arraylist, which onCustomersView receives in
            // full so it can look up that customer.
            thisList.view_customers_row_ll.tag = position


            thisList.view_customers_row_ll.setOnClickListener(this)



        }
    }

    override fun getItemCount(): Int {
        return customer_arraylist.size
    }

    /**
     * Every map must hold a "type" that parses as an Int. A missing key fails on the non-null
     * assertion, and a non-numeric value fails in toInt().
     */
    override fun getItemViewType(position:Int): Int {
        return customer_arraylist[position]["type"]!!.toInt()
    }

    /**
     * A single listener serves all three clickable views and dispatches by their layout ids. A
     * click on any other id does nothing.
     */
    override fun onClick(v: View?) {
        // The clicked view is asserted non-null, which holds for clicks the framework delivers.
        when (v!!.id){
            R.id.view_customers_row_pic ->
            {
                if (ccClick != null) {
                    ccClick?.onSetInChargePerson(v)
                }
            }
            R.id.view_customers_row_ll ->
            {
                if (ccClick != null) {
                    ccClick?.onCustomersView(v, customer_arraylist)
                }
            }
            R.id.companies_view_customers_empty_ll ->
            {
                if (ccClick != null) {
                    ccClick?.onEmptyCustomerView(v)
                }
            }
        }
    }
}
