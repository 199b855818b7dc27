// Stand-in for com.google.android.gms:play-services-maps Marker: a marker kept by its GoogleMap until removed.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Marker internal constructor(
    private val map: GoogleMap,
    var position: LatLng,
    var title: String?
) {
    var isDraggable: Boolean = false

    /** Takes the marker off its map. */
    fun remove() {
        map.removeMarker(this)
    }
}
