package pt.aldalor.utad_innovation.map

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
 * The event's interest points, nearest first; a row opens its detail.
 */
class Maps : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.simple_list, container, false)
        val title = getString(R.string.map)
        Utils.navigationBar(v, title, activity!!)
        val points = App.instance.database.getPOIs(0)
        val rows = points.map { mapOf("title" to it.title, "subtitle" to distanceText(it.distance)) }
        val list = v.findViewById<ListView>(R.id.list_view)
        list.adapter = SimpleAdapter(activity, rows, R.layout.list_row, arrayOf("title", "subtitle"), intArrayOf(R.id.title, R.id.subtitle))
        list.setOnItemClickListener { _, _, position, _ ->
            val detail = MapDetailFragment()
            detail.arguments = Bundle().apply {
                putString("theme", title)
                putInt("id", points[position].id)
            }
            (activity as MainActivity).performTransaction(detail)
        }
        return v
    }

    companion object {
        fun distanceText(distance: Double?) = if (distance == null) "" else "${distance.toInt()} m"
    }
}
