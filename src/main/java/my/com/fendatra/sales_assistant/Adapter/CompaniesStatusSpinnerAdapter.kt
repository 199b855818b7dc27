/*
 * Supplies spinner rows from a list of maps, each expected to hold a "name" key for the displayed
 * text and an "id" key with a numeric string. getView inflates a fresh spinner_list_view row on
 * every call and ignores convertView.
 */
package my.com.fendatra.sales_assistant.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import my.com.fendatra.sales_assistant.R

class CompaniesStatusSpinnerAdapter(var context: Context, var status_arraylist: ArrayList<HashMap<String, String>>) : BaseAdapter() {
    var inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = inflater.inflate(R.layout.spinner_list_view,parent, false)
        var hashMap : HashMap<String,String> = status_arraylist.get(position)  //get hashMap of each index
        view.findViewById<TextView>(R.id.spinner_status).text = hashMap.get("name")
        return view
    }

    override fun getItem(position: Int): Any {
        return status_arraylist.get(position)
    }

    override fun getItemId(position: Int): Long {
        // The map's "id" string is parsed to a Long; a missing id fails the !! check, and a
        // non-numeric one throws NumberFormatException.
        return status_arraylist.get(position).get("id")!!.toLong()
    }

    override fun getCount(): Int {
        return status_arraylist.size
    }
}
