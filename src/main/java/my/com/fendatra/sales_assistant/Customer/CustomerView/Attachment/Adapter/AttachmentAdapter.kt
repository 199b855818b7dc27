/*
 * Shows a customer's attachments in a RecyclerView, one string map per item. getItemViewType reads
 * each map's "type" value as the view type. onCreateViewHolder uses that type to choose between an
 * attachment row and an empty-result layout. onBindViewHolder then fills the attachment row with
 * the image at "url" and the "name" text, or hides the button on the empty layout.
 */
package my.com.fendatra.sales_assistant.Customer.CustomerView.Attachment.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.squareup.picasso.Picasso
import my.com.fendatra.sales_assistant.R

class AttachmentAdapter (
    var context: Context,
    var attachment_arraylist: ArrayList<HashMap<String, String>>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {

        val viewHolder: RecyclerView.ViewHolder

        // Only view type 1 gets the attachment row; any other value, such as 0, gets the
        // empty-result layout.
        if (viewType.toString() == "1") {
            val view = LayoutInflater.from(context).inflate(R.layout.attachment_rv_row, parent, false)
            viewHolder = GetLayout(view)
        }else{
            val view = LayoutInflater.from(context).inflate(R.layout.result_empty, parent, false)
            viewHolder = GetLayout2(view)
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val hashMap_index = attachment_arraylist[position]

        if(holder is GetLayout){
            // Picasso loads the image asynchronously into the row's ImageView, so the image may
            // appear after the name does.
            Picasso.get().load(hashMap_index["url"]).into(holder.attachment_rv_row_image)
            holder.attachment_rv_row_name.text = hashMap_index["name"]

        }else if(holder is GetLayout2){
            // The empty placeholder is shown without its button.
            holder.no_result_button.visibility  = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return attachment_arraylist.size
    }

    override fun getItemViewType(position: Int): Int {
        // Every map must hold a numeric "type", or this throws. For example, "1" gives an
        // attachment row and "0" gives the empty layout.
        return attachment_arraylist[position]["type"]!!.toInt()
    }

    class GetLayout(
        attachment_rv_row: View
    ) : RecyclerView.ViewHolder(attachment_rv_row){

        /**
         * The lookup must find the view in attachment_rv_row, or the !! throws when the holder is
         * built.
         */
        var attachment_rv_row_image = attachment_rv_row.findViewById<ImageView>(R.id.attachment_rv_row_image)!!
        var attachment_rv_row_name = attachment_rv_row.findViewById<TextView>(R.id.attachment_rv_row_name)!!
    }

    class GetLayout2(
        result_empty: View
    ) : RecyclerView.ViewHolder(result_empty){

        var no_result_button = result_empty.findViewById(R.id.no_result_button)as Button
    }
}
