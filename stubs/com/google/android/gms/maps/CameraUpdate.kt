// Stand-in for com.google.android.gms:play-services-maps CameraUpdate: a change applied to a map's camera position.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition

class CameraUpdate internal constructor(internal val apply: (CameraPosition) -> CameraPosition)
