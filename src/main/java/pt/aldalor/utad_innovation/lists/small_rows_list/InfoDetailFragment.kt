/*
 * Shows the details of one info record inside a fragment. onCreateView reads the record id and a
 * theme from the fragment arguments, picks a layout from the theme, loads the record through the
 * info DAO and hands the view to the parent's setLayout. setContent then fills the title, the
 * subtitle, the image tap to full screen and the likes row from that record.
 */
package pt.aldalor.utad_innovation.lists.small_rows_list

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import java.sql.SQLException

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.utad_innovation.App
import pt.aldalor.utad_innovation.FullScreenImage
import pt.aldalor.utad_innovation.ORADORES_GROUP
import pt.aldalor.utad_innovation.ORADORES_THEME
import pt.aldalor.utad_innovation.R
import pt.aldalor.utad_innovation.Utils

class InfoDetailFragment : DetailFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no container or no arguments, no view is returned and nothing is loaded.
        if (container == null) {
            return null
        }
        var rootView = inflater.inflate(R.layout.detail_view, container, false)
        val arg = arguments

        try {
            if (arg == null) return null

            val infoId = arg.getInt("id")
            theme = arg.getString("theme")

            // The speaker theme swaps in its own layout, and the first inflated view is dropped.
            if (theme == ORADORES_THEME) {
                rootView = inflater.inflate(R.layout.detail_view_oradores, container, false)
            }
            item = App.instance.database.infoDao.queryForId(infoId)
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        setLayout(rootView, activity!!)
        return rootView
    }

    override fun setContent(rootView: View) {
        super.setContent(rootView)
        // The cast throws if item is null or not an InfoItem.
        val info = item as InfoItem
        if (theme == ORADORES_THEME) {
            Utils.fillImageView(this, rootView.findViewById(R.id.image),
                    info, false, false, true)
        }
        val mainTitle = rootView.findViewById<TextView>(R.id.title_main)
        if (info.isShowTitle) {
            mainTitle.text = info.title
            mainTitle.visibility = View.VISIBLE
        } else {
            mainTitle.visibility = View.GONE
        }

        val subtitle = Utils.getValueFrom(info.getOptionsStored(), ORADORES_GROUP)
        val subtitleView = rootView.findViewById<TextView>(R.id.subtitle)
        // The comparison with false is true for both null and empty, so either case hides the
        // subtitle.
        if (subtitle?.isEmpty() != false) {
            subtitleView.visibility = View.GONE
        } else {
            subtitleView.text = subtitle
            subtitleView.visibility = View.VISIBLE
        }

        val image = App.instance.database.lookupFirstImageFor(info)
        val imageView = rootView.findViewById<ImageView>(R.id.image)
        if (image != null) {
            (imageView.parent as View).setOnClickListener {
                // The tap opens the full-screen image only when the image has a source link,
                // passed as the "ImagePath" extra.
                if (image.getSourceLink() != null) {
                    val intent = Intent(activity, FullScreenImage::class.java)
                    intent.putExtra("ImagePath", image.getSourceLink())
                    startActivity(intent)
                }
            }
        }

        val icon = rootView.findViewById<ImageView>(R.id.likes_icon)
        val likes = rootView.findViewById<TextView>(R.id.likes)
        // The filled heart is set only for liked items; otherwise the layout's own icon stays.
        if (Utils.userLikesItem(info))
            icon.setImageResource(R.drawable.baseline_favorite_24px)
        likes.text = info.likes.toString()
        (icon.parent as View).setOnClickListener {
            Utils.likeItem(this, icon, likes, info)
        }
    }

    override fun setBottomButtons(v: View) {
        super.setBottomButtons(v)
    }

}
