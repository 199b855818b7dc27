/*
 * Adapts a list of id/name maps for a gender spinner. Each call to getView inflates a new
 * spinner_list_view row without reusing convertView and shows that map's "name" value.
 */
package my.com.fendatra.sales_assistant.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import my.com.fendatra.sales_assistant.R

class GenderSpinnerAdapter(var context: Context, var gender_arraylist: ArrayList<HashMap<String, String>>) : BaseAdapter() {
    var inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = inflater.inflate(R.layout.spinner_list_view,parent, false)
        var hashMap : HashMap<String,String> = gender_arraylist.get(position)  //get hashMap of each index
        var gender_textView = view.findViewById<TextView>(R.id.spinner_status)
        gender_textView.text = hashMap.get("name")
        return view
    }

    override fun getCount(): Int {
        return gender_arraylist.size
    }

    override fun getItem(position: Int): Any {
        return gender_arraylist.get(position)
    }

    override fun getItemId(position: Int): Long {
        // The item id comes from parsing the map's "id" string, so a map with id "2" returns 2L; a
        // missing or non-numeric id throws.
        return gender_arraylist.get(position).get("id")!!.toLong()
    }

}
