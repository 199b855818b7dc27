/*
 * Shows a list of CompaniesActivityObject items in a RecyclerView, choosing for each item either
 * an empty-result layout or a company row according to the item's type. Binding a company row
 * loads the logo with Picasso, fills in the name and status, and turns the stored "lat,lng" string
 * into a distance through CountDistanceFromLocation and getDistance. Row taps reach onClick, which
 * passes the whole list to the OnCompaniesClickEvent registered through
 * onSetCompaniesAdapterAction. The location_permission_asked flag is shared by all binds, so
 * permissions are requested only in the first bind that finds them missing.
 */
package my.com.fendatra.sales_assistant.Companies.Adapter

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.squareup.picasso.Picasso
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.Object.CompaniesActivityObject
import my.com.fendatra.sales_assistant.R

/**
 * The context is cast to Activity whenever permissions have to be requested, so it must be an
 * Activity if they may be missing.
 */
class CompaniesAdapter(var context: Context, var arrayList: ArrayList<CompaniesActivityObject>, var activity: FragmentActivity?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), View.OnClickListener {
    var companiesClickEvent: OnCompaniesClickEvent? = null
    var position: String? = null
    /**
     * Holds the view most recently inflated in onCreateViewHolder; each new inflation replaces it.
     */
    var view: View? = null
    /**
     * Set to the person_in_charge list of the most recently bound row whose first entry does not
     * have id "0"; pic holds that first entry.
     */
    var pic_position = ArrayList<HashMap<String, String>>()
    var pic = HashMap<String, String>()
    // Set once the location permission has been asked for, so later binds do not ask again.
    var location_permission_asked = false

