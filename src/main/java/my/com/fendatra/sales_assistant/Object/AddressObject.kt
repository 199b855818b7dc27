/*
 * Holds one mutable, serializable address; every field starts empty rather than null.
 */
package my.com.fendatra.sales_assistant.Object

import java.io.Serializable
import java.util.ArrayList
import java.util.HashMap

class AddressObject: Serializable {
    var country_id = ""
    var state_id = ""
    var street1 = ""
    var street2 = ""
    var city = ""
    var postcode = ""
    /**
     * ArrayList and HashMap are Serializable, so both lists serialize with the object.
     */
    var country_array = ArrayList<HashMap<String, String>>()
    var states_array = ArrayList<HashMap<String, String>>()
}
