/*
 * Mutable holder for one appointment type, with every text field starting as an empty string
 * rather than null.
 */
package my.com.fendatra.sales_assistant.Object

class AppointmentTypesObject
{
    var id = ""

    var merchant_id = ""

    var name = ""

    var description = ""

    var point = ""

    var active = ""

    var created_at = ""

    var updated_at = ""

    var deleted_at = ""

    // These three lists start empty, and nothing here keeps their lengths or order in step.
    var appointment_types_array_id = ArrayList<String>()

    var appointment_types_array_name = ArrayList<String>()

    var appointment_types_array_point = ArrayList<String>()
}
