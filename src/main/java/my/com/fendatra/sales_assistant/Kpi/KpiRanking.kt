/*
 * Shows a KPI leaderboard for one month plus a dialog listing the rank tiers. When the view is
 * created, the fragment sets the shared month and year, binds its views, builds the dialog and
 * starts two AsyncTasks. One task posts device_id, token, year and month to the "kpi-ranking"
 * endpoint, and the other posts device_id and token to "ranks". Before its request, each task
 * disables window interaction and swaps the content frame for a progress bar. Afterwards it parses
 * the JSON on the main thread and restores both. Pull-to-refresh reruns only the ranking request,
 * so the tier list is fetched once per view creation.
 */
package my.com.fendatra.sales_assistant.Kpi

import android.app.Dialog
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.squareup.picasso.Picasso

import java.io.IOException
import java.io.OutputStreamWriter
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder
import java.util.ArrayList
import java.util.Calendar

import my.com.fendatra.sales_assistant.General.MainActivity
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.General.TranslateStream
import my.com.fendatra.sales_assistant.Kpi.Adapter.RankListAdapter
import my.com.fendatra.sales_assistant.Kpi.Adapter.RankingAdapter
import my.com.fendatra.sales_assistant.Object.KpiRankingModel
import my.com.fendatra.sales_assistant.Object.RankListObject
import my.com.fendatra.sales_assistant.R

import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as its own click listener for the floating button and its own refresh listener for the
 * swipe layout, so both are registered with this.
 */
