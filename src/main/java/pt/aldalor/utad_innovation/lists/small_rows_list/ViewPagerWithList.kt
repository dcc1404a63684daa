/*
 * Splits the info items of the "INFO_THEME" category into pages by subcategory. Items are fetched
 * once, the distinct subcategories become the pager's pages and titles, and each page is a
 * ListFragment holding only its own subcategory's items. The adapter keeps the fetched list, so
 * pages built later filter the same data.
 */
package pt.aldalor.utad_innovation.lists.small_rows_list

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.utad_innovation.App
import pt.aldalor.utad_innovation.R
import pt.aldalor.utad_innovation.Utils

/**
 * The infos of the "INFO_THEME" argument, one page per subcategory.
 */
class ViewPagerWithList : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.view_pager_with_list, container, false)
        val theme = arguments!!.getString("INFO_THEME")!!
        Utils.navigationBar(v, theme, activity!!)
        val items = App.instance.database.getInfoItemsFiltered(InfoItem.CATEGORY, theme, DBHelper.NO_LIMIT, InfoItem.ORDER_VALUE, true)
        // distinct keeps first-appearance order. For example, subcategories A, B, A, C give pages
        // A, B, C; an empty category gives zero pages.
        val subcategories = items.map { it.subcategory }.distinct()
        // FragmentStatePagerAdapter on the child manager keeps the pages tied to this fragment. It
        // may destroy off-screen pages and rebuild them later through getItem.
        v.findViewById<ViewPager>(R.id.pager).adapter = object : FragmentStatePagerAdapter(childFragmentManager) {
            override fun getCount() = subcategories.size

            override fun getItem(position: Int): Fragment {
                val subcategory = subcategories[position]
                // Each page filters the full list again, so an item lands on exactly the page
                // whose subcategory equals its own.
                return ListFragment.newInstance(ArrayList(items.filter { it.subcategory == subcategory }), theme, subcategory, null, null)
            }

            override fun getPageTitle(position: Int) = subcategories[position]
        }
        return v
    }
}
