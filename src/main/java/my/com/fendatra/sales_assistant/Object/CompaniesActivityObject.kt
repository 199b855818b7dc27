/*
 * Mutable, Serializable record of one company. Text fields default to empty strings, and both list
 * fields hold string-to-string maps, so the whole object can be serialized.
 */
package my.com.fendatra.sales_assistant.Object

import java.io.Serializable

class CompaniesActivityObject : Serializable
{
    var id = ""

    var merchant_id = ""

    var person_in_charge_id = ""

    var sales_person_id = ""

    var logo = ""

    var phone = ""

    var name = ""

    var website = ""

    var fax = ""

    var email = ""

    var latlng = ""

    var note = ""

    var status_id = ""

    var created_at = ""

    var updated_at = ""

    var deleted_at = ""

    // Each entry maps strings to strings, and the list starts empty.
    var person_in_charge = ArrayList<HashMap<String, String>>()

    var customers_arraylist = ArrayList<HashMap<String, String>>()

    var status = ""

    var type = ""

    var address = ""

    var distance = ""

    // Address parts kept separately alongside the single address string above.
    var street1 = ""
    var street2 = ""
    var city = ""
    var postcode = ""
    var country_id = ""
    var state_id = ""
}
