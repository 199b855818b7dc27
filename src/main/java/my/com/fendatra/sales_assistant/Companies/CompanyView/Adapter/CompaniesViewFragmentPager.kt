/*
 * Serves a fixed list of fragments to a ViewPager, in list order. It names the first three pages,
 * and with BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the page on screen is resumed.
 */
package my.com.fendatra.sales_assistant.Companies.CompanyView.Adapter

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import java.util.ArrayList

class CompaniesViewFragmentPager(var context: Context, fragmentManager: FragmentManager, var fragment_arraylist: ArrayList<Fragment>): FragmentPagerAdapter(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(p0: Int): Fragment {
        return fragment_arraylist[p0]
    }

    override fun getCount(): Int {
        return fragment_arraylist.size
    }

    /**
     * Any position past 2 gets an empty title.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        when (position) {
            0 -> return "Company Info"
            1 -> return "Location"
            2 -> return "Customers"
        }
        return ""
    }

    /**
     * Using the index as the id ties each cached fragment to its position.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

}
