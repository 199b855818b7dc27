/*
 * Fills a customer's basic-info screen with fields read from the hosting CustomerView activity's
 * obj, so the host must be a CustomerView or the cast fails. The date-of-birth row is hidden when
 * that field is blank, a blank position is shown as "No Position", and the gender code picks the
 * icon. Tapping the back button calls the activity's onBackPressed.
 */
package my.com.fendatra.sales_assistant.Customer.CustomerView

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.R

class CustomerMakeAppointmentBasicInfoDetails: Fragment(), View.OnClickListener {

    var CustomerMakeAppointmentBasicInfo: CustomerMakeAppointmentBasicInfo

    var basic_info_dob:TextView? = null

    var fragment: FragmentManager? = null

    var fragment_transection: FragmentTransaction? = null

    /**
     * Holds the inflated root view after onCreateView returns.
     */
    var passview: View? = null

    init {
        CustomerMakeAppointmentBasicInfo = CustomerMakeAppointmentBasicInfo()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        var rootView: View = inflater.inflate(R.layout.cus_make_app_basic_info, container, false)

        // Each field is read by casting activity to CustomerView; any other host throws
        // ClassCastException here.
        var position = (activity as CustomerView).obj.position
        var value_position = (activity as CustomerView).obj.value_position
        var first_name = (activity as CustomerView).obj.first_name
        var last_name = (activity as CustomerView).obj.last_name
        var gender = (activity as CustomerView).obj.gender
        var dob = (activity as CustomerView).obj.dob
        var hp = (activity as CustomerView).obj.hp
        var email = (activity as CustomerView).obj.email

        basic_info_dob = rootView.findViewById(R.id.basic_info_dob)

        // The blank check uses the trimmed value, so a dob of only spaces hides the row. The text
        // set later is the untrimmed dob.
        val dob_trim: CharSequence = dob


        if(dob_trim.trim().isEmpty()){
            rootView.findViewById<RelativeLayout>(R.id.basic_info_dob_rl).visibility = View.GONE
        }

        rootView.findViewById<TextView>(R.id.basic_info_name).text = first_name + " " + last_name

        // For example, a position of "  " is shown as "No Position".
        if(position.trim().isEmpty()){
            position = "No Position"
        }
        rootView.findViewById<TextView>(R.id.basic_info_position).text = position


        rootView.findViewById<TextView>(R.id.basic_info_hp).text = hp
        rootView.findViewById<TextView>(R.id.basic_info_email).text = email
        rootView.findViewById<TextView>(R.id.basic_info_dob).text = dob_trim





        rootView.findViewById<TextView>(R.id.basic_info_back_drawable).typeface = PublicFun.tf
        rootView.findViewById<RelativeLayout>(R.id.basic_info_back_button).setOnClickListener(this)
        // Code "1" shows the mars icon and "2" shows the venus icon. Any other value, including an
        // empty one, hides the icon view.
        if(gender == "1"){
            rootView.findViewById<TextView>(R.id.basic_info_gender_drawable).text = resources.getString(R.string.icon_mars)
        }else if(gender == "2"){
            rootView.findViewById<TextView>(R.id.basic_info_gender_drawable).text = resources.getString(R.string.icon_venus)
        }else{
            rootView.findViewById<TextView>(R.id.basic_info_gender_drawable).visibility = View.GONE
        }

        rootView.findViewById<TextView>(R.id.basic_info_gender_drawable).typeface = PublicFun.tf
        rootView.findViewById<TextView>(R.id.basic_info_birthday_cake_drawable).typeface = PublicFun.tf

        passview = rootView


        return rootView
    }

    /**
     * The !! throws if the view is null. Only the back button's id is acted on.
     */
    override fun onClick(v: View?) {
        if(v!!.id == R.id.basic_info_back_button){
            (activity as CustomerView).onBackPressed()
        }
    }

}
