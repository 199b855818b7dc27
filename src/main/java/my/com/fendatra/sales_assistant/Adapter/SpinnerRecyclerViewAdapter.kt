/*
 * Shows a list of id/name maps in a RecyclerView inside an Activity used as a picker. Tapping a
 * row puts that row's "id" and "name" into a result Intent, sets RESULT_OK and finishes the
 * Activity. Each bound row stores its adapter position in the TextView's tag. The adapter itself
 * is the single click listener for all rows, and it reads that tag back to find the chosen map.
 */
package my.com.fendatra.sales_assistant.Adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import my.com.fendatra.sales_assistant.R

class SpinnerRecyclerViewAdapter(var activity: Activity, var context: Context?, var array: ArrayList<HashMap<String, String>>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {
    /**
     * Holds the position of the last clicked row; it stays null until onClick runs.
     */
    var position: Int? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var view = LayoutInflater.from(context).inflate(R.layout.spinner_recycler_view_row, parent, false)
        return GetLayout(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        var hashMap = array.get(position) //get hashmap of each index

        var getLayout = holder as GetLayout
        getLayout.spinner_rv_value.text = hashMap.get("name")
        getLayout.spinner_rv_value.tag = position
        getLayout.spinner_rv_value.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        // The tag was set in onBindViewHolder, so it is the position the row was last bound to,
        // and it indexes array below.
        this.position = v!!.tag as Int?

        when (v.id) {
            R.id.spinner_rv_value -> {
                //return the id and name of the selected item
                var intent = Intent()
                intent.putExtra("id", array.get(position!!).get("id")!!)
                intent.putExtra("name", array.get(position!!).get("name")!!)
                activity.setResult(Activity.RESULT_OK, intent)
                activity.finish()

            }
        }
    }

    override fun getItemCount(): Int {
        return array.size
    }


    class GetLayout(view: View) : RecyclerView.ViewHolder(view) {
        var spinner_rv_value: TextView

        init {
            spinner_rv_value = view.findViewById(R.id.spinner_rv_value)
        }
    }

}
