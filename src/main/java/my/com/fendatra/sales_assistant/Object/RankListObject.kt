/*
 * Plain holder for one rank's fields, each kept as a string that starts empty.
 */
package my.com.fendatra.sales_assistant.Object

class RankListObject {
    var id : String = ""
    var name : String = ""
    var min_point : String = ""
    var color : String = ""
    var star : String = ""
}
