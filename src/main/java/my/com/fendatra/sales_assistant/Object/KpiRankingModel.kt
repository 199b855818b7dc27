/*
 * Mutable ranking entry whose fields default to empty strings.
 */
package my.com.fendatra.sales_assistant.Object

class KpiRankingModel
{
    var id = ""

    var profile = ""

    var name = ""

    var total_kpi = ""

    var position_name = ""

    // Nested entries of this same type, starting empty.
    var kpi_arraylist = ArrayList<KpiRankingModel>()
}
