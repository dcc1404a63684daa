/*
 * Lists calendar events in the shared item list under the calendar label. Each row reads "date -
 * location", and a tap opens a CalendarDetailFragment for that row.
 */
package pt.aldalor.utad_innovation.calendar

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import pt.aldalor.utad_innovation.App
import pt.aldalor.utad_innovation.R
import pt.aldalor.utad_innovation.Utils

/**
 * The programme: every calendar event by start time; a row opens its detail.
 */
class CalendarMain : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A null result becomes an empty list, so the screen still builds, with no rows.
        val events = App.instance.database.getCurrentCalendarEvents(-1).orEmpty()
        return Utils.itemList(this, inflater, container, getString(R.string.calendar_label), events,
                { it.formatedDate + " - " + it.location }) { CalendarDetailFragment() }
    }
}
