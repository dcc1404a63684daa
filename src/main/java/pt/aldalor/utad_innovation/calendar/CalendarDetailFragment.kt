/*
 * Detail screen for one calendar event. The base DetailFragment reads the "id" argument and looks
 * the row up through the calendar DAO. When the row is found, setContent adds the event's title
 * and location to the shared date, description and image.
 */
package pt.aldalor.utad_innovation.calendar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.utad_innovation.App
import pt.aldalor.utad_innovation.R
import pt.aldalor.utad_innovation.lists.small_rows_list.DetailFragment

/**
 * One calendar event, given by the "id" and "theme" arguments.
 */
class CalendarDetailFragment : DetailFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            detailView(inflater, container) { App.instance.database.calendarDao.queryForId(it) }

    override fun setContent(rootView: View) {
        super.setContent(rootView)
        // The cast holds because the lookup uses the calendar DAO, and setContent is reached only
        // when that lookup found an item.
        val event = item as CalendarItem
        rootView.findViewById<TextView>(R.id.title_main).text = event.title
        rootView.findViewById<TextView>(R.id.subtitle).text = event.location
    }
}
