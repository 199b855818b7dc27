/*
 * Holds one appointment record as a flat set of string fields, each starting as an empty string,
 * so it can be passed between Android components as a Parcelable or through Java serialization.
 * writeToParcel writes every field as a string in a fixed sequence. The Parcel constructor,
 * reached through CREATOR.createFromParcel, reads them back in that same sequence. That shared
 * sequence is the only contract between writer and reader: there are no tags or lengths, so each
 * read takes whatever string comes next in the parcel.
 */
package my.com.fendatra.sales_assistant.Object

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * The no-argument primary constructor leaves every field empty. The Parcel constructor calls it
 * first and then overwrites all 45 fields.
 */
class AppointmentObject() : Parcelable, Serializable {
    /**
     * Every field is a non-null String, including ids, timestamps, points and flags such as
     * is_claim, so callers parse any numeric or date meaning themselves.
     */
    var id: String = ""
    var merchant_id: String = ""
    var sales_person_id: String = ""
    var customer_id: String = ""
    var appointment_type_id: String = ""
    var creator_id: String = ""
    var creator_type: String = ""
    var subject: String = ""
    var appointment_start_at: String = ""
    var appointment_end_at: String = ""
    var location: String = ""
    var latlng: String = ""
    var remark: String = ""
    var is_claim: String = ""
    var created_at: String = ""
    var updated_at: String = ""
    var deleted_at: String = ""
    var customer_name: String = ""
    var customer_email: String = ""
    var customer_position: String = ""
    var customer_profile: String = ""
    var customer_note: String = ""
    var customer_status: String = ""
    var customer_status_point: String = ""
    var company_name: String = ""
    var appointment_start_at_day: String = ""
    var appointment_start_at_time: String = ""
    var appointment_type_name: String = ""
    var appointment_type_point: String = ""
    var subject1: String = ""
    var subject2: String = ""
    var feedback: String = ""
    var date1: String = ""
    var date2: String = ""
    var day1: String = ""
    var day2: String = ""
    var start_date: String = ""
    var start_date_time: String = ""
    var end_date: String = ""
    var end_date_time: String = ""
    var point: String = ""
    var time1: String = ""
    var time2: String = ""
    var customer_company_name: String = ""
    var type: String = ""

    /**
     * Reads follow the exact sequence of writeToParcel, which is not declaration order. time1,
     * time2 and customer_company_name come right after appointment_type_point, and start_date_time
     * comes after point. Adding, removing or moving a field on only one side shifts every later
     * value into the wrong field. Each !! turns a null string from the parcel into a
     * NullPointerException instead of storing null.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()!!
        merchant_id = parcel.readString()!!
        sales_person_id = parcel.readString()!!
        customer_id = parcel.readString()!!
        appointment_type_id = parcel.readString()!!
        creator_id = parcel.readString()!!
        creator_type = parcel.readString()!!
        subject = parcel.readString()!!
        appointment_start_at = parcel.readString()!!
        appointment_end_at = parcel.readString()!!
        location = parcel.readString()!!
        latlng = parcel.readString()!!
        remark = parcel.readString()!!
        is_claim = parcel.readString()!!
        created_at = parcel.readString()!!
        updated_at = parcel.readString()!!
        deleted_at = parcel.readString()!!
        customer_name = parcel.readString()!!
        customer_email = parcel.readString()!!
        customer_position = parcel.readString()!!
        customer_profile = parcel.readString()!!
        customer_note = parcel.readString()!!
        customer_status = parcel.readString()!!
        customer_status_point = parcel.readString()!!
        company_name = parcel.readString()!!
        appointment_start_at_day = parcel.readString()!!
        appointment_start_at_time = parcel.readString()!!
        appointment_type_name = parcel.readString()!!
        appointment_type_point = parcel.readString()!!
        time1 = parcel.readString()!!
        time2 = parcel.readString()!!
        customer_company_name = parcel.readString()!!
        subject1 = parcel.readString()!!
        subject2 = parcel.readString()!!
        feedback = parcel.readString()!!
        date1 = parcel.readString()!!
        date2 = parcel.readString()!!
        day1 = parcel.readString()!!
        day2 = parcel.readString()!!
        start_date = parcel.readString()!!
        end_date = parcel.readString()!!
        end_date_time = parcel.readString()!!
        point = parcel.readString()!!
        start_date_time = parcel.readString()!!
        type = parcel.readString()!!
    }

    /**
     * Writes 45 strings, one per field, with no count or version marker in front; flags is not
     * used.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(merchant_id)
        parcel.writeString(sales_person_id)
        parcel.writeString(customer_id)
        parcel.writeString(appointment_type_id)
        parcel.writeString(creator_id)
        parcel.writeString(creator_type)
        parcel.writeString(subject)
        parcel.writeString(appointment_start_at)
        parcel.writeString(appointment_end_at)
        parcel.writeString(location)
        parcel.writeString(latlng)
        parcel.writeString(remark)
        parcel.writeString(is_claim)
        parcel.writeString(created_at)
        parcel.writeString(updated_at)
        parcel.writeString(deleted_at)
        parcel.writeString(customer_name)
        parcel.writeString(customer_email)
        parcel.writeString(customer_position)
        parcel.writeString(customer_profile)
        parcel.writeString(customer_note)
        parcel.writeString(customer_status)
        parcel.writeString(customer_status_point)
        parcel.writeString(company_name)
        parcel.writeString(appointment_start_at_day)
        parcel.writeString(appointment_start_at_time)
        parcel.writeString(appointment_type_name)
        parcel.writeString(appointment_type_point)
        parcel.writeString(time1)
        parcel.writeString(time2)
        parcel.writeString(customer_company_name)
        parcel.writeString(subject1)
        parcel.writeString(subject2)
        parcel.writeString(feedback)
        parcel.writeString(date1)
        parcel.writeString(date2)
        parcel.writeString(day1)
        parcel.writeString(day2)
        parcel.writeString(start_date)
        parcel.writeString(end_date)
        parcel.writeString(end_date_time)
        parcel.writeString(point)
        parcel.writeString(start_date_time)
        parcel.writeString(type)
    }

    /**
     * Zero means the parcel holds no file descriptors, which fits because only strings are
     * written.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR makes Kotlin expose it as the static CREATOR field. Android
     * looks up that field when rebuilding the object, for example from an Intent extra.
     */
    companion object CREATOR : Parcelable.Creator<AppointmentObject> {
        override fun createFromParcel(parcel: Parcel): AppointmentObject {
            return AppointmentObject(parcel)
        }

        /**
         * Returns an array of the requested size with every slot null; the framework fills the
         * slots with objects from createFromParcel.
         */
        override fun newArray(size: Int): Array<AppointmentObject?> {
            return arrayOfNulls(size)
        }
    }
}
