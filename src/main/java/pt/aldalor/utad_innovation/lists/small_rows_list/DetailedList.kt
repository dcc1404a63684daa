/*
 * Shows the info items of the category named by the "INFO_THEME" argument inside a child
 * ListFragment, under a navigation bar titled with that category. Items are fetched without a
 * limit, ordered by InfoItem.ORDER_VALUE, and handed to the list as an ArrayList.
 */
package pt.aldalor.utad_innovation.lists.small_rows_list

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.utad_innovation.App
import pt.aldalor.utad_innovation.R
import pt.aldalor.utad_innovation.Utils

/**
 * The infos of the "INFO_THEME" argument, in their order, as one list.
 */
class DetailedList : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.detailed_list, container, false)
        // Both !! throw if the fragment has no arguments or no INFO_THEME.
        val theme = arguments!!.getString("INFO_THEME")!!
        Utils.navigationBar(v, theme, activity!!)
        // After recreation the child fragment manager restores the existing ListFragment, so the
        // query and the transaction run only on first creation.
        if (savedInstanceState == null) {
            val items = App.instance.database.getInfoItemsFiltered(InfoItem.CATEGORY, theme, DBHelper.NO_LIMIT, InfoItem.ORDER_VALUE, true)
            childFragmentManager.beginTransaction()
                    .replace(R.id.list_container, ListFragment.newInstance(ArrayList(items), theme))
                    .commit()
        }
        return v
    }
}
