/*
 * Lists interest points in the shared item list under the map label. Each row shows the point's
 * distance in whole metres, and a tap opens a MapDetailFragment.
 */
package pt.aldalor.utad_innovation.map

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import pt.aldalor.utad_innovation.App
import pt.aldalor.utad_innovation.R
import pt.aldalor.utad_innovation.Utils

/**
 * The event's interest points, nearest first; a row opens its detail.
 */
class Maps : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            Utils.itemList(this, inflater, container, getString(R.string.map), App.instance.database.getPOIs(0),
                    { distanceText(it.distance) }) { MapDetailFragment() }

    companion object {
        /**
         * toInt truncates toward zero, so 12.9 gives "12 m"; null gives an empty string.
         */
        fun distanceText(distance: Double?) = if (distance == null) "" else "${distance.toInt()} m"
    }
}
