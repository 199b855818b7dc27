/*
 * Binds a list of CustomerObject items into a RecyclerView and picks, from each item's type,
 * either a customer row or an empty-result row. getItemViewType turns the item's type into an Int.
 * onCreateViewHolder inflates the empty layout for 0 and the customer row for anything else, and
 * onBindViewHolder fills whichever holder it receives. Taps on the two tappable row views go to
 * the adapter's own onClick and then on to a CustomerItemEvent listener, which must be registered
 * with onSetCustomerItemAction first.
 */
package my.com.fendatra.sales_assistant.Customer.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList
import java.util.HashMap

import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.Object.CustomerObject
import my.com.fendatra.sales_assistant.R

class CustomerAdapter(
    var context: Context,
    var customer_arraylist: ArrayList<CustomerObject>,
    var activity: FragmentActivity?,
    var appointment_types_arraylist: ArrayList<HashMap<String, String>>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    /**
     * Stays null until onSetCustomerItemAction is called, and until then onClick drops every click
     * silently.
     */
    var ciEvent: CustomerItemEvent? = null
    /**
     * Holds only the most recently inflated row view, because each onCreateViewHolder call
     * overwrites it.
     */
    var view: View? = null

    fun onSetCustomerItemAction(ciEvent: CustomerItemEvent) {
        this.ciEvent = ciEvent
    }

    /**
     * Implemented by the host, which receives the tapped view; that view's tag holds the adapter
     * position set in onBindViewHolder.
     */
    interface CustomerItemEvent {
        fun onCustomerItemClick(mView: View?, customer_arraylist: ArrayList<CustomerObject>)
        fun addAppointmentPrompt(mView: View?)
    }

    class GetLayout(mView: View) : RecyclerView.ViewHolder(mView) {
        var customer_rv_row_make_appointment: LinearLayout = mView.findViewById(R.id.customer_rv_row_make_appointment)
        var customer_rv_row_image: CircleImageView = mView.findViewById(R.id.customer_rv_row_image)
        var customer_rv_row_customer_name: TextView = mView.findViewById(R.id.customer_rv_row_customer_name)
        var customer_rv_row_add_appointment: TextView = mView.findViewById(R.id.customer_rv_row_add_appointment)
        var customer_rv_row_last_appointment: TextView = mView.findViewById(R.id.customer_rv_row_last_appointment)
        var customer_rv_row_status: TextView = mView.findViewById(R.id.customer_rv_row_status)
    }

    /*------- No Result Set Up List Items --------*/
    class GetLayout2(mView: View) : RecyclerView.ViewHolder(mView) {
        var no_result_button: Button = mView.findViewById(R.id.no_result_button)
    }

    /**
     * Any viewType other than 0 gets the customer row, so types 1 and 2 both inflate
     * activity_customer_rv_row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var viewHolder: RecyclerView.ViewHolder? = null
        // View type "0" marks the empty-result row
        if (viewType.toString() == "0") {
            view =
                LayoutInflater.from(context).inflate(R.layout.result_empty, parent, false)
            viewHolder =
                GetLayout2(view!!)
        } else {
            view =
                LayoutInflater.from(context).inflate(R.layout.activity_customer_rv_row, parent, false)
            viewHolder =
                GetLayout(view!!)
        }
        return viewHolder!!
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is GetLayout) {
            val co = customer_arraylist[position]
            Picasso.get().load(co.profile).into(holder.customer_rv_row_image)
            holder.customer_rv_row_customer_name.text = co.customer_name
            holder.customer_rv_row_last_appointment.text = co.last_appointment_date
            holder.customer_rv_row_add_appointment.typeface = PublicFun.tfr
            holder.customer_rv_row_status.text = co.status_name
            // The listener is shared by all rows, so the tag is the only per-row information that
            // reaches onClick.
            holder.customer_rv_row_make_appointment.tag = position
            holder.customer_rv_row_add_appointment.tag = position
            // The adapter itself is the listener, so one instance serves every row.
            holder.customer_rv_row_make_appointment.setOnClickListener(this)
            holder.customer_rv_row_add_appointment.setOnClickListener(this)
        } else if (holder is GetLayout2) { // Hide the no-result button
            holder.no_result_button.visibility = View.GONE
        }
    }

    /**
     * Dispatches on the clicked view's id: make-appointment passes the view and the whole list,
     * while add-appointment passes only the view.
     */
    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.customer_rv_row_make_appointment -> {
                if (ciEvent != null) {
                    ciEvent!!.onCustomerItemClick(view, customer_arraylist)
                }
            }
            R.id.customer_rv_row_add_appointment -> if (ciEvent != null) {
                ciEvent!!.addAppointmentPrompt(view)
            }
        }
    }

    override fun getItemCount(): Int {
        // Empty-result entries are counted too, because they live in the same list as customers.
        return customer_arraylist.size
    }

    override fun getItemViewType(position: Int): Int {
        // The type string is parsed with toInt, so a non-numeric type throws
        // NumberFormatException, and "0" selects the empty-result layout.
        return customer_arraylist[position].type.toInt()
    }
}
