/*
 * Binds a list of AppointmentTypesObject entries to spinner rows, showing each entry's name in
 * spinner_list_view. getItem hands back the whole entry and getItemId converts its id to a Long,
 * so the chosen type can be read directly from the adapter rather than from array.
 */
package my.com.fendatra.sales_assistant.IncomingAppointment.ArchiveAppointment.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import my.com.fendatra.sales_assistant.Object.AppointmentTypesObject
import my.com.fendatra.sales_assistant.R

class ArchiveFilterCustomerStatusSpinnerAdapter (
    var context: Context,
    var array:ArrayList<AppointmentTypesObject>)
    : BaseAdapter() {

    var inflater:LayoutInflater = LayoutInflater.from(this.context)

    override fun getItem(position: Int): Any? {return this.array[position]}
    override fun getItemId(position: Int): Long { return this.array[position].id.toLong()}
    override fun getCount(): Int {return this.array.size}

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View
    {
        // Every call inflates a new row; convertView is never reused, so scrolling a long list
        // creates a view per row shown.
        val myView           = this.inflater.inflate(R.layout.spinner_list_view,parent,false)
        val spinnerStatus    = myView.findViewById(R.id.spinner_status) as TextView
        spinnerStatus.text     = this.array[position].name
        return   myView
    }
}
