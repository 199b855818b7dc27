/*
 * Feeds a spinner from a list of maps, showing each map's "name" value and using its "id" value as
 * the item id. getView inflates a new row on each call and does not reuse convertView.
 */
package my.com.fendatra.sales_assistant.Kpi.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import java.util.ArrayList
import java.util.HashMap

import my.com.fendatra.sales_assistant.R

class KpiRecordFilterMonthAdapter(var context: Context, var array: ArrayList<HashMap<String, String>>) : BaseAdapter() {

    var inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val hashmap = array[position]
        val view = inflater.inflate(R.layout.spinner_list_view, parent, false)

        (view.findViewById<View>(R.id.spinner_status) as TextView).text = hashmap["name"]

        return view
    }

    override fun getItem(position: Int): Any? {
        // Returns the whole map, so a caller can read both "name" and "id" for the selection.
        return array[position]
    }

    override fun getItemId(position: Int): Long {
        // A map of id "3" gives item id 3. The !! throws if a map has no "id" key, and toLong
        // throws if the value is not numeric.
        return array[position]["id"]!!.toLong()
    }

    override fun getCount(): Int {
        return array.size
    }
}
