/*
 * Holds one archived appointment's details as plain strings, each starting as an empty string
 * rather than null. Because it implements Serializable, an instance can be placed in an Intent
 * extra or a Bundle and passed between screens.
 */
package my.com.fendatra.sales_assistant.IncomingAppointment.ArchiveAppointment.Object

import java.io.Serializable

class ArchiveAppointmentObject : Serializable
{
    var id: String = ""
    var location: String = ""
    var remark: String = ""
    var feedback: String = ""
    var date1: String = ""
    var date2: String = ""
    var day1: String = ""
    var day2: String = ""
    var start_date: String = ""
    var end_date: String = ""
    var start_date_time: String = ""
    var end_date_time: String = ""
    var appointment_type_name: String = ""
    var point: String = ""
    var type: String = ""
    var time1: String = ""
    var time2: String = ""
    var customer_name: String = ""
    var customer_profile: String = ""
    var customer_position: String = ""
    var customer_company_name: String = ""
}
