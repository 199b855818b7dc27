/*
 * Dismisses the add-appointment bottom sheet held in
 * IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs once the sheet is dragged to
 * hidden. Sliding does nothing.
 */
package my.com.fendatra.sales_assistant.Customer.CustomerView

import android.view.View

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import my.com.fendatra.sales_assistant.IncomingAppointment.IncomingAppointmentFragmentCustomers

class DialogAddAppointmentBottomSheetCallback : BottomSheetBehavior.BottomSheetCallback(){
    override fun onSlide(bottomSheet: View, slideOffset: Float) {

    }

    override fun onStateChanged(bottomSheet: View, newState: Int) {
        // If that shared field is null when the sheet is hidden, the !! throws a
        // NullPointerException.
        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
            val dialog_add_appointment_bs: BottomSheetDialog? = IncomingAppointmentFragmentCustomers.dialog_add_appointment_bs
            dialog_add_appointment_bs!!.dismiss()
        }
    }
}
