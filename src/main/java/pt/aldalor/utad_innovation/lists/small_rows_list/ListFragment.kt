/*
 * Shows a list of items in a support-library list fragment, with an optional search box, and opens
 * a detail screen when a row is tapped. The companion newInstance functions fill theme, items,
 * subcategory and header through the protected setters. onSaveInstanceState writes those fields to
 * a Bundle, and onCreateView reads them back after the fragment is recreated. OrderAdapter keeps
 * the full list and a filtered list; typing in the search box runs DirectoryFilter, which replaces
 * the filtered list. A row click hides the keyboard and passes the tapped item's id and theme to
 * InfoDetailFragment through MainActivity.performTransaction.
 */
package pt.aldalor.utad_innovation.lists.small_rows_list

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.sql.SQLException
import java.text.Collator
import java.text.Normalizer
import java.util.regex.Pattern
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.utad_innovation.BuildConfig
import pt.aldalor.utad_innovation.MainActivity
import pt.aldalor.utad_innovation.ORADORES_GROUP
import pt.aldalor.utad_innovation.R
import pt.aldalor.utad_innovation.Utils

/**
 * Utilização sempre da função de criação da instancia estatica ListFragment.Companion.newInstance e não pelo construtor
 */
class ListFragment : android.support.v4.app.ListFragment() {

    /**
     * Callback de interacção com a Main activity
     */
    private var activity: MainActivity? = null

    /**
     * Lista de items
     */
    private var items: List<*>? = null

    /**
     * Compared against fixed strings to choose the divider style, the image scaling for rows, and
     * whether the search box is shown; no adapter is created while it is null.
     */
    private var theme: String? = null

    /**
     * Readable from outside but set only inside this class; here it is only set, saved and
     * restored.
     */
    var subcategory: String? = null
        private set(value) {
            field = value
        }

    /**
     * Header do listview
     */
    private var currentCategory: String? = null
    private var currentImageCategory: String? = null

    /**
     * Search layout
     */
    private var editText: EditText? = null

    /**
     * These setters stand in for constructor arguments, because the framework recreates fragments
     * with the no-argument constructor; the values survive recreation only through
     * onSaveInstanceState.
     */
    protected fun setSubCategory(subCategory: String?) {
        this.subcategory = subCategory
    }

    protected fun setArrayItemInfo(itemInfo: ArrayList<*>?) {
        this.items = itemInfo
    }

    protected fun setTheme(theme: String) {
        this.theme = theme
    }

    protected fun setListViewHeader(currentCategory: String?, currentImageCategory: String?) {
        this.currentCategory = currentCategory
        this.currentImageCategory = currentImageCategory
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The unchecked cast requires the list's elements to be Parcelable, or writing the Bundle
        // fails.
        outState.putParcelableArrayList("ITEMS", this.items as ArrayList<android.os.Parcelable>?)
        outState.putString("THEME", theme)
        outState.putString("SUBCATEGORY", subcategory)
        outState.putString("CURRENT_CATEGORY", currentCategory)
        outState.putString("CURRENT_IMAGE_CATEGORY", currentImageCategory)

        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // A null container means the fragment has no parent view, so no view is built.
        if(container == null){
            return null
        }

        val rootView = inflater.inflate(R.layout.listview, container, false)
        // The host activity must be MainActivity, or this cast throws.
        this.activity = this.getActivity() as MainActivity

        // ----------------------------------------------------------------------------------------------------
        // | Repor imformaçao das variaveis de objecto, se for necessario, após o rotate de ecra de ecra        |
        // ----------------------------------------------------------------------------------------------------

        if (savedInstanceState != null) {
            // Saved values replace whatever newInstance set, because a recreated fragment comes
            // back without them.
            items                   = savedInstanceState.getParcelableArrayList<android.os.Parcelable>("ITEMS")
            subcategory             = savedInstanceState.getString("SUBCATEGORY")
            theme                   = savedInstanceState.getString("THEME")
            currentCategory         = savedInstanceState.getString("CURRENT_CATEGORY")
            currentImageCategory = savedInstanceState.getString("CURRENT_IMAGE_CATEGORY")
        }

        // An empty list keeps the size log and the adapter from receiving null when nothing was
        // given or restored.
        if(this.items == null){
            this.items = java.util.ArrayList<Any>()
        }

        // ----------------------------------------------------------------------------------------------------
        // | Criação da lista dos elementos                                                                   |
        // ----------------------------------------------------------------------------------------------------
        Log.d("LISTA","SIze: ${this.items!!.size}")
        // Without a theme no adapter is set, so the list stays empty and a row click has no
        // adapter to read from.
        if (theme != null) {
            this.listAdapter = OrderAdapter(this.activity!!, this.items!!)
        }

        // ----------------------------------------------------------------------------------------------------
        // | Caixa de pesquisa                                                                                  |
        // ----------------------------------------------------------------------------------------------------
        val search_layout = rootView.findViewById<LinearLayout>(R.id.search_layout)
        // The search box appears only when the build flag is on and the theme is exactly
        // "Contactos"; otherwise it is removed from the layout.
        if (BuildConfig.SEARCH_LISTVIEW_ACTIVE && theme == "Contactos") {
            search_layout.visibility = LinearLayout.VISIBLE

            editText = rootView.findViewById(R.id.inputSearch)
            editText!!.addTextChangedListener(object : TextWatcher {
                // Each text change starts a filter pass with the whole current text; the list
                // adapter must be an OrderAdapter.
                override fun onTextChanged(cs: CharSequence, start: Int, before: Int, count: Int) {
                    (listView.adapter as OrderAdapter).filter.filter(cs.toString())
                }

                override fun beforeTextChanged(cs: CharSequence, start: Int, count: Int, after: Int) {}
                override fun afterTextChanged(editable: Editable) {}
            })
        } else {
            search_layout.visibility = LinearLayout.GONE
        }

        return rootView
    }

