/*
 * Shows the requests to track the sales person's location and lets them decline one. The list is
 * loaded by GetTrackingRequest; DeclineTrackingRequest removes the declined row and clears the
 * drawer's "!" badge through MainActivity. Every request is a form-encoded POST with device_id and
 * token, and server error_code 1003 logs the user out.
 */
package my.com.fendatra.sales_assistant.TrackingRequest

import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.IOException
import java.io.OutputStreamWriter
import java.net.MalformedURLException
import java.net.URL
import java.net.URLConnection
import java.net.URLEncoder
import java.util.ArrayList
import java.util.HashMap
import my.com.fendatra.sales_assistant.General.MainActivity
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.General.TranslateStream
import my.com.fendatra.sales_assistant.R
import my.com.fendatra.sales_assistant.TrackingRequest.Adapter.TrackingRequestsAdapter
import org.json.JSONObject

/**
 * Fragment that serves as its own refresh listener and as the adapter's decline callback.
 */
class TrackingRequests : Fragment(), SwipeRefreshLayout.OnRefreshListener,
    TrackingRequestsAdapter.TrackingRequestEvent {

    /**
     * Views are looked up in onCreateView and then used with !! by the tasks, so tasks must only
     * run while the view exists.
     */
    var tracking_requests_pb: ProgressBar? = null
    var tracking_requests_rv: RecyclerView? = null
    var trackingRequestsAdapter: TrackingRequestsAdapter? = null
    var tracking_requests_srl: SwipeRefreshLayout? = null

    /**
     * The same list instance is handed to TrackingRequestsAdapter in onCreateView, and the tasks
     * refill it rather than replace it, so notifyDataSetChanged sees the new rows.
     */
    var tracking_requests_arraylist: ArrayList<HashMap<String, String>> = arrayListOf()

    // The row index taken from a clicked decline button's tag
    var position: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.tracking_requests, container, false)

        tracking_requests_rv = view.findViewById(R.id.tracking_requests_rv)
        tracking_requests_pb = view.findViewById(R.id.tracking_requests_pb)
        tracking_requests_srl = view.findViewById(R.id.tracking_requests_srl)

        tracking_requests_rv!!.setHasFixedSize(true)
        tracking_requests_rv!!.layoutManager = LinearLayoutManager(context)
        trackingRequestsAdapter = TrackingRequestsAdapter(requireContext(), tracking_requests_arraylist)
        tracking_requests_rv!!.adapter = trackingRequestsAdapter
        trackingRequestsAdapter!!.onSetTrackingRequestAction(this)

        tracking_requests_srl!!.setOnRefreshListener(this)

        GetTrackingRequestFun()

        return view
    }

    /**
     * The swipe indicator is turned off right away, since progress is shown by
     * tracking_requests_pb while the task runs.
     */
    override fun onRefresh() {
        GetTrackingRequestFun()
        tracking_requests_srl!!.isRefreshing = false
    }

    fun GetTrackingRequestFun() {
        GetTrackingRequest().execute(
            PublicFun.api_link + "sales_person/tracking-requests",
            PublicFun.device_id,
            PublicFun.token
        )
    }

    /**
     * Fetches the pending tracking requests and rebuilds tracking_requests_arraylist. The window
     * is locked while it runs and unlocked in onPostExecute.
     */
    inner class GetTrackingRequest : AsyncTask<String, String, String>() {
        override fun onPreExecute() {
            super.onPreExecute()

            PublicFun.WindowDisableInteraction(activity)

            tracking_requests_pb!!.visibility = View.VISIBLE
            tracking_requests_rv!!.visibility = View.GONE
        }

        /**
         * params are, in order: URL, device_id, token.
         */
        override fun doInBackground(vararg params: String): String {
            var response = ""

            try {
                val url = URL(params[0])
                val conn: URLConnection = url.openConnection()
                conn.readTimeout = 8000
                conn.connectTimeout = 8000
                conn.doOutput = true
                conn.connect()

                val data = URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(params[1], "UTF-8") + "&" +
                        URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(params[2], "UTF-8")
                val wr = OutputStreamWriter(conn.outputStream)
                wr.write(data)
                wr.flush()

                response = TranslateStream.streamToString(conn.inputStream)
            } catch (ex: MalformedURLException) {
                ex.printStackTrace()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }

            return response
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            tracking_requests_arraylist.clear()

            val root = JSONObject(result)

            if (root.getInt("status") == 0) {

                PublicFun.OnFailAsyncTask(requireContext(), root)

                val data = root.getJSONObject("data")
                if (data.getInt("error_code") == 1003) {
                    (activity as MainActivity).FunLogOut()
                }
            } else {

                val data = root.getJSONObject("data")

                val tracking_requests = data.getJSONArray("tracking_requests")
                for (i in 0 until tracking_requests.length()) {
                    val jsonObject = tracking_requests.getJSONObject(i)

                    val map = HashMap<String, String>()

                    map["id"] = jsonObject.getString("id")
                    map["name"] = jsonObject.getString("name")
                    map["profile"] = jsonObject.getString("profile")
                    map["created_at"] = jsonObject.getString("created_at")
                    // Type "1" marks a real request row, as opposed to the type "0" entry added
                    // when there is no request.
                    map["type"] = "1"

                    tracking_requests_arraylist.add(map)
                }

                if (tracking_requests.length() == 0) {
                    val map = HashMap<String, String>()
                    map["type"] = "0"
                    tracking_requests_arraylist.add(map)
                }

                if (trackingRequestsAdapter != null) {
                    trackingRequestsAdapter!!.notifyDataSetChanged()
                }
            }

            PublicFun.WindowEnableInteraction(activity)

            tracking_requests_pb!!.visibility = View.GONE
            tracking_requests_rv!!.visibility = View.VISIBLE
        }
    }

    /**
     * The decline button carries its row index as a tag; that index picks the request whose id is
     * sent.
     */
    override fun onDeclineClick(mView: View?) {
        position = mView!!.tag.toString()

        val request = tracking_requests_arraylist[position.toInt()]

        DeclineTrackingRequest(position.toInt()).execute(
            PublicFun.api_link + "sales_person/tracking-request/decline",
            PublicFun.device_id,
            PublicFun.token,
            request["id"]!!
        )
    }

    /**
     * Declines one request and, on success, removes its row, whose index is row.
     */
    inner class DeclineTrackingRequest(var row: Int) : AsyncTask<String, String, String>() {

        override fun onPreExecute() {
            super.onPreExecute()

            PublicFun.WindowDisableInteraction(activity)

            tracking_requests_pb!!.visibility = View.VISIBLE
            tracking_requests_rv!!.visibility = View.GONE
        }

        /**
         * params are, in order: URL, device_id, token, id.
         */
        override fun doInBackground(vararg params: String): String {
            var response = ""

            try {
                val url = URL(params[0])
                val conn: URLConnection = url.openConnection()
                conn.readTimeout = 8000
                conn.connectTimeout = 8000
                conn.doOutput = true
                conn.connect()

                val data = URLEncoder.encode("device_id", "UTF-8") + "=" + URLEncoder.encode(params[1], "UTF-8") + "&" +
                        URLEncoder.encode("token", "UTF-8") + "=" + URLEncoder.encode(params[2], "UTF-8") + "&" +
                        URLEncoder.encode("id", "UTF-8") + "=" + URLEncoder.encode(params[3], "UTF-8")
                val wr = OutputStreamWriter(conn.outputStream)
                wr.write(data)
                wr.flush()

                response = TranslateStream.streamToString(conn.inputStream)
            } catch (ex: MalformedURLException) {
                ex.printStackTrace()
            } catch (ex: IOException) {
                ex.printStackTrace()
            }

            return response
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            val root = JSONObject(result)

            if (root.getInt("status") == 0) {

                PublicFun.OnFailAsyncTask(requireContext(), root)

                val data = root.getJSONObject("data")
                if (data.getInt("error_code") == 1003) {
                    (activity as MainActivity).FunLogOut()
                }
            } else {

                Toast.makeText(requireContext(), "Declined", Toast.LENGTH_SHORT).show()

                tracking_requests_arraylist.removeAt(row)

                if (tracking_requests_arraylist.isEmpty()) {
                    val map = HashMap<String, String>()
                    map["type"] = "0"
                    tracking_requests_arraylist.add(map)
                }

                // A full notify rebinds every row, so the decline buttons below the removed row
                // get their new index tags.
                trackingRequestsAdapter!!.notifyDataSetChanged()

                (activity as MainActivity).AfterDecline()
            }

            PublicFun.WindowEnableInteraction(activity)

            tracking_requests_pb!!.visibility = View.GONE
            tracking_requests_rv!!.visibility = View.VISIBLE
        }
    }
}
