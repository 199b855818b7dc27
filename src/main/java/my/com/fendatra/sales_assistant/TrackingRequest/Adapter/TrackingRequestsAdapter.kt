package my.com.fendatra.sales_assistant.TrackingRequest.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList
import java.util.HashMap

import my.com.fendatra.sales_assistant.R

/**
 * Shows the requests to track the sales person's location, with a placeholder row for an empty
 * result set. Each item is a map of string fields; its "type" picks the row layout.
 */
class TrackingRequestsAdapter(
    var context: Context,
    var tracking_requests_arraylist: ArrayList<HashMap<String, String>>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {

    var trEvent: TrackingRequestEvent? = null

    fun onSetTrackingRequestAction(trEvent: TrackingRequestEvent) {
        this.trEvent = trEvent
    }

    interface TrackingRequestEvent {
        fun onDeclineClick(mView: View?)
    }

    class GetLayout(mView: View) : RecyclerView.ViewHolder(mView) {
        var tracking_requests_rv_row_image: CircleImageView = mView.findViewById(R.id.tracking_requests_rv_row_image)
        var tracking_requests_rv_row_name: TextView = mView.findViewById(R.id.tracking_requests_rv_row_name)
        var tracking_requests_rv_row_time: TextView = mView.findViewById(R.id.tracking_requests_rv_row_time)
        var tracking_requests_rv_row_decline: Button = mView.findViewById(R.id.tracking_requests_rv_row_decline)
    }

    /*------- No Result Set Up List Items --------*/
    class GetLayout2(mView: View) : RecyclerView.ViewHolder(mView) {
        var no_result_button: Button = mView.findViewById(R.id.no_result_button)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        // View type "0" marks the empty-result row
        if (viewType.toString() == "0") {
            val view = LayoutInflater.from(context).inflate(R.layout.result_empty, parent, false)
            viewHolder = GetLayout2(view)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.tracking_requests_rv_row, parent, false)
            viewHolder = GetLayout(view)
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is GetLayout) {
            val request = tracking_requests_arraylist[position]
            Picasso.get().load(request["profile"]).into(holder.tracking_requests_rv_row_image)
            holder.tracking_requests_rv_row_name.text = request["name"]
            holder.tracking_requests_rv_row_time.text = request["created_at"]
            // The decline button carries the bound position as its tag, so the listener can find
            // the request in the list.
            holder.tracking_requests_rv_row_decline.tag = position
            holder.tracking_requests_rv_row_decline.setOnClickListener(this)
        } else if (holder is GetLayout2) { // Hide the no-result button
            holder.no_result_button.visibility = View.GONE
        }
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.tracking_requests_rv_row_decline -> if (trEvent != null) {
                trEvent!!.onDeclineClick(view)
            }
        }
    }

    override fun getItemCount(): Int {
        return tracking_requests_arraylist.size
    }

    override fun getItemViewType(position: Int): Int {
        return tracking_requests_arraylist[position]["type"]!!.toInt()
    }
}
