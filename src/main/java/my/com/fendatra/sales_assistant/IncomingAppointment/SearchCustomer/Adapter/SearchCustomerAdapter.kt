/*
 * Feeds a RecyclerView with customer search results, one layout per customer showing photo, name
 * and last appointment. In each item, the appointment button and the row container are tagged with
 * their position and routed to this adapter's onClick. onClick tells them apart by view id and
 * forwards to the SearchedCustomerClick listener set through onSetItemClickEvent. The button asks
 * for an add-appointment dialog, while the row reports a customer selection along with the whole
 * list.
 */
package my.com.fendatra.sales_assistant.IncomingAppointment.SearchCustomer.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList
import java.util.HashMap

import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.IncomingAppointment.SearchCustomer.SearchCustomer
import my.com.fendatra.sales_assistant.Object.CustomerObject
import my.com.fendatra.sales_assistant.R

class SearchCustomerAdapter(
    var context: Context,
    var customers_arraylist: ArrayList<CustomerObject>,
    var appointment_types_arraylist:ArrayList<HashMap<String,String>>,
    var activity: SearchCustomer
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {
    /**
     * Listener for the two tap targets in a row; both views passed in carry the row position as
     * their tag.
     */
    interface SearchedCustomerClick{
        fun onGenerateAddAppointmentDialog(app_view: View)
        fun onSearchCustomerItemClick(
            itemView: View,
            customers_arraylist: ArrayList<CustomerObject>
        )
    }

    var scClick: SearchedCustomerClick? = null
    fun onSetItemClickEvent(scClick: SearchedCustomerClick) {
        this.scClick = scClick
    }

    /**
     * Only one layout exists here, so viewType is ignored and every holder is a GetLayout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var holder: RecyclerView.ViewHolder?
        holder = LayoutInflater.from(context).inflate(R.layout.search_customer_row, parent, false)
            .run {
                GetLayout(this)
            }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        var obj:CustomerObject

        // Smart-casts holder for the lines below; the cast holds because onCreateViewHolder only
        // creates GetLayout.
        holder as GetLayout
        obj =  customers_arraylist[position]
        Picasso.get()
            .load(obj.profile)
            .into(holder.search_customer_row_image)
        holder.search_customer_name.text = obj.customer_name
        holder.search_customer_row_last_appointment.text = obj.last_appointment
        holder.search_customer_appointment.typeface = PublicFun.tf
        holder.search_customer_appointment.tag = position
        holder.search_customer_row_ll.tag = position
        holder.search_customer_appointment.setOnClickListener(this)
        holder.search_customer_row_ll.setOnClickListener(this)
    }

    /**
     * With no listener set, taps on either view are ignored, and views with any other id fall
     * through the when untouched.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.search_customer_row_appointment -> {
                if(scClick != null){
                    scClick!!.onGenerateAddAppointmentDialog(v)
                }
            }
            R.id.search_customer_row_ll -> {
                if(scClick != null){
                    scClick!!.onSearchCustomerItemClick(v,customers_arraylist)
                }
            }

        }
    }

    override fun getItemCount(): Int {
        return customers_arraylist.size
    }







    class GetLayout(view: View) : RecyclerView.ViewHolder(view){
        var search_customer_row_image =  view.findViewById<CircleImageView>(R.id.search_customer_row_image)
        var search_customer_name = view.findViewById<TextView>(R.id.search_customer_name)
        var search_customer_row_last_appointment =  view.findViewById<TextView>(R.id.search_customer_row_last_appointment)
        /**
         * Looked up by search_customer_row_appointment, the same id onClick matches to open the
         * add-appointment dialog.
         */
        var search_customer_appointment =  view.findViewById<TextView>(R.id.search_customer_row_appointment)
        var search_customer_row_ll =  view.findViewById<LinearLayout>(R.id.search_customer_row_ll)

    }
}
