// Stand-in for com.google.android.gms:play-services-maps MarkerOptions: the position and title of a marker to add.
package com.google.android.gms.maps.model

class MarkerOptions {
    internal var markerPosition: LatLng? = null
    internal var markerTitle: String? = null

    fun position(latLng: LatLng): MarkerOptions {
        markerPosition = latLng
        return this
    }

    fun title(title: String?): MarkerOptions {
        markerTitle = title
        return this
    }
}
