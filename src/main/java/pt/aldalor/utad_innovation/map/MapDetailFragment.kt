/*
 * Detail screen for one interest point. DetailFragment reads the "id" argument and looks the point
 * up through the interest-points DAO. When the point is found, setContent adds its title and its
 * distance text to the shared date, description and image.
 */
package pt.aldalor.utad_innovation.map

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.utad_innovation.App
import pt.aldalor.utad_innovation.R
import pt.aldalor.utad_innovation.lists.small_rows_list.DetailFragment

/**
 * One interest point, given by the "id" and "theme" arguments.
 */
class MapDetailFragment : DetailFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            detailView(inflater, container) { App.instance.database.interestPointsDao.queryForId(it) }

    override fun setContent(rootView: View) {
        super.setContent(rootView)
        val point = item as InterestPoint
        rootView.findViewById<TextView>(R.id.title_main).text = point.title
        // A point with no distance gets an empty subtitle rather than a number.
        rootView.findViewById<TextView>(R.id.subtitle).text = Maps.distanceText(point.distance)
    }
}
