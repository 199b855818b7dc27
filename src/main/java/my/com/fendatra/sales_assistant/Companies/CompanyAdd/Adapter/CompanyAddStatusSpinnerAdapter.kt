/*
 * Backs a spinner of company statuses: each row is inflated fresh from spinner_list_view and shows
 * the "name" value of the map at that position. The spinner reads the "id" value, parsed to a
 * Long, as the item id. The adapter stores the caller's list itself, so later changes the caller
 * makes to that list are what the adapter reads.
 */
package my.com.fendatra.sales_assistant.Companies.CompanyAdd.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import my.com.fendatra.sales_assistant.R

class CompanyAddStatusSpinnerAdapter : BaseAdapter {

    var inflater : LayoutInflater
    var context : Context
    var companies_statuses_arraylist : ArrayList<HashMap<String, String>>

    constructor(context : Context, companies_statuses_arraylist : ArrayList<HashMap<String, String>>) {
        this.context = context
        this.companies_statuses_arraylist = companies_statuses_arraylist
        this.inflater = LayoutInflater.from(context)
    }


    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view : View = inflater.inflate(R.layout.spinner_list_view, parent, false)
        val spinner_status : TextView = view.findViewById(R.id.spinner_status)
        spinner_status.setText(companies_statuses_arraylist.get(position).get("name"))

        return view

    }

    override fun getItem(position: Int): Any {

        return companies_statuses_arraylist.get(position)

    }

    override fun getItemId(position: Int): Long {

        // Throws if the map has no "id" key (the !!) or if its value is not a whole number; "7"
        // yields 7L.
        return companies_statuses_arraylist.get(position).get("id")!!.toLong()

    }

    override fun getCount(): Int {

        return companies_statuses_arraylist.size

    }
}
