// Stand-in for com.google.android.gms:play-services-maps CameraUpdateFactory: builds camera updates.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng

/**
 * Works before any map exists, unlike Google's factory, which throws until maps are initialized.
 */
object CameraUpdateFactory {
    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float): CameraUpdate =
        CameraUpdate { CameraPosition(latLng, zoom) }

    @JvmStatic
    fun newCameraPosition(cameraPosition: CameraPosition): CameraUpdate =
        CameraUpdate { cameraPosition }
}
