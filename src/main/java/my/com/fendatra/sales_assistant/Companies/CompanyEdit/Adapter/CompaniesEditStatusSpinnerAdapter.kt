/*
 * Adapts a list of status maps to a spinner: every row comes from spinner_list_view, with the
 * map's "name" shown and its "id", parsed to a Long, used as the item id. The list passed to the
 * constructor is kept as given and read on every call.
 */
package my.com.fendatra.sales_assistant.Companies.CompanyEdit.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import my.com.fendatra.sales_assistant.R

class CompaniesEditStatusSpinnerAdapter(var context: Context,
                                        var status_arraylist: ArrayList<HashMap<String, String>>) : BaseAdapter() {

    var inflater : LayoutInflater = LayoutInflater.from(context)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view : View = inflater.inflate(R.layout.spinner_list_view, parent, false)

        val obj = status_arraylist.get(position)
        val spinner_status : TextView = view.findViewById(R.id.spinner_status)
        spinner_status.setText(obj.get("name"))

        return view
    }

    override fun getItem(position: Int): Any {

        return status_arraylist.get(position)

    }

    override fun getItemId(position: Int): Long {

        // A missing "id" key fails on the !!, and a non-numeric value fails in toLong.
        return status_arraylist.get(position).get("id")!!.toLong()

    }

    override fun getCount(): Int {

        return status_arraylist.size

    }
}
