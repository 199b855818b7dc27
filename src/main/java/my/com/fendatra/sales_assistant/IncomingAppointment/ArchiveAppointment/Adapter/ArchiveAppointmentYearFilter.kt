/*
 * Shows a list of plain strings as spinner rows in spinner_list_view_archive, one row per string.
 * Each string serves as the row text and, parsed as a number, as the row id.
 */
package my.com.fendatra.sales_assistant.IncomingAppointment.ArchiveAppointment.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import my.com.fendatra.sales_assistant.R

class ArchiveAppointmentYearFilter(
    var context: Context,
    var array:ArrayList<String>)
    : BaseAdapter() {

    var inflater:LayoutInflater = LayoutInflater.from(this.context)

    /**
     * Returns null, so a selection must be read from array by position.
     */
    override fun getItem(position: Int): Any?
    { return null }
    /**
     * Parses the string itself, so "42" gives id 42L, and any non-numeric entry throws
     * NumberFormatException.
     */
    override fun getItemId(position: Int): Long {return this.array[position].toLong()}
    override fun getCount(): Int {return this.array.size}

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View
    {
        val itemObject       = this.array[position]
        val myView           = this.inflater.inflate(R.layout.spinner_list_view_archive,parent,false)
        val spinnerStatus    = myView.findViewById(R.id.spinner_status) as TextView
        spinnerStatus.text     = itemObject
        return myView
    }
}
