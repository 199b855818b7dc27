// Stand-in for com.google.android.gms:play-services-maps OnMapReadyCallback: receives the map once it is ready.
package com.google.android.gms.maps

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}
