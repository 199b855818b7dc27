/*
 * Mutable, Serializable record of one customer that holds every value as a string, defaulting to
 * empty rather than null. Because all fields are strings, the whole object can be serialized.
 */
package my.com.fendatra.sales_assistant.Object

import java.io.Serializable

class CustomerObject : Serializable
{
    var id = ""

    var company_id = ""

    var merchant_id = ""

    var merchant_company_id = ""

    var note = ""

    var created_at = ""

    var updated_at = ""

    var deleted_at = ""

    var name = ""

    var sales_person_id = ""

    var profile = ""

    var customer_name = ""

    var company_name = ""

    var status_id = ""

    var status_name = ""

    var position = ""

    var email = ""

    var first_name = ""

    var last_name = ""

    var gender = ""

    var hp = ""

    var dob = ""

    // Dates are plain strings, so no format is enforced here.
    var last_appointment_date = ""

    var last_appointment = ""

    // Counts are strings, so they must be parsed before any arithmetic.
    var total_appointments = ""

    var total_attachments = ""

    var value_position = ""

    var img_path = ""

    var type = ""

}
