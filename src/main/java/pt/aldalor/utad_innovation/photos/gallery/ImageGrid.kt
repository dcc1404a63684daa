/*
 * For every info item of the "INFO_THEME" category, collects that item's images from the database
 * into one flat list, in item order and then in each item's image order. The list is shown in a
 * GridView whose BaseAdapter loads each cell with Glide. A click starts FullScreenImage with the
 * tapped image's source link as the "ImagePath" extra. The adapter and the click handler index the
 * same list, so positions match.
 */
package pt.aldalor.utad_innovation.photos.gallery

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView

import com.bumptech.glide.Glide

import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.utad_innovation.App
import pt.aldalor.utad_innovation.FullScreenImage
import pt.aldalor.utad_innovation.R
import pt.aldalor.utad_innovation.Utils

/**
 * Every image of the "INFO_THEME" argument's infos in a grid; an image opens full screen.
 */
class ImageGrid : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.image_grid, container, false)
        val theme = arguments!!.getString("INFO_THEME")!!
        Utils.navigationBar(v, theme, activity!!)
        val database = App.instance.database
        // The list is fetched once per view creation; images added later appear only when the view
        // is rebuilt.
        val images = database.getInfoItemsFiltered(InfoItem.CATEGORY, theme, DBHelper.NO_LIMIT, InfoItem.ORDER_VALUE, true)
                .flatMap { database.lookupImagesFor(it) }
        val grid = v.findViewById<GridView>(R.id.grid)
        grid.adapter = object : BaseAdapter() {
            override fun getCount() = images.size

            override fun getItem(position: Int) = images[position]

            // The image's own id, widened to Long, serves as the row id.
            override fun getItemId(position: Int) = images[position].id.toLong()

            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                // A recycled cell is reused as it is. Only a new cell gets the 120 dp height and
                // centre crop, which it keeps for every later position.
                val imageView = convertView as ImageView? ?: ImageView(activity).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPx(120, activity))
                    scaleType = ImageView.ScaleType.CENTER_CROP
                }
                // Glide replaces any earlier request on the same ImageView, so a recycled cell
                // shows the image for its new position.
                Glide.with(this@ImageGrid).load(images[position].sourceLink).into(imageView)
                return imageView
            }
        }
        grid.setOnItemClickListener { _, _, position, _ ->
            startActivity(Intent(activity, FullScreenImage::class.java).putExtra("ImagePath", images[position].sourceLink))
        }
        return v
    }
}
