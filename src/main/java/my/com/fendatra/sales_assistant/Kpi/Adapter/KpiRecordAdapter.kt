/*
 * Shows a list of KPI records in a RecyclerView, where each record's type string picks the row
 * layout. RecyclerView first asks getItemViewType, which parses the type as an integer.
 * onCreateViewHolder then inflates either the empty-result placeholder, held by GetLayout2, or a
 * record row, held by GetLayout. onBindViewHolder checks which holder class it was given, so the
 * view type and the holder class must stay matched. The adapter reads kpi_record_arraylist by
 * position on every call, so it needs no copy of the data.
 */
package my.com.fendatra.sales_assistant.Kpi.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import my.com.fendatra.sales_assistant.Object.KpiRecordModel
import my.com.fendatra.sales_assistant.R

class KpiRecordAdapter(var applicationContext: Context, var kpi_record_arraylist: ArrayList<KpiRecordModel>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var viewHolder: RecyclerView.ViewHolder
        val inflater = LayoutInflater.from(applicationContext)
        // View type "0" marks the empty-result placeholder row
        if (viewType.toString() == "0") {
            val view_empty = inflater.inflate(R.layout.result_empty, viewGroup, false)
            viewHolder = GetLayout2(view_empty)
        } else {
            val v1 = inflater.inflate(R.layout.kpi_record_rv_row, viewGroup, false)
            viewHolder = GetLayout(v1)
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The model is fetched for both kinds of holder, but the placeholder row uses none of its
        // fields.
        val kpiRecordModel = kpi_record_arraylist[position]
        if (holder is GetLayout) {
            holder.record_time.text = kpiRecordModel.created_at
            holder.record_title.text = kpiRecordModel.subject
            // The point is shown with a leading plus, so a point of "15" displays as "+15".
            holder.record_pts.text = "+" + kpiRecordModel.point
        } else if (holder is KpiRecordAdapter.GetLayout2) {
            // The button is hidden on every bind, so it never shows in this list.
            holder.no_result_button.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return kpi_record_arraylist.size
    }

    override fun getItemViewType(position: Int): Int {
        // A type of "0" gives view type 0, which is the placeholder, while "1" gives 1, which is a
        // record row.
        return Integer.parseInt(kpi_record_arraylist[position].type)
    }

    /**
     * Finds the three text views once, when the row is created, and reuses them on each bind.
     */
    class GetLayout(view: View) : RecyclerView.ViewHolder(view) {
        var record_time: TextView
        var record_title: TextView
        var record_pts: TextView

        init {
            record_time = view.findViewById(R.id.record_time)
            record_title = view.findViewById(R.id.record_title)
            record_pts = view.findViewById(R.id.record_pts)
        }
    }

    class GetLayout2(view: View) : RecyclerView.ViewHolder(view) {
        var no_result_button: Button

        init {
            no_result_button = view.findViewById(R.id.no_result_button)
        }
    }
}
