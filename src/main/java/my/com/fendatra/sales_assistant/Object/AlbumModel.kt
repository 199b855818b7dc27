/*
 * Mutable album record; numbers default to zero, the name to empty.
 */
package my.com.fendatra.sales_assistant.Object

class AlbumModel {
    var album_id : Long = 0
    var photo_id = 0
    var total_per_album = 0
    var album: String = ""
}
