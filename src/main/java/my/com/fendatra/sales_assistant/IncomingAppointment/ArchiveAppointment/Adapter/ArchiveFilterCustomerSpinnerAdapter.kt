/*
 * Binds a list of CustomerObject entries to spinner rows, inflating spinner_list_view for each
 * position and showing the customer's name. getItem returns the CustomerObject itself and
 * getItemId turns its id into a Long, so a selection listener can take the chosen customer
 * straight from the adapter.
 */
package my.com.fendatra.sales_assistant.IncomingAppointment.ArchiveAppointment.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import my.com.fendatra.sales_assistant.Object.CustomerObject
import my.com.fendatra.sales_assistant.R

class ArchiveFilterCustomerSpinnerAdapter(
    var context: Context,
    var array:ArrayList<CustomerObject>)
    : BaseAdapter() {

    var inflater:LayoutInflater = LayoutInflater.from(this.context)

    override fun getItem(position: Int): Any? {return this.array[position]}
    override fun getItemId(position: Int): Long { return this.array[position].id.toLong()}
    override fun getCount(): Int {return this.array.size}

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View
    {
        // Inflates a new row on each call without reusing convertView.
        val myView           = this.inflater.inflate(R.layout.spinner_list_view,parent,false)
        val spinnerStatus    = myView.findViewById(R.id.spinner_status) as TextView
        spinnerStatus.text     = this.array[position].name
        return   myView
    }
}
