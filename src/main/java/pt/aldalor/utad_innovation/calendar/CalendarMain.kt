package pt.aldalor.utad_innovation.calendar

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.SimpleAdapter

import pt.aldalor.utad_innovation.App
import pt.aldalor.utad_innovation.MainActivity
import pt.aldalor.utad_innovation.R
import pt.aldalor.utad_innovation.Utils

/**
 * The programme: every calendar event by start time; a row opens its detail.
 */
class CalendarMain : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.simple_list, container, false)
        val title = getString(R.string.calendar_label)
        Utils.navigationBar(v, title, activity!!)
        val events = App.instance.database.getCurrentCalendarEvents(-1).orEmpty()
        val rows = events.map { mapOf("title" to it.title, "subtitle" to it.formatedDate + " - " + it.location) }
        val list = v.findViewById<ListView>(R.id.list_view)
        list.adapter = SimpleAdapter(activity, rows, R.layout.list_row, arrayOf("title", "subtitle"), intArrayOf(R.id.title, R.id.subtitle))
        list.setOnItemClickListener { _, _, position, _ ->
            val detail = CalendarDetailFragment()
            detail.arguments = Bundle().apply {
                putString("theme", title)
                putInt("id", events[position].id)
            }
            (activity as MainActivity).performTransaction(detail)
        }
        return v
    }
}
