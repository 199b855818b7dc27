/*
 * Shows where the company is: its address, its distance in kilometres and a fixed Google map with
 * a marker on it, all read from the static CompaniesViewActivity.obj. onCreateView fills the text
 * and asks the nested SupportMapFragment for its map asynchronously. When the map is ready,
 * onMapReady places the marker and moves the camera to it.
 */
package my.com.fendatra.sales_assistant.Companies.CompanyView

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import my.com.fendatra.sales_assistant.General.PublicFun
import my.com.fendatra.sales_assistant.R

class CompaniesViewLocationFragment : Fragment(), OnMapReadyCallback {
    var view_location_map_drawable: TextView? = null
    var view_location_address: TextView? = null
    var view_location_distance: TextView? = null

    var view_location_google_map: SupportMapFragment? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        var view = inflater.inflate(
            R.layout.companies_view_location_fragment, container, false
        )

        view_location_map_drawable = view.findViewById(R.id.view_location_map_drawable)
        view_location_address = view.findViewById(R.id.view_location_address)
        view_location_distance = view.findViewById(R.id.view_location_distance)

        view_location_address!!.setText(CompaniesViewActivity.obj.address)
        // For example, a distance of "3.2" is shown as "Distance: 3.2 KM".
        view_location_distance!!.setText("Distance: "+CompaniesViewActivity.obj.distance+" KM")

        view_location_map_drawable!!.typeface = PublicFun.tf

        // The layout must contain a SupportMapFragment with this id, otherwise the cast throws.
        view_location_google_map = childFragmentManager.findFragmentById(R.id.view_location_google_map) as SupportMapFragment
        view_location_google_map!!.getMapAsync(this)

        return view
    }

    override fun onMapReady(googleMap: GoogleMap) {
        googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
        // With all gestures disabled, the user cannot pan, zoom or rotate the map.
        googleMap.uiSettings.setAllGesturesEnabled(false)

        // latlng must be "lat,lng". For example, "3.139,101.686" gives 3.139 and 101.686. A
        // missing comma or a non-numeric part throws.
        var lat = CompaniesViewActivity.obj.latlng.split(",")[0].toDouble()
        var lng = CompaniesViewActivity.obj.latlng.split(",")[1].toDouble()
        var latLng = LatLng(lat, lng)
        googleMap.addMarker(MarkerOptions().position(latLng).title(CompaniesViewActivity.obj.name))
        // Moves the camera with an animation to the marker at zoom level 15.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15F))
    }
}
