/*
 * Builds spinner rows from id/name maps and also stores each row's "id" string as the TextView's
 * tag, so code holding the row view can read the id back. A new row is inflated on every getView
 * call.
 */
package my.com.fendatra.sales_assistant.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import my.com.fendatra.sales_assistant.R

class SpinnerAdapter(var context: Context, var array: ArrayList<HashMap<String, String>>) : BaseAdapter() {
    var inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = inflater.inflate(R.layout.spinner_list_view,parent, false)
        var spinner_textView = view.findViewById<TextView>(R.id.spinner_status)
        var hashMap : HashMap<String,String> = array.get(position)  //get hashMap of each index
        spinner_textView.tag = hashMap.get("id")
        spinner_textView.text = hashMap.get("name")
        return view
    }

    override fun getItem(position: Int): Any {
        return array.get(position)
    }

    override fun getItemId(position: Int): Long {
        // Unlike the tag, which keeps the raw string, this converts "id" to a Long and throws if
        // it is absent or not numeric.
        return array.get(position).get("id")!!.toLong()
    }

    override fun getCount(): Int {
        return array.size
    }
}