    fun onSetCompaniesAdapterAction(companiesClickEvent: OnCompaniesClickEvent) {
        this.companiesClickEvent = companiesClickEvent
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        lateinit var holder: RecyclerView.ViewHolder

        // The view type comes from getItemViewType: 0 selects the empty-result layout and any
        // other value selects a company row.
        if (viewType.toString().equals("0")) { // no result
            view = LayoutInflater.from(context).inflate(R.layout.result_empty, parent, false)
            holder = GetLayout2(view!!)
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.activity_companies_rv_row, parent, false)
            holder = GetLayout(view!!)
        }

        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, index: Int) {
        var data: CompaniesActivityObject = arrayList.get(index);

        if (holder is GetLayout) {
            // Every company item must have at least one person_in_charge entry, otherwise get(0)
            // throws.
            if (arrayList.get(index).person_in_charge.get(0).get("id").equals("0")) {
            } else {
                pic_position = arrayList.get(index).person_in_charge
                pic = pic_position.get(0)
            }

            Picasso.get().load(data.logo).into(holder.companies_rv_row_logo)
            holder.companies_rv_row_name.setText(data.name)
            holder.companies_rv_row_status.setText("Status : " + data.status)
            // A blank string or a lone "," is written back into the item as "0.0,0.0", so later
            // binds of the same item see it too. It also keeps the split in
            // CountDistanceFromLocation from failing.
            if (data.latlng.trim().length == 0 || data.latlng.equals(",")) {
                data.latlng = "0.0,0.0"
            }

            // Each bind reads the location service; a missing permission is asked for once per
            // adapter. "0.0,0.0" means no stored point, so no distance is shown.
            var distance: String = (CountDistanceFromLocation(data.latlng))
            // Traced example: "3.1,101.6" with a known location may give "12.35", which becomes
            // "12.35 KM". A "-" is shown unchanged, and the "0.0,0.0" placeholder always shows
            // "-".
            if (data.latlng.equals("0.0,0.0")) {
                distance = "-"
            } else if (!distance.equals("-")) {
                distance += (" KM")
            }
            holder.companies_rv_row_distance.setText(distance)
            holder.companies_rv_row_distance_drawable.setTypeface(PublicFun.tf);
            // The row position is stored as the tag because onClick forwards only the view and the
            // whole list, so the listener reads the tag to find the tapped item.
            holder.companies_rv_row_ll.setTag(index);
            holder.companies_rv_row_ll.setOnClickListener(this)
        } else if(holder is GetLayout2){
            (holder.no_result_button).setVisibility(View.GONE)
        }

    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

    public override fun onClick(v: View) {
        when (v.getId()) {
            R.id.companies_rv_row_ll -> companiesClickEvent?.onCompaniesClick(v, arrayList);
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The type string must parse as an Int, otherwise toInt throws while the list is laid out.
        return arrayList.get(position).type.toInt();
    }


    class GetLayout(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var companies_rv_row_ll: LinearLayout;
        var companies_rv_row_logo: ImageView;
        var companies_rv_row_name: TextView;
        var companies_rv_row_status: TextView;
        var companies_rv_row_distance: TextView;
        var companies_rv_row_distance_drawable: TextView;

        init {
            companies_rv_row_ll = itemView.findViewById(R.id.companies_rv_row_ll);
            companies_rv_row_logo = itemView.findViewById(R.id.companies_rv_row_logo);
            companies_rv_row_distance = itemView.findViewById(R.id.companies_rv_row_distance);
            companies_rv_row_distance_drawable = itemView.findViewById(R.id.companies_rv_row_distance_drawable);
            companies_rv_row_name = itemView.findViewById(R.id.companies_rv_row_name);
            companies_rv_row_status = itemView.findViewById(R.id.companies_rv_row_status);
        }
    }

    class GetLayout2(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var no_result_button: Button

        init {
            no_result_button = itemView.findViewById(R.id.no_result_button);
        }
    }

    interface OnCompaniesClickEvent {
        fun onCompaniesClick(v: View, arrayList: ArrayList<CompaniesActivityObject>);
    }

    /**
     * Splits "lat,lng" on commas, so a string without a comma or with a non-numeric part throws.
     * Returns "-" when permissions are missing or no cached location exists; otherwise it returns
     * the formatted kilometre value from getDistance.
     */
    fun CountDistanceFromLocation(company_latlng: String): String {
        var company_latitude: Double = (company_latlng.split(",").get(0).toDouble())
        var company_longitude: Double = (company_latlng.split(",").get(1).toDouble())

        var locationManager: LocationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // Both permission results are summed, and PERMISSION_GRANTED is 0 while PERMISSION_DENIED
        // is -1, so the sum equals GRANTED only when both permissions are granted. If either is
        // denied, the method requests them once for this adapter and falls through to "-".
        if (ContextCompat.checkSelfPermission(context, PublicFun.permission[3]) + ContextCompat.checkSelfPermission(context, PublicFun.permission[4]) != PackageManager.PERMISSION_GRANTED) {
            // Once the first request has been made, every later bind without permission returns
            // "-" and does not prompt again.
            if (location_permission_asked) {
                return "-"
            }
            location_permission_asked = true
            ActivityCompat.requestPermissions(context as Activity, arrayOf(PublicFun.permission[3], PublicFun.permission[4]), PublicFun.GPS_SETTING_INTENT)

            if (!ActivityCompat.shouldShowRequestPermissionRationale(context as Activity, PublicFun.permission[3]) &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(context as Activity, PublicFun.permission[4])) {

                ActivityCompat.requestPermissions(context as Activity, arrayOf(PublicFun.permission[3], PublicFun.permission[4]), PublicFun.GPS_SETTING_INTENT)
            } else {
                ActivityCompat.requestPermissions(context as Activity, arrayOf(PublicFun.permission[3], PublicFun.permission[4]), PublicFun.GPS_SETTING_INTENT)
            }
        } else {
            // Reads only the cached fix from NETWORK_PROVIDER and does not request a fresh one, so
            // the result is null when nothing is cached.
            var location: Location? = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            if (location != null) {
                var currentLongitude: Double = location.getLongitude()
                var currentLatitude: Double = location.getLatitude()

                return getDistance(LatLng(currentLatitude, currentLongitude), LatLng(company_latitude, company_longitude))
            }
        }
        return "-"
    }

    /**
     * Wraps both points in Location objects so that distanceTo can compute the distance along the
     * earth's surface. The provider labels are just names and are not used in the calculation.
     */
    fun getDistance(latlngA: LatLng, latlngB: LatLng): String {
        val locationA = Location("point A")
        locationA.latitude = latlngA.latitude
        locationA.longitude = latlngA.longitude
        val locationB = Location("point B")
        locationB.latitude = latlngB.latitude
        locationB.longitude = latlngB.longitude
        // distanceTo returns metres as a Float, so dividing by 1000 gives kilometres; for example,
        // 12345.6 m becomes 12.3456.
        val distance = locationA.distanceTo(locationB) / 1000
        // Formats the value to two decimals, so 12.3456 becomes "12.35". The default locale is
        // used, so some locales use a comma as the decimal separator.
        return String.format("%.2f", distance)
    }
}
