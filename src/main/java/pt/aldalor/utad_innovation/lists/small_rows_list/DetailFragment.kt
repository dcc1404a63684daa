package pt.aldalor.utad_innovation.lists.small_rows_list

import android.app.Activity
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.utad_innovation.App
import pt.aldalor.utad_innovation.R
import pt.aldalor.utad_innovation.Utils

/**
 * Base of the detail screens: the theme is the top bar's title and item the row shown.
 */
abstract class DetailFragment : Fragment() {

    var theme: String? = null

    var item: Item? = null

    /**
     * The detail layout for the row that find gives for the "id" argument, under the "theme"
     * argument.
     */
    fun detailView(inflater: LayoutInflater, container: ViewGroup?, find: (Int) -> Item?): View {
        val rootView = inflater.inflate(R.layout.detail_view, container, false)
        theme = arguments!!.getString("theme")
        item = find(arguments!!.getInt("id"))
        setLayout(rootView, activity!!)
        return rootView
    }

    /**
     * Fills the top bar and, when the item was found, its content and bottom buttons.
     */
    fun setLayout(rootView: View, activity: Activity) {
        Utils.navigationBar(rootView, theme, activity)
        if (item != null) {
            setContent(rootView)
            setBottomButtons(rootView)
        }
    }

    /**
     * The item's date, description and first image; without images the image is hidden.
     */
    open fun setContent(rootView: View) {
        val item = item!!
        rootView.findViewById<TextView>(R.id.date).text = item.formatedDate
        rootView.findViewById<TextView>(R.id.description).text = item.description
        val imageView = rootView.findViewById<ImageView>(R.id.image)
        val images = App.instance.database.lookupImagesFor(item)
        if (images.isEmpty()) {
            (imageView.parent as View).visibility = View.GONE
        } else {
            Glide.with(this).load(images[0].sourceLink).into(imageView)
        }
    }

    /**
     * Only infos can be liked, so other details hide the likes row.
     */
    open fun setBottomButtons(v: View) {
        v.findViewById<View>(R.id.likes_row).visibility = if (item is InfoItem) View.VISIBLE else View.GONE
    }
}
