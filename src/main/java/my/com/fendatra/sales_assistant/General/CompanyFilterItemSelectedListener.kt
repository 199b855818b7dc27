/*
 * Writes the item id of the selected spinner entry, narrowed to Int, into the companies screen's
 * shared status filter.
 */
package my.com.fendatra.sales_assistant.General

import android.view.View
import android.widget.AdapterView

import my.com.fendatra.sales_assistant.Companies.CompaniesActivity

/**
 * The id argument is used and the position is ignored, so the filter follows the adapter's item
 * ids rather than list order.
 */
class CompanyFilterItemSelectedListener internal constructor() : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
        CompaniesActivity.Companion.filter_company_status_id = l.toInt()
    }

    override fun onNothingSelected(adapterView: AdapterView<*>?) {}
}
