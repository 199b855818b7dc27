/*
 * Plain holder for one pending appointment. Every field is a string that starts empty, and the
 * class also carries a list of string-to-string maps for a whole set of appointments.
 */
package my.com.fendatra.sales_assistant.Object

import java.util.ArrayList
import java.util.HashMap

class PendingAppointmentObject {
    var id : String = ""
    var subject : String = ""
    var appointment_start_at : String = ""
    var location : String = ""
    var latlng : String = ""
    var appointment_type_name : String = ""
    var appointment_type_point : String = ""
    var customer_profile: String = ""
    var customer_name: String = ""
    var customer_position: String = ""
    var pending_appointment_arraylist: ArrayList<HashMap<String, String>> = arrayListOf()

}
