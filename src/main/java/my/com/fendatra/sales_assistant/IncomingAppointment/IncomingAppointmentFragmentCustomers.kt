/*
 * Shows the parent's customers as a list or two-column grid and opens a customer search screen.
 * onCreateView finds the views, sets the search text's typeface from PublicFun.tf, and picks the
 * layout from the first customer's type. It then builds the adapter from the parent's customer and
 * appointment-type lists, or refreshes one already attached. A tap on the search area starts
 * SearchCustomer through the host activity. The companion holds one bottom-sheet dialog reference
 * shared by all instances.
 */
package my.com.fendatra.sales_assistant.IncomingAppointment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.IncomingAppointment.Adapter.IncomingAppointmentsCustomersAdapter
import my.com.fendatra.sales_assistant.IncomingAppointment.SearchCustomer.SearchCustomer
import my.com.fendatra.sales_assistant.Object.CustomerObject
import my.com.fendatra.sales_assistant.R

class IncomingAppointmentFragmentCustomers() : Fragment(), View.OnClickListener {
    private var incoming_appointment_customers_rv: RecyclerView? = null;
    private var iaca: IncomingAppointmentsCustomersAdapter? = null
    private var incoming_appointment_customers_search_drawable: TextView? = null
    private var incoming_appointment_customers_search: LinearLayout? = null
    /**
     * These accessors only read or replace fields; onCreateView reassigns the three view fields
     * every time it runs.
     */
    fun setIncoming_appointment_customers_rv(incoming_appointment_customers_rv: RecyclerView?) {
        this.incoming_appointment_customers_rv = incoming_appointment_customers_rv;
    }

    fun setIaca(iaca: IncomingAppointmentsCustomersAdapter?) {
        this.iaca = iaca;
    }

    fun setIncoming_appointment_customers_search_drawable(incoming_appointment_customers_search_drawable: TextView?) {
        this.incoming_appointment_customers_search_drawable = incoming_appointment_customers_search_drawable;
    }

    fun setIncoming_appointment_customers_search(incoming_appointment_customers_search: LinearLayout?) {
        this.incoming_appointment_customers_search = incoming_appointment_customers_search;
    }

    fun getIncoming_appointment_customers_rv(): RecyclerView? {
        return this.incoming_appointment_customers_rv;
    }

    fun getIaca(): IncomingAppointmentsCustomersAdapter? {
        return this.iaca;
    }

    fun getIncoming_appointment_customers_search_drawable(): TextView? {
        return this.incoming_appointment_customers_search_drawable;
    }

    fun getIncoming_appointment_customers_search(): LinearLayout? {
        return this.incoming_appointment_customers_search;
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View =
            inflater.inflate(R.layout.activity_incoming_appointment_fragment_customers, container, false)
        incoming_appointment_customers_rv = view.findViewById(R.id.incoming_appointment_customers_rv)

        incoming_appointment_customers_search = view.findViewById(R.id.incoming_appointment_customers_search)
        incoming_appointment_customers_search_drawable =
            view.findViewById(R.id.incoming_appointment_customers_search_drawable)
        incoming_appointment_customers_search_drawable!!.setTypeface(PublicFun.tf)
        // Fixed size lets RecyclerView skip a full relayout when only item contents change.
        incoming_appointment_customers_rv!!.setHasFixedSize(true)
        // Type "0" shows customers as a list, anything else as a two-column grid
        val customer: CustomerObject =
            (parentFragment as IncomingAppointmentActivity).customers_arraylist.get(0)
        // Only element 0 decides the layout for every row, and get(0) throws
        // IndexOutOfBoundsException when the parent's customer list is empty.
        if (customer.type.equals("0")) {
            incoming_appointment_customers_rv!!.setLayoutManager(LinearLayoutManager(context))
        } else {
            incoming_appointment_customers_rv!!.setLayoutManager(GridLayoutManager(context, 2))
        }
        if (incoming_appointment_customers_rv!!.adapter == null) {
            // The parent is passed twice over: once through its customer and appointment-type
            // lists, and again as the last argument, next to the hosting activity.
            iaca = IncomingAppointmentsCustomersAdapter(
                context,
                (parentFragment as IncomingAppointmentActivity).customers_arraylist,
                activity, (parentFragment as IncomingAppointmentActivity).appointment_types_arraylist,
                (parentFragment as IncomingAppointmentActivity)
            )
            incoming_appointment_customers_rv!!.adapter = iaca
        } else {
            // When an adapter is already attached, its data is redrawn in place instead of being
            // replaced.
            incoming_appointment_customers_rv!!.adapter!!.notifyDataSetChanged()
        }
        // This fragment listens for the click itself, and onClick filters by view id.
        incoming_appointment_customers_search!!.setOnClickListener(this)
        return view
    }

    override fun onClick(v: View) {
        // Only the search layout triggers an action; clicks from any other view are ignored.
        if (v.id == R.id.incoming_appointment_customers_search) {
            val intent: Intent = Intent(context, SearchCustomer::class.java)
            // The request goes through the activity, so the result is delivered to the activity's
            // onActivityResult with this request code, not to this fragment. requireActivity
            // throws IllegalStateException if the fragment is detached.
            requireActivity().startActivityForResult(intent, PublicFun.SEARCH_CUSTOMER_MAKE_APPOINTMENT_REFRESH)
        }
    }

    companion object {
        /**
         * As a companion field, this one reference is shared by every instance of the fragment and
         * outlives any single view.
         */
        var dialog_add_appointment_bs: BottomSheetDialog? = null
    }
}
