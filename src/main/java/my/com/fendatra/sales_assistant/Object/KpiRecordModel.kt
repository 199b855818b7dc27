/*
 * Mutable record of one KPI entry, with every field a string that defaults to empty rather than
 * null.
 */
package my.com.fendatra.sales_assistant.Object

class KpiRecordModel
{
    var id = ""

    var creator_id = ""

    var sales_person_id = ""

    var refer_id = ""

    var refer_type = ""

    var subject = ""

    // Points are stored as a string and must be parsed before summing.
    var point = ""

    var created_at = ""

    var updated_at = ""

    var deleted_at = ""

    var type = ""
}
