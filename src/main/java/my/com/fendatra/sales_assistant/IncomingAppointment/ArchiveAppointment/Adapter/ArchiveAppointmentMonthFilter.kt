/*
 * Adapts a list of string maps to spinner rows, one row per map, each showing the map's "name"
 * value in spinner_list_view_archive. Row ids come from the map's "id" value, but getItem returns
 * null, so callers must read the chosen map from array by position.
 */
package my.com.fendatra.sales_assistant.IncomingAppointment.ArchiveAppointment.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import my.com.fendatra.sales_assistant.R

class ArchiveAppointmentMonthFilter(
    var context: Context,
    var array:ArrayList<HashMap<String, String>>)
    : BaseAdapter() {

    var inflater:LayoutInflater = LayoutInflater.from(this.context)

    override fun getItem(position: Int): Any?
    { return null }
    /**
     * Throws if the map has no "id" key or its value is not a whole number; "7" gives 7L.
     */
    override fun getItemId(position: Int): Long {return this.array[position]["id"]!!.toLong()}
    override fun getCount(): Int {return this.array.size}

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View
    {
        val itemObject       = this.array[position]
        // A fresh row is inflated on every call and convertView is ignored, so rows are never
        // reused.
        val myView           = this.inflater.inflate(R.layout.spinner_list_view_archive,parent,false)
        val spinnerStatus    = myView.findViewById(R.id.spinner_status) as TextView
        spinnerStatus.text     = itemObject["name"]
        return myView
    }
}
