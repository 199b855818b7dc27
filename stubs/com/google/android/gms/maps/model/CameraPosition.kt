// Stand-in for com.google.android.gms:play-services-maps CameraPosition: the point the camera looks at and its zoom.
package com.google.android.gms.maps.model

/**
 * Has no tilt or bearing, and equals compares identity, unlike Google's CameraPosition.
 */
class CameraPosition(val target: LatLng, val zoom: Float) {

    class Builder {
        private var target: LatLng? = null
        private var zoom = 0f

        fun target(location: LatLng): Builder {
            target = location
            return this
        }

        fun zoom(zoom: Float): Builder {
            this.zoom = zoom
            return this
        }

        fun build(): CameraPosition =
            CameraPosition(requireNotNull(target) { "target must not be null" }, zoom)
    }

    override fun toString(): String = "CameraPosition(target=$target, zoom=$zoom)"
}
