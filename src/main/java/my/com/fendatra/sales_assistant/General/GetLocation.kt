/*
 * Lets the user pick a point on a Google map and hands it back to the calling activity as a
 * result. onCreate loads the layout and asks for the map; onMapReady then checks the GPS provider
 * and location permissions, moves the camera and registers the click listeners. Each map tap
 * stores the point and its geocoded address in latlng and address and redraws a single marker.
 * Submit copies those into intent_result as "lat", "lng" and "address" strings with RESULT_OK;
 * cancel, back and cancelling the GPS dialog all finish with RESULT_CANCELED.
 */
package my.com.fendatra.sales_assistant.General

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.Geocoder
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import java.io.IOException
import java.util.Locale

import my.com.fendatra.sales_assistant.General.PublicFun.GPS_SETTING_INTENT
import my.com.fendatra.sales_assistant.General.PublicFun.permission
import my.com.fendatra.sales_assistant.R

class GetLocation : AppCompatActivity(),
    OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener,
    View.OnClickListener, DialogInterface.OnCancelListener {
    /**
     * Set in onMapClick together with latlng, so it is non-null whenever latlng is.
     */
    var address: String? = null
    var gMap: GoogleMap? = null
    var manager: LocationManager? = null
    var map_fragment: SupportMapFragment? = null
    var marker: Marker? = null
    /**
     * Camera target that onMapReady uses unless it reads a last known position.
     */
    val longitude = 102.052002
    val latitude = 3.3818237
    /**
     * Every exit path shares this one result intent, so it carries extras only after a submit with
     * a tapped point.
     */
    val intent_result = Intent()
    /**
     * Null until the first map tap; submit checks it to choose between RESULT_OK and
     * RESULT_CANCELED.
     */
    var latlng: LatLng? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.location_get)
        map_fragment = supportFragmentManager.findFragmentById(R.id.location_map_fragment)
                as SupportMapFragment
        // onMapReady runs once the map has loaded, and gMap stays null until then.
        map_fragment!!.getMapAsync(this)
        val cancel = findViewById<TextView>(R.id.location_get_cancel)
        cancel.setOnClickListener(this)
        val submit = findViewById<TextView>(R.id.location_get_submit)
        submit.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.location_get_cancel -> {
                setResult(RESULT_CANCELED, intent_result)
                finish()
            }
            R.id.location_get_submit -> {
                if (latlng != null) {
                    // The coordinates are sent as strings, so the caller has to parse them back
                    // into doubles.
                    intent_result.putExtra("lat", latlng!!.latitude.toString())
                    intent_result.putExtra("lng", latlng!!.longitude.toString())
                    intent_result.putExtra("address", address.toString())
                    setResult(RESULT_OK, intent_result)
                } else setResult(RESULT_CANCELED, intent_result)
                this.finish()
            }
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        gMap = googleMap
        manager = getSystemService(LOCATION_SERVICE) as LocationManager
        var lat = latitude
        var lng = longitude
        // This local shadows the latlng field, so a position read here only steers the camera and
        // never becomes the value that submit returns.
        var latlng = LatLng(lat, lng)
        // When the GPS provider is disabled the settings dialog is shown, but the method still
        // goes on to the permission check and the camera setup below.
        if (!manager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps()
        } else {
            val fine_permission = this.let { ContextCompat.checkSelfPermission(it, permission[3]) }
            val coarse_permission = this.let { ContextCompat.checkSelfPermission(it, permission[4]) }
            // PERMISSION_GRANTED is 0 and a denial is -1, so the sum is 0 only when both are
            // granted; one denial gives -1 and two give -2.
            if (coarse_permission + fine_permission != PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(permission[3], permission[4]), GPS_SETTING_INTENT
                )
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission[3]) || ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        permission[4]
                    )
                ) {

                    ActivityCompat.requestPermissions(
                        this, arrayOf(permission[3], permission[4]),
                        GPS_SETTING_INTENT
                    )
                } else ActivityCompat.requestPermissions(
                    this, arrayOf(permission[3], permission[4]),
                    GPS_SETTING_INTENT
                )
            } else {
                // The last fix comes from the network provider, although the check above is on
                // GPS. It can be null, in which case the default point stays.
                val location = manager!!.getLastKnownLocation(
                    LocationManager.NETWORK_PROVIDER
                )
                // Without a last known fix the default position is kept
                if (location != null) {
                    lat = location.latitude
                    lng = location.longitude
                    latlng = LatLng(lat, lng)
                    // Zoom 1 shows the whole world; the zoom 12 animation at the end of this
                    // method follows it and targets the same point.
                    val update = CameraUpdateFactory.newLatLngZoom(latlng, 1f)
                    gMap!!.animateCamera(update)
                }
            }
        }

        val fine_permission = this.let { ContextCompat.checkSelfPermission(it, permission[3]) }
        val coarse_permission = this.let { ContextCompat.checkSelfPermission(it, permission[4]) }
        // The check is repeated here because the GPS-disabled branch above never made it. The
        // my-location layer is only switched on when both permissions are granted.
        if (coarse_permission + fine_permission != PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(
                this,
                arrayOf(permission[3], permission[4]), GPS_SETTING_INTENT
            )
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission[3]) || ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    permission[4]
                )
            ) {
                ActivityCompat.requestPermissions(
                    this, arrayOf(permission[3], permission[4]),
                    GPS_SETTING_INTENT
                )
            } else ActivityCompat.requestPermissions(
                this, arrayOf(permission[3], permission[4]),
                GPS_SETTING_INTENT
            )
        } else {
            // The my-location layer needs location permission at runtime, so it is only set in the
            // granted branch.
            gMap!!.isMyLocationEnabled = true
        }
        val cameraPosition = CameraPosition.Builder()
            .target(latlng)
            .zoom(12f)
            .build() // Creates a CameraPosition from the builder
        gMap!!.setMapType(GoogleMap.MAP_TYPE_NORMAL)
        gMap!!.uiSettings.setAllGesturesEnabled(true)
        // Taps reach onMapClick and onMarkerClick only from here on; before this, no point can be
        // picked.
        gMap!!.setOnMapClickListener(this)
        gMap!!.setOnMarkerClickListener(this)
        gMap!!.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
    }

    override fun onMapClick(latLng: LatLng) {
        latlng = latLng
        // The address is looked up at tap time, so it always belongs to the last tapped point.
        address = getAddress(latLng.latitude, latLng.longitude)
        if (marker == null) {
            marker = gMap!!.addMarker(MarkerOptions().position(latLng))
            marker!!.isDraggable = true
        } else {

            // The old marker is removed before the new one is added, so the map holds at most one
            // marker.
            marker!!.remove()
            marker = gMap!!.addMarker(MarkerOptions().position(latLng))
        }
        // Applied again so that the replacement marker from the else branch is draggable as well.
        marker!!.isDraggable = true
    }

    /**
     * Returning true consumes the tap, so the map neither opens an info window nor centres on the
     * marker.
     */
    override fun onMarkerClick(marker: Marker): Boolean {
        return true
    }


    /**
     * Returns only the first line of the first match, in English; no result, or a lookup that fails
     * (e.g. offline), gives "".
     */
    fun getAddress(lat: Double, lng: Double): String {
        val geocoder = Geocoder(this, Locale.ENGLISH)
        val list_address = try {
            geocoder.getFromLocation(lat, lng, 1)
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
        return if (!list_address.isNullOrEmpty()) {
            list_address[0].getAddressLine(0)
        } else ""
    }


    override fun onBackPressed() {
        setResult(RESULT_CANCELED, intent_result)
        finish()
    }

    /**
     * Offers the system location settings screen. NO only closes the dialog and leaves the map
     * open, while cancelling it ends the activity through onCancel.
     */
    private fun buildAlertMessageNoGps() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Ask for change GPS setting")
            .setMessage("To get your current location")
            .setPositiveButton(
                "YES"
            ) { dialog, which ->
                startActivityForResult(
                    Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    GPS_SETTING_INTENT
                )
            }
            .setNegativeButton(
                "NO"
            ) { dialog, which -> dialog.dismiss() }
            .setOnCancelListener(this)
        builder.show()
    }


    /**
     * Cancelling the GPS dialog ends the whole picker with RESULT_CANCELED.
     */
    override fun onCancel(dialog: DialogInterface?) {
        dialog!!.dismiss()
        setResult(RESULT_CANCELED, intent_result)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Returning from the location settings screen changes nothing here: onMapReady does not
        // run again, so the camera is not moved to a new fix.
        when (requestCode) {
            PublicFun.GPS_SETTING_INTENT -> {}
        }
    }
}
