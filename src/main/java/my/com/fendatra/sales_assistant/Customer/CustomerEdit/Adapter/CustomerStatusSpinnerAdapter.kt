/*
 * Feeds a spinner from a list of string maps, one entry per status. Each row shows the entry's
 * "name" value, and the entry's "id" value, parsed as a number, serves as the item id.
 */
package my.com.fendatra.sales_assistant.Customer.CustomerEdit.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import my.com.fendatra.sales_assistant.R

class CustomerStatusSpinnerAdapter internal constructor(var context: Context, var customer_status_arraylist: ArrayList<HashMap<String, String>>) : BaseAdapter() {
    var inflater: LayoutInflater

    /**
     * Inflates a new row on every call and ignores convertView. An entry without a "name" key
     * leaves the text empty.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View = inflater.inflate(R.layout.spinner_list_view, parent, false)
        val status = view.findViewById<TextView>(R.id.spinner_status)
        status.text = customer_status_arraylist[position]["name"]
        return view
    }

    override fun getCount(): Int {
        return customer_status_arraylist.size
    }

    override fun getItem(position: Int): Any {
        return customer_status_arraylist[position]
    }

    override fun getItemId(position: Int): Long {
        // Parses the "id" string, so "12" gives 12. A missing key throws a NullPointerException,
        // and a non-numeric value throws a NumberFormatException.
        return customer_status_arraylist[position]["id"]!!.toLong()
    }

    init {
        inflater = LayoutInflater.from(context)
    }
}
