// Stand-in for com.google.android.gms:play-services-maps SupportMapFragment: a Fragment whose view is a plain View and whose map is ready at once.
package com.google.android.gms.maps

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * The view draws no map. A click on it (a tap, or performClick(), which counts as a tap at the
 * centre) is delivered to the map as a click at that point.
 */
open class SupportMapFragment : Fragment() {

    private val map = GoogleMap()

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = View(inflater.context)
        view.setBackgroundColor(MAP_BACKGROUND)
        var downX = Float.NaN
        var downY = Float.NaN
        view.setOnTouchListener { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                downX = event.x
                downY = event.y
            }
            false
        }
        view.setOnClickListener { v ->
            val x = if (downX.isNaN()) v.width / 2f else downX
            val y = if (downY.isNaN()) v.height / 2f else downY
            downX = Float.NaN
            downY = Float.NaN
            map.click(x, y, v.width, v.height, v.resources.displayMetrics.density)
        }
        return view
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        callback.onMapReady(map)
    }

    private companion object {
        const val MAP_BACKGROUND = 0xFFE8E4DC.toInt()
    }
}
