/*
 * Serves a fixed list of fragments as swipeable pages, giving each position the fragment at that
 * list index. With the resume-only-current behavior, only the visible page is resumed.
 */
package my.com.fendatra.sales_assistant.IncomingAppointment.Adapter

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class IncomingAppointmentDetailFragmentPager(
    var context: Context,
    fragmentManager: FragmentManager,
    var fragment_arraylist: ArrayList<Fragment>
) : FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getCount(): Int {
        return fragment_arraylist.size
    }

    /**
     * Only the first two positions get a title; any later position gets an empty one.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        return when (position) {
            0 -> "Appointment"
            1 -> "Customer"
            else -> return ""
        }
    }

    override fun getItem(position: Int): Fragment {
        return fragment_arraylist.get(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
