// Stand-in for com.google.android.gms:play-services-maps UiSettings: the map's gesture switches.
package com.google.android.gms.maps

class UiSettings internal constructor() {
    private var allGesturesEnabled = true

    fun setAllGesturesEnabled(enabled: Boolean) {
        allGesturesEnabled = enabled
    }
}
