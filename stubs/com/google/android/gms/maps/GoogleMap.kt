// Stand-in for com.google.android.gms:play-services-maps GoogleMap: a map model that keeps its markers, camera, settings and click listeners, with no tiles drawn.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sinh

/**
 * Camera changes take effect at once. A click on the map's view (see [SupportMapFragment]) is
 * turned into a LatLng with the Web Mercator projection around the camera target at the camera
 * zoom; it goes to the marker-click listener when it falls on a marker, else to the map-click
 * listener.
 */
class GoogleMap internal constructor() {

    fun interface OnMapClickListener {
        fun onMapClick(latLng: LatLng)
    }

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    private val markers = ArrayList<Marker>()
    private var mapClickListener: OnMapClickListener? = null
    private var markerClickListener: OnMarkerClickListener? = null
    private var currentMapType = MAP_TYPE_NORMAL

    var cameraPosition: CameraPosition = CameraPosition(LatLng(0.0, 0.0), MIN_ZOOM)
        private set

    val uiSettings: UiSettings = UiSettings()

    var isMyLocationEnabled: Boolean = false

    var mapType: Int
        get() = currentMapType
        @JvmName("assignMapType")
        set(value) {
            currentMapType = value
        }

    fun setMapType(type: Int) {
        currentMapType = type
    }

    fun addMarker(options: MarkerOptions): Marker {
        val position = requireNotNull(options.markerPosition) { "a marker needs a position" }
        val marker = Marker(this, position, options.markerTitle)
        markers.add(marker)
        return marker
    }

    internal fun removeMarker(marker: Marker) {
        markers.remove(marker)
    }

    fun clear() {
        markers.clear()
    }

    fun moveCamera(update: CameraUpdate) {
        val next = update.apply(cameraPosition)
        cameraPosition = CameraPosition(next.target, next.zoom.coerceIn(MIN_ZOOM, MAX_ZOOM))
    }

    fun animateCamera(update: CameraUpdate) {
        moveCamera(update)
    }

    fun setOnMapClickListener(listener: OnMapClickListener?) {
        mapClickListener = listener
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    /** A click at ([x], [y]) px in a map view of [width] x [height] px at the given screen [density]. */
    internal fun click(x: Float, y: Float, width: Int, height: Int, density: Float) {
        val worldSize = TILE_SIZE * density * 2.0.pow(cameraPosition.zoom.toDouble())
        val center = project(cameraPosition.target, worldSize)
        val px = center[0] + (x - width / 2.0)
        val py = center[1] + (y - height / 2.0)

        val hitRadius = MARKER_HIT_RADIUS_DP * density
        var hit: Marker? = null
        var best = Double.MAX_VALUE
        for (marker in markers.asReversed()) {
            val p = project(marker.position, worldSize)
            val d = hypot(p[0] - px, p[1] - py)
            if (d <= hitRadius && d < best) {
                hit = marker
                best = d
            }
        }
        if (hit != null) {
            markerClickListener?.onMarkerClick(hit)
            return
        }
        mapClickListener?.onMapClick(unproject(px, py, worldSize))
    }

    private fun project(latLng: LatLng, worldSize: Double): DoubleArray {
        val x = (latLng.longitude + 180.0) / 360.0 * worldSize
        val s = sin(latLng.latitude * PI / 180.0).coerceIn(-0.9999, 0.9999)
        val y = (0.5 - ln((1 + s) / (1 - s)) / (4 * PI)) * worldSize
        return doubleArrayOf(x, y)
    }

    private fun unproject(x: Double, y: Double, worldSize: Double): LatLng {
        val lng = x / worldSize * 360.0 - 180.0
        val n = PI - 2.0 * PI * y / worldSize
        val lat = atan(sinh(n)) * 180.0 / PI
        return LatLng(lat, lng)
    }

    companion object {
        const val MAP_TYPE_NORMAL = 1

        private const val TILE_SIZE = 256.0
        private const val MIN_ZOOM = 2f
        private const val MAX_ZOOM = 21f
        private const val MARKER_HIT_RADIUS_DP = 24f
    }
}
