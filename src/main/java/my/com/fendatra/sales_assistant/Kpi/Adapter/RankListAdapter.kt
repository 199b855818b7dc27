/*
 * Lists rank tiers in a dialog. Each RankListObject supplies a name and a minimum point value,
 * shown with grouping separators. It also has a color flag that chooses the highlight colour and a
 * star flag that chooses between a star image and a no-star text. There is one view type, so every
 * row is a GetLayout, and onBindViewHolder relies on that cast.
 */
package my.com.fendatra.sales_assistant.Kpi.Adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.text.DecimalFormat
import java.util.ArrayList

import my.com.fendatra.sales_assistant.Object.RankListObject
import my.com.fendatra.sales_assistant.R

class RankListAdapter(
    var context: Context,
    var rank_list_arraylist: ArrayList<RankListObject>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_rank_list_rv_row, parent, false)
        return GetLayout(view)
    }

    override fun getItemCount(): Int {
        return rank_list_arraylist.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val rank_object = rank_list_arraylist[position]
        // The cast holds because onCreateViewHolder only ever creates GetLayout.
        val getLayout = holder as GetLayout
        getLayout.rank_list_rv_row_title.text = rank_object.name
        // The pattern groups digits by thousands, so 1500000 prints as "1,500,000". The separator
        // character follows the default locale.
        val decimalFormat = DecimalFormat("###,###,###")
        // min_point is parsed as a Long first, so it must be a whole-number string or parseLong
        // throws.
        getLayout.rank_list_rv_row_score.text = decimalFormat.format(java.lang.Long.parseLong(rank_object.min_point))

        // Highlight and star are set on every bind, so a recycled row drops those of its earlier rank.
        if (rank_object.color == "1") {
            getLayout.rank_list_rv_row_title.setTextColor(Color.parseColor("#F77062"))
            getLayout.rank_list_rv_row_score.setTextColor(Color.parseColor("#F77062"))
            getLayout.rank_list_rv_row_pts.setTextColor(Color.parseColor("#F77062"))
        } else {
            getLayout.rank_list_rv_row_title.setTextColor(Color.parseColor("#212121"))
            getLayout.rank_list_rv_row_score.setTextColor(Color.parseColor("#212121"))
            getLayout.rank_list_rv_row_pts.setTextColor(Color.parseColor("#212121"))
        }

        // Only "0" shows the no-star text. Every other value shows the star image, so exactly one
        // of the two is visible.
        if (rank_object.star == "0") {
            getLayout.rank_list_rv_row_no_star.visibility = View.VISIBLE
            getLayout.rank_list_rv_row_star.visibility = View.GONE
        } else {
            getLayout.rank_list_rv_row_star.visibility = View.VISIBLE
            getLayout.rank_list_rv_row_no_star.visibility = View.GONE
        }
    }

    /**
     * Looks up the five views once per inflated row, and each bind then reuses them.
     */
    class GetLayout(view: View) : RecyclerView.ViewHolder(view) {
        var rank_list_rv_row_title: TextView
        var rank_list_rv_row_score: TextView
        var rank_list_rv_row_star: ImageView
        var rank_list_rv_row_no_star: TextView
        var rank_list_rv_row_pts: TextView

        init {
            rank_list_rv_row_title = view.findViewById(R.id.rank_list_rv_row_title)
            rank_list_rv_row_score = view.findViewById(R.id.rank_list_rv_row_score)
            rank_list_rv_row_star = view.findViewById(R.id.rank_list_rv_row_star)
            rank_list_rv_row_no_star = view.findViewById(R.id.rank_list_rv_row_no_star)
            rank_list_rv_row_pts = view.findViewById(R.id.rank_list_rv_row_pts)
        }
    }
}
