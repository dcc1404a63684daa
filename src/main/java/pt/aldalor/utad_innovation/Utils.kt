package pt.aldalor.utad_innovation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.j256.ormlite.dao.ForeignCollection

import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.database.tables.option.Option
import pt.aldalor.backend.services.Listener
import pt.aldalor.utad_innovation.lists.small_rows_list.DetailFragment

/** Update priorities given by the back office. */
const val UPDATE_DISABLED = 0
const val UPDATE_NORMAL = 1

/** Opacity of a fully shown top bar. */
const val MAX_VISIBILITY_TOP_BAR = 1f

object Utils {

    fun getVersionCode(context: Context): Int {
        return context.packageManager.getPackageInfo(context.packageName, 0).versionCode
    }

    /**
     * Opens the store page saved as STORE_LINK, or the app's market page when none was given.
     */
    fun goToGoogleStore(activity: Activity) {
        val link = App.instance.preferences.getString("STORE_LINK", null)
                ?: "market://details?id=" + activity.packageName
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    fun isOnline(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }

    /**
     * Shows the title in the view's top bar, whose back arrow goes back in the activity.
     */
    fun navigationBar(view: View, title: String?, activity: Activity) {
        view.findViewById<TextView>(R.id.navigation_title).text = title
        view.findViewById<View>(R.id.navigation_back).setOnClickListener { activity.onBackPressed() }
    }

    fun navigationBar(activity: Activity, title: String?, visibility: Float) {
        val bar = activity.findViewById<View>(R.id.navigation_bar)
        bar.alpha = visibility
        navigationBar(bar, title, activity)
    }

    /**
     * Loads the item's first image into the view, or the placeholder when it has none.
     */
    fun fillImageView(fragment: Fragment, imageView: ImageView, item: Item, circle: Boolean, centerCrop: Boolean, placeholder: Boolean) {
        val image = App.instance.database.lookupFirstImageFor(item)
        var options = RequestOptions()
        if (circle) options = options.circleCrop()
        if (centerCrop) options = options.centerCrop()
        if (placeholder) options = options.placeholder(R.drawable.image_placeholder)
        Glide.with(fragment).load(image?.sourceLink).apply(options).into(imageView)
    }

    /**
     * The value of the option with that name, or null when there is none.
     */
    fun getValueFrom(options: ForeignCollection<Option>?, name: String): String? {
        return options?.toList()?.firstOrNull { it.name == name }?.value
    }

    fun userLikesItem(item: Item): Boolean {
        val userId = App.instance.preferences.getInt("UserId", -1)
        return userId != -1 && App.instance.database.userLikesItem(item, userId)
    }

    /**
     * Likes the item, or takes the like back when the user already likes it. The back office
     * answers with the new count; a user who is not logged in is told to log in.
     */
    fun likeItem(fragment: Fragment, icon: ImageView, likes: TextView, info: InfoItem) {
        val context = fragment.activity ?: return
        val userId = App.instance.preferences.getInt("UserId", -1)
        if (userId == -1) {
            Toast.makeText(context, context.getString(R.string.login_to_like), Toast.LENGTH_SHORT).show()
            return
        }
        val liked = userLikesItem(info)
        val listener = object : Listener<Any> {
            override fun onResponse(value: Any?) {
                if (value !is Int) {
                    Toast.makeText(context, context.getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                    return
                }
                val database = App.instance.database
                if (liked) database.dislikeItem(info, userId) else database.likeItem(info, userId)
                info.likes = value
                database.updateItem(info)
                icon.setImageResource(if (liked) R.drawable.baseline_favorite_border_24px else R.drawable.baseline_favorite_24px)
                likes.text = value.toString()
            }
        }
        if (liked) {
            App.instance.backOffice.postItemDislike(listener, userId, info)
        } else {
            App.instance.backOffice.postItemLike(listener, userId, info)
        }
    }

    /**
     * A list screen of the items under the title, each row its title and subtitle; a row opens
     * the item's detail with the title as its theme.
     */
    fun <T : Item> itemList(fragment: Fragment, inflater: LayoutInflater, container: ViewGroup?, title: String,
                            items: List<T>, subtitle: (T) -> String, detail: () -> DetailFragment): View {
        val v = inflater.inflate(R.layout.simple_list, container, false)
        val activity = fragment.activity as MainActivity
        navigationBar(v, title, activity)
        val rows = items.map { mapOf("title" to it.title, "subtitle" to subtitle(it)) }
        val list = v.findViewById<ListView>(R.id.list_view)
        list.adapter = SimpleAdapter(activity, rows, R.layout.list_row, arrayOf("title", "subtitle"), intArrayOf(R.id.title, R.id.subtitle))
        list.setOnItemClickListener { _, _, position, _ ->
            val detailFragment = detail()
            detailFragment.arguments = Bundle().apply {
                putString("theme", title)
                putInt("id", items[position].id)
            }
            activity.performTransaction(detailFragment)
        }
        return v
    }

    fun dpToPx(dp: Int, context: Context?): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context!!.resources.displayMetrics).toInt()
    }
}
