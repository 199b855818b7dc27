/*
 * Feeds a spinner from a list of year strings. Each string is both the label shown and, once
 * parsed, the item id. Rows are inflated fresh on each call.
 */
package my.com.fendatra.sales_assistant.Kpi.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import java.util.ArrayList

import my.com.fendatra.sales_assistant.R

class KpiRecordFilterYearAdapter(var context: Context, var year: ArrayList<String>) : BaseAdapter() {

    var inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val view = inflater.inflate(R.layout.spinner_list_view, parent, false)

        (view.findViewById<View>(R.id.spinner_status) as TextView).text = year[position]

        return view
    }

    override fun getItem(position: Int): Any? {
        // Returns null for every position, so a caller gets the selection through getItemId or the
        // year list.
        return null
    }

    override fun getItemId(position: Int): Long {
        // The label text itself becomes the id, so the string must hold only digits or toLong
        // throws.
        return year[position].toLong()
    }

    override fun getCount(): Int {
        return year.size
    }
}