class KpiRanking : Fragment(), View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    var ranking_rv: RecyclerView? = null
    var ranking_pb: ProgressBar? = null
    var ranking_frame: CoordinatorLayout? = null

    // Adapter and arraylist
    var ra: RankingAdapter? = null
    /**
     * KPIRanking clears and refills this one instance in place instead of replacing it. The
     * adapter is built from a model holding this same list, so notifyDataSetChanged is enough
     * after a later refill.
     */
    var kpi_arraylist: ArrayList<KpiRankingModel> = ArrayList()

    // Value
    var ranking_image: ImageView? = null
    var ranking_rank: TextView? = null

    // Dialog
    var ranking_fab: FloatingActionButton? = null
    var dialog_rank_list: Dialog? = null
    var ranking_fab_drawable: TextView? = null

    // Swipe Refresh
    var ranking_srl: SwipeRefreshLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.kpi_ranking, container, false)

        // The shared Calendar is captured once, when the companion object is initialised, so these
        // reads give the month and year of that moment and do not move forward while the process
        // lives.
        kpi_month = c.get(Calendar.MONTH)
        kpi_year = c.get(Calendar.YEAR)

        // Calendar.MONTH is zero-based, so March reads as 2 and is sent to the server as 3. The
        // companion's initial value is not incremented, but this line runs before either request
        // is started.
        kpi_month++

        ranking_image = view.findViewById(R.id.ranking_image)
        ranking_pb = view.findViewById(R.id.ranking_pb)
        ranking_frame = view.findViewById(R.id.ranking_frame)
        ranking_rank = view.findViewById(R.id.ranking_rank)
        ranking_fab = view.findViewById(R.id.ranking_fab)
        ranking_fab_drawable = view.findViewById(R.id.ranking_fab_drawable)

        ranking_srl = view.findViewById(R.id.ranking_srl)
        ranking_srl!!.setOnRefreshListener(this)

        ranking_rv = view.findViewById(R.id.ranking_rv)
        ranking_rv!!.setHasFixedSize(true)

        ranking_fab!!.setOnClickListener(this)

        // The dialog is built once per view, and its RecyclerView stays empty until KPIRankList
        // fills it. Copying the window attributes and then overriding width and height makes the
        // dialog span the screen width while fitting its content's height.
        dialog_rank_list = Dialog(requireContext())
        dialog_rank_list!!.setContentView(R.layout.dialog_rank_list)
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog_rank_list!!.window!!.attributes)
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        dialog_rank_list!!.window!!.attributes = layoutParams

        ranking_fab_drawable!!.typeface = PublicFun.tf



        // Both tasks toggle the same frame and progress bar. Both onPreExecute calls run at once,
        // so the first task to finish shows the frame while the other is still loading.
        GetKPIRanking()
        GetKpiRankList()

        return view
    }

    /**
     * Only ranking_fab is registered with this listener, so the id check has a single case.
     */
    override fun onClick(v: View?) {
        when(v!!.id){
            R.id.ranking_fab -> {
                dialog_rank_list!!.show()
            }
        }
    }

    /**
     * The spinner is cleared at once and the task's own progress bar shows the loading instead.
     * The rank tier list is not fetched again.
     */
    override fun onRefresh() {
        GetKPIRanking()
        ranking_srl!!.isRefreshing = false
    }

    /**
     * Year and month come from the companion and are passed as strings in positions 3 and 4, which
     * is where KPIRanking.doInBackground reads them.
     */
    fun GetKPIRanking(){
        val url = PublicFun.api_link + "kpi-ranking"
        val device_id = PublicFun.device_id
        val token = PublicFun.token
        KPIRanking().execute(url, device_id, token, kpi_year.toString(), kpi_month.toString())
    }

    fun GetKpiRankList(){
        val url = PublicFun.api_link + "ranks"
        val device_id = PublicFun.device_id
        val token = PublicFun.token
        KPIRankList().execute(url, device_id, token)
    }


    /**
     * Fetches the rank tiers for the dialog. Its params are URL, device_id and token, in that
     * order.
     */
    inner class KPIRankList: AsyncTask<String, String, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            PublicFun.WindowDisableInteraction(activity)

            ranking_frame!!.visibility = View.GONE
            ranking_pb!!.visibility = View.VISIBLE
        }

        /**
         * Setting doOutput makes the connection send the URL-encoded form body as a POST. Reads
         * and connects time out after 8000 ms. A malformed URL or any I/O error returns an empty
         * string, which JSONObject then rejects in onPostExecute.
         */
        override fun doInBackground(vararg params: String): String {
            try {
                val url = URL(params[0])
                val urlConnection = url.openConnection()
                urlConnection.readTimeout = 8000
                urlConnection.connectTimeout = 8000
                urlConnection.doOutput = true
                urlConnection.connect()
                val data = (URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(params[1], "UTF-8") + "&"
                        + URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(params[2], "UTF-8"))
                val wr = OutputStreamWriter(urlConnection.getOutputStream())
                wr.write(data)
                wr.flush()
                val inputStream = urlConnection.getInputStream()
                return TranslateStream.streamToString(inputStream)
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return ""
        }

        override fun onPostExecute(response: String) {
            super.onPostExecute(response)
            try {
                val jsonObject = JSONObject(response)
                val status = jsonObject.getInt("status")

                // Status 0 is a failure: PublicFun.OnFailAsyncTask handles the response, and
                // error_code 1003 logs out through the host activity, which must be a MainActivity
                // for the cast to work.
                if (status == 0) {
                    PublicFun.OnFailAsyncTask(context!!, jsonObject)
                    val data = jsonObject.getJSONObject("data")
                    val errorCode = data.getInt("error_code")

                    if (errorCode == 1003) {
                        (activity as MainActivity).FunLogOut()
                    }
                } else {
                    // Any nonzero status is read as success with an array of tiers. Each field is
                    // read with getString, so one missing key throws and leaves the dialog list
                    // unset.
                    val data = jsonObject.getJSONArray("data")
                    val list = ArrayList<RankListObject>()

                    for(i in 0 until data.length()){
                        val data_i = data.getJSONObject(i)

                        val rlo = RankListObject()
                        rlo.id = data_i.getString("id")
                        rlo.name = data_i.getString("name")
                        rlo.min_point = data_i.getString("min_point")
                        rlo.color = data_i.getString("color")
                        rlo.star = data_i.getString("star")

                        list.add(rlo)
                    }

                    // A new adapter replaces any previous one on the dialog's RecyclerView each
                    // time this succeeds.
                    val rla = RankListAdapter(context!!, list)
                    dialog_rank_list!!.findViewById<RecyclerView>(R.id.rank_list_rv).setHasFixedSize(true)
                    dialog_rank_list!!.findViewById<RecyclerView>(R.id.rank_list_rv).layoutManager = LinearLayoutManager(context!!)
                    dialog_rank_list!!.findViewById<RecyclerView>(R.id.rank_list_rv).adapter = rla
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            // Reached after success or after a JSONException, so a failed parse does not leave the
            // screen locked or hidden.
            PublicFun.WindowEnableInteraction(activity)

            ranking_frame!!.visibility = View.VISIBLE
            ranking_pb!!.visibility = View.GONE
        }

    }

    /**
     * Fetches the monthly ranking. Its params are URL, device_id, token, year and month.
     */
    inner class KPIRanking: AsyncTask<String, String, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
            PublicFun.WindowDisableInteraction(activity)

            ranking_frame!!.visibility = View.GONE
            ranking_pb!!.visibility = View.VISIBLE
        }

        override fun doInBackground(vararg params: String): String {
            try {
                val url = URL(params[0])
                val urlConnection = url.openConnection()
                urlConnection.readTimeout = 8000
                urlConnection.connectTimeout = 8000
                urlConnection.doOutput = true
                urlConnection.connect()
                val data = (URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(params[1], "UTF-8") + "&"
                        + URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(params[2], "UTF-8") + "&"
                        + URLEncoder.encode("year", "UTF-8") + "=" + URLEncoder.encode(params[3], "UTF-8") + "&"
                        + URLEncoder.encode("month", "UTF-8") + "=" + URLEncoder.encode(params[4], "UTF-8"))
                val wr = OutputStreamWriter(urlConnection.getOutputStream())
                wr.write(data)
                wr.flush()
                val inputStream = urlConnection.getInputStream()
                return TranslateStream.streamToString(inputStream)
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return ""
        }

        override fun onPostExecute(response: String) {
            super.onPostExecute(response)
            // Clearing before parsing means a failed or unexpected response leaves the list empty
            // rather than showing the previous month.
            kpi_arraylist.clear()

            // On a network error doInBackground returns an empty string, and parsing that as JSON
            // throws; the catch below keeps the screen usable.
            try {
                val jsonObject = JSONObject(response)
                val status = jsonObject.getInt("status")

                if (status == 0) {
                    PublicFun.OnFailAsyncTask(context!!, jsonObject)
                    val data = jsonObject.getJSONObject("data")
                    val errorCode = data.getInt("error_code")

                    if (errorCode == 1003) {
                        (activity as MainActivity).FunLogOut()
                    }
                } else if (status == 1) {
                    // Only status 1 fills the screen, and other nonzero values just leave the
                    // cleared list. "me" holds the current user's profile image URL and rank,
                    // shown as, for example, "No. 5".
                    val data = jsonObject.getJSONObject("data")
                    val me = data.getJSONObject("me")

                    Picasso.get().load(me.getString("profile")).into(ranking_image)
                    ranking_rank!!.text = "No. ${me.getString("rank")}"

                    val others = data.getJSONArray("others")
                    // Declaring the model outside the loop keeps a reference after the loop ends.
                    // With three entries, krm is the third model, and its kpi_arraylist then holds
                    // all three. With none, it is a fresh empty model.
                    var krm = KpiRankingModel()
                    for(i in 0 until others.length()){
                        krm = KpiRankingModel()

                        val data_i = others.getJSONObject(i)
                        krm.id = data_i.getString("id")
                        krm.profile = data_i.getString("profile")
                        krm.name = data_i.getString("name")
                        krm.total_kpi = data_i.getString("total_kpi")
                        krm.position_name = data_i.getString("position_name")

                        kpi_arraylist.add(krm)
                    }

                    krm.kpi_arraylist = kpi_arraylist

                    // The first successful run sets the layout manager and creates the adapter.
                    // Later runs only notify, because they refill the same list instance the
                    // adapter was given.
                    if (ranking_rv!!.adapter != null)
                        ranking_rv!!.adapter!!.notifyDataSetChanged()
                    else{
                        ranking_rv!!.layoutManager = LinearLayoutManager(context!!, LinearLayoutManager.VERTICAL, false)
                        ra = RankingAdapter(context, krm)
                        ranking_rv!!.adapter = ra
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // The adapter is told on every path, since the list was cleared above.
            ranking_rv!!.adapter?.notifyDataSetChanged()

            // Interaction is restored here, after the adapter has been notified, once parsing has
            // finished or failed with a JSONException.
            PublicFun.WindowEnableInteraction(activity)

            // Showing the frame again undoes onPreExecute, even if the other task is still
            // running.
            ranking_frame!!.visibility = View.VISIBLE
            ranking_pb!!.visibility = View.GONE
        }
    }

    /**
     * Kept in the companion, so every instance of the fragment shares the month and year, and the
     * values outlive the fragment's view.
     */
    companion object{
        val c: Calendar = Calendar.getInstance()
        var kpi_month: Int = c.get(Calendar.MONTH)
        var kpi_year: Int = c.get(Calendar.YEAR)
    }

}