    /**
     * Divider settings are applied here because the list view exists only after onCreateView has
     * returned.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        if (theme == "Classificação") {
            this.listView.dividerHeight = Utils.dpToPx(5, getActivity())
        } else if (theme == "Oradores") {
            listView.divider = ColorDrawable(android.graphics.Color.TRANSPARENT)
            listView.dividerHeight = Utils.dpToPx(5, getActivity())
        } else {
            this.listView.dividerHeight = 0
        }
        this.listView.isScrollContainer = false
        super.onActivityCreated(savedInstanceState)
    }

    override fun onListItemClick(l: ListView?, v: View?, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)

        // Esconde o teclado da caixa de pesquisa
        if (editText != null) {
            // The keyboard can only be open if the search box was set up, so it is hidden only in
            // that case.
            val inputManager = getActivity()!!.getSystemService(
                    Context.INPUT_METHOD_SERVICE) as InputMethodManager

            inputManager.hideSoftInputFromWindow(editText!!.windowToken, 0)
        }

        val args = Bundle()
        // The adapter's getItem reads from the filtered list, so the position maps to the row the
        // user sees; every item must be an InfoItem.
        val item: InfoItem = this.listView.adapter.getItem(position) as InfoItem
        args.putInt("id", item.id)
        args.putString("theme", theme)

        val innerFragment = InfoDetailFragment()
        innerFragment.arguments = args
        this.activity!!.performTransaction(innerFragment)
    }

    /**
     * itemsAdaptor keeps the full list for filtering, and itemsAdaptorFiltered is what the rows
     * show; both start as the same list.
     */
    inner class OrderAdapter(  private val context: Context,
                               private val itemsAdaptor: List<*>) : BaseAdapter(), Filterable {

        override fun getCount(): Int {
            return if (itemsAdaptorFiltered != null)
                itemsAdaptorFiltered!!.size
            else
                0
        }

        override fun getItem(position: Int): Any? {
            return if (itemsAdaptorFiltered != null)
                itemsAdaptorFiltered!![position]
            else
                null
        }

        /**
         * The id is just the position, so it changes when filtering changes the rows.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

            // A recycled row is reused when available, so every field below must be set again on
            // each call.
            val rowView = convertView ?: LayoutInflater.from(context).inflate(R.layout.listview_item, parent, false)

            val item: Item? = getItem(position) as Item?

            try {

                // A database error while loading the image is printed, and the row still gets its
                // text.
                Utils.fillImageView(this@ListFragment, rowView.findViewById(R.id.image), item!!, false, false, true)

            } catch (e: SQLException) {
                e.printStackTrace()
            }

            if (theme == "Oradores") {
                rowView.findViewById<ImageView>(R.id.image).scaleType = ImageView.ScaleType.CENTER_INSIDE
            }

            rowView.findViewById<TextView>(R.id.title).text = item!!.title

            val subtitle = rowView.findViewById<TextView>(R.id.subtitle)
            val info: InfoItem = item as InfoItem
            val optionsStored = info.optionsStored
            // The subtitle is the stored option for ORADORES_GROUP; INVISIBLE hides it but keeps
            // its space, so rows keep the same height.
            val value = Utils.getValueFrom(optionsStored!!, ORADORES_GROUP)
            if (value == null || value.isEmpty()) {
                subtitle.visibility = View.INVISIBLE
            } else {
                subtitle.text = value
                subtitle.visibility = View.VISIBLE
            }
            rowView.findViewById<TextView>(R.id.date).text = info.formatedDate

            if (item is InfoItem) {
                rowView.findViewById<TextView>(R.id.likes).text = ("" + info.likes)
            }

            return rowView
        }

        // ----------------------------------------------------------------------------------------------------
        // | Filtro de pesquisa dos dados provindos do array de items, link de inout para a lista de saida      |
        // ----------------------------------------------------------------------------------------------------

        private var itemsAdaptorFiltered: List<*>? = itemsAdaptor

        /**
         * Matches the search text against item titles, ignoring case and accents.
         */
        private inner class DirectoryFilter : Filter() {

            /**
             * Matches the combining marks that NFD normalisation splits off from accented letters.
             */
            private val ACCENTS_PATTERN = Pattern.compile("\\p{InCombiningDiacriticalMarks}+")

            /**
             * Substring test: "José Silva" with "jose" gives "jose silva" containing "jose", so it
             * matches; "Ana" also matches "Mariana".
             */
            internal fun containsIgnoreCaseAndAccents(haystack: String, needle: String): Boolean {
                val h = removeAccents(haystack).toLowerCase()
                val n = removeAccents(needle).toLowerCase()
                return h.contains(n)
            }

            /**
             * NFD turns "é" into "e" plus a combining acute accent, and the pattern deletes the
             * accent, leaving "e".
             */
            internal fun removeAccents(str: String): String {
                return ACCENTS_PATTERN.matcher(
                        Normalizer.normalize(str, Normalizer.Form.NFD)).replaceAll("")
            }

            /**
             * The Filter base class runs this off the UI thread, so it only builds a result list
             * from itemsAdaptor and leaves the adapter's state unchanged.
             */
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val filterResults = FilterResults()
                val collator = Collator.getInstance()
                collator.strength = Collator.PRIMARY

                // A null or empty search returns the full list, so clearing the box restores every
                // row.
                if (constraint != null && constraint.length > 0) {
                    val tempList = ArrayList<Any?>()

                    for (p in itemsAdaptor) {
                        // Every item must be an Item with a non-null title.
                        val t = (p as Item).title

                        if (containsIgnoreCaseAndAccents(t!!, constraint.toString())) {
                            tempList.add(p)
                        }
                    }

                    filterResults.count = tempList.size
                    filterResults.values = tempList
                } else {
                    filterResults.count = itemsAdaptor.size
                    filterResults.values = itemsAdaptor
                }
                return filterResults
            }

            /**
             * Runs on the UI thread after performFiltering; it swaps in the new list and redraws
             * the rows.
             */
            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                itemsAdaptorFiltered = filterResults.values as ArrayList<*>
                notifyDataSetChanged()
            }
        }

        private var directoryFilter: DirectoryFilter? = null

        /**
         * Calls getFilter so the filter is created together with the adapter.
         */
        init {
            filter
        }

        /**
         * Creates the filter on first use and then returns the same instance each time.
         */
        override fun getFilter(): Filter {

            if (directoryFilter == null) {
                directoryFilter = DirectoryFilter()
            }

            return directoryFilter!!
        }
    }

    companion object {
        /**
         * Use this instead of the constructor so that every field is set before the fragment is
         * shown.
         */
        fun newInstance(itemInfo: ArrayList<*>?, theme: String, subcategory: String?, currentCategory: String?, currentImageCategory: String?): ListFragment {
            val listFragment = ListFragment()
            listFragment.setTheme(theme)
            listFragment.setArrayItemInfo(itemInfo)
            listFragment.setSubCategory(subcategory)
            listFragment.setListViewHeader(currentCategory, currentImageCategory)

            return listFragment
        }
        /**
         * Same as the full version, but with no subcategory and no header.
         */
        fun newInstance(itemInfo: ArrayList<*>, theme: String): ListFragment {
            val listFragment = ListFragment()
            listFragment.setTheme(theme)
            listFragment.setArrayItemInfo(itemInfo)
            listFragment.setSubCategory(null)
            listFragment.setListViewHeader(null, null)

            return listFragment
        }
    }
}
