/*
 * Writes the item id of the selected spinner entry, as a String, into the customer screen's shared
 * status filter.
 */
package my.com.fendatra.sales_assistant.General

import android.view.View
import android.widget.AdapterView

import my.com.fendatra.sales_assistant.Customer.CustomerActivity

/**
 * The id argument is used and the position is ignored; the filter is stored as text, e.g. id 3
 * becomes "3".
 */
class CustomerFilterItemSelectedListener internal constructor() :
    AdapterView.OnItemSelectedListener {
    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
        CustomerActivity.Companion.filter_customer_status_id = l.toString()
    }

    override fun onNothingSelected(adapterView: AdapterView<*>?) {}
}
