/*
 * Shows a KPI ranking from the kpi_arraylist of a KpiRankingModel. Each row shows the member's
 * place, photo, name, position and total points. The place number comes from the row index, so the
 * list must already be in ranking order. There is a single view type, so onBindViewHolder casts
 * every holder to GetLayout.
 */
package my.com.fendatra.sales_assistant.Kpi.Adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import my.com.fendatra.sales_assistant.Object.KpiRankingModel
import my.com.fendatra.sales_assistant.R

class RankingAdapter(
    var context: Context?,
    var krm: KpiRankingModel
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.kpi_ranking_rv_row, parent, false)
        return GetLayout(view)
    }

    override fun getItemCount(): Int {
        // The count is read from krm on every call, so changes to its list show after the adapter
        // is notified.
        return krm.kpi_arraylist.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val getLayout = holder as GetLayout
        val model = krm.kpi_arraylist[position]
        // Place is the index plus one, so the first entry shows "1".
        getLayout.ranking_row_number.text = (position + 1).toString()
        // Picasso loads the profile URL into the circle image view, binding the request to that
        // view.
        Picasso.get().load(model.profile).into(getLayout.ranking_row_image)

        getLayout.ranking_row_name.text = model.name
        getLayout.ranking_row_position.text = model.position_name
        // The total is shown as given, with no number formatting.
        getLayout.ranking_row_pts.text = model.total_kpi
    }

    /**
     * Holds the row's views, found once when the row is inflated.
     */
    class GetLayout(view: View) : RecyclerView.ViewHolder(view) {
        var ranking_row_number: TextView
        var ranking_row_image: CircleImageView
        var ranking_row_name: TextView
        var ranking_row_position: TextView
        var ranking_row_pts: TextView
        var ranking_image: ImageView

        init {
            ranking_row_number = view.findViewById(R.id.ranking_row_number)
            ranking_row_image = view.findViewById(R.id.ranking_row_image)
            ranking_row_name = view.findViewById(R.id.ranking_row_name)
            ranking_row_position = view.findViewById(R.id.ranking_row_position)
            ranking_row_pts = view.findViewById(R.id.ranking_row_pts)
            ranking_image = view.findViewById(R.id.ranking_image)
        }
    }
}
