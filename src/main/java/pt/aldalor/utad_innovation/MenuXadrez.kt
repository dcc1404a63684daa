/*
 * Builds the main menu screen, a horizontally scrolling row of buttons, each of which opens a
 * section by handing a new fragment to the host MainActivity's performTransaction, several with an
 * "INFO_THEME" argument taken from the top-level theme values. onCreateView inflates the layout
 * and caches the activity, the shared preferences and a Handler, then wires the buttons and the
 * scroll-arrow listener. Every later step reads those fields, so they must be set before any
 * click. The language button opens a dialog that stores the choice and, when it changed,
 * reinitialises the backend, clears language-dependent data and restarts through the loading
 * screen.
 */
@file:JvmName("MenuXadrezKt")

package pt.aldalor.utad_innovation

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Toast
import pt.aldalor.utad_innovation.calendar.CalendarMain
import pt.aldalor.utad_innovation.lists.small_rows_list.DetailedList
import pt.aldalor.utad_innovation.lists.small_rows_list.ViewPagerWithList
import pt.aldalor.utad_innovation.map.Maps
import pt.aldalor.utad_innovation.networking.Networking
import pt.aldalor.utad_innovation.photos.gallery.ImageGrid

val ORADORES_GROUP = "Group"
/**
 * Each theme is taken by position from BuildConfig.THEMES_ARRAY_NOT_PARSED, so the array needs at
 * least five entries and its order decides which theme each menu section receives.
 */
val ORADORES_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[0]
val INNOVATION = BuildConfig.THEMES_ARRAY_NOT_PARSED[1]
val GALERIA_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[2]
val PARCEIROS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[3]
val CONTACTS_THEME = BuildConfig.THEMES_ARRAY_NOT_PARSED[4]

class MenuXadrez : Fragment() {

    /**
     * Root of the inflated layout; it stays null until onCreateView runs with a container, and
     * every v!! below throws before that.
     */
    private var v: View? = null
    /**
     * Held as MainActivity so the click handlers can call performTransaction and iniciateBengala;
     * the cast throws if the fragment is hosted by another activity type.
     */
    private var activity: MainActivity? = null

    private var preferences: SharedPreferences? = null
    private var handler: Handler? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without a container nothing is inflated and null is returned, leaving every field null
        // and no button wired.
        if(container != null) {
            v = inflater.inflate(R.layout.menu_xadrez, container, false)
            activity = super.getActivity() as MainActivity?
            preferences = App.instance.preferences
            handler = Handler()
            initButtons()
            setScrollArrows()
            return v
        }
        return null
    }

    override fun onStart() {
        super.onStart()
    }

    // Hides the left arrow at the start of the menu row and the right arrow near its end
    private fun setScrollArrows(){
        val horizontalScrollView = v!!.findViewById<HorizontalScrollView>(R.id.horizontal_scroll)
        val leftArrow = v!!.findViewById<View>(R.id.left_arrow)
        val rightArrow = v!!.findViewById<View>(R.id.right_arrow)
        // If the layout has no arrow views, no scroll listener is added at all.
        if(leftArrow == null || rightArrow == null) return
        horizontalScrollView.viewTreeObserver.addOnScrollChangedListener {
            // Scroll callbacks can still arrive after the fragment is detached, when reading
            // resources would throw.
            if(!isAdded) return@addOnScrollChangedListener
            val buttonSizeWidth = resources.getDimension(R.dimen.menu_size_width).toInt()
            val buttonCount = v!!.findViewById<ViewGroup>(R.id.first_row).childCount
            // Total button width minus the right edge of the visible window. For example, 11
            // buttons of 100 px give 1100, and a 400 px view scrolled to 695 gives 1100 - 1095 =
            // 5, which hides the right arrow, while a scroll of 690 leaves 10 and shows both
            // arrows. The total assumes every child of first_row is menu_size_width wide.
            val remaining = buttonSizeWidth * buttonCount - (horizontalScrollView.width + horizontalScrollView.scrollX)
            // At the far left only the left arrow is hidden, and near the end only the right one;
            // the arrow not named in a branch keeps whatever visibility it had.
            if(horizontalScrollView.scrollX == 0){
                leftArrow.visibility = View.GONE
            } else {
                if(remaining < 10){
                    rightArrow.visibility = View.GONE
                } else {
                    leftArrow.visibility = View.VISIBLE
                    rightArrow.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        handler!!.post { }
    }

    /**
     * Shows a two-option form in a non-cancelable dialog and only acts on the positive button;
     * Close just dismisses it.
     */
    private fun showPickLanguageDialog(){
        val inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val myFormView = inflater.inflate(R.layout.settings_language_form, null, false)
        val preferences = App.instance.preferences

        val ptRB = myFormView.findViewById<RadioButton>(R.id.portuguese_rb)
        val enRB = myFormView.findViewById<RadioButton>(R.id.english_rb)
        val enRBParent = myFormView.findViewById<LinearLayout>(R.id.english_rb_parent)
        val ptRBParent = myFormView.findViewById<LinearLayout>(R.id.portuguese_rb_parent)

        // Clicking either row checks its own button and unchecks the other, so at most one
        // language is checked at a time.
        enRBParent.setOnClickListener {
            if(!enRB.isChecked){
                enRB.isChecked = true
                ptRB.isChecked = false
            }
        }

        ptRBParent.setOnClickListener {
            if(!ptRB.isChecked){
                enRB.isChecked = false
                ptRB.isChecked = true
            }
        }

        // The stored "Language" preselects a button; any other value, including none, leaves both
        // unchecked.
        val selectedLang = preferences.getString("Language", "")
       when(selectedLang) {
           "pt" -> ptRB.isChecked = true
           "en" -> enRB.isChecked = true
       }

        AlertDialog.Builder(activity!!)
            .setView(myFormView)
            .setTitle(getString(R.string.language))
            .setNegativeButton(getString(R.string.close), null)
            .setPositiveButton(getString(R.string.change)) { dialog: DialogInterface, _: Int ->
                val language = when {
                    // With neither button checked, English is chosen.
                    enRB.isChecked -> "en"
                    ptRB.isChecked -> "pt"
                    else -> "en"
                }
                val oldLang = preferences.getString("Language", "")
                // Choosing the language already stored only closes the dialog, with no reload.
                if (oldLang != language) {
                    // The flag and the new language are written before initBackend runs, so the
                    // backend is initialised after the new language is in the preferences.
                    preferences.edit().putBoolean("ChangingLanguage", true).apply()
                    preferences.edit().putString("Language", language).apply()
                    App.instance.initBackend()
                    deleteLanguageDependentContent()
                }
                dialog.dismiss()
            }
            .setCancelable(false)
            .create()
            .show()
    }

    /**
     * Clears the stored update date and the database's language-dependent content, then starts
     * LoadingScreen and finishes the current activity so the app rebuilds its content in the new
     * language.
     */
    private fun deleteLanguageDependentContent() {
        val app = App.instance
        app.backOffice.resetUpdatesDate()
        app.database.deleteLanguageDependentContent()
        // The cast is non-null here, so this throws if the fragment is no longer attached.
        val activity = super.getActivity() as MainActivity
        startActivity(Intent(activity, LoadingScreen::class.java))
        activity.finish()
    }

    /**
     * Button ids line1_bt1 to line1_bt11 map to sections. Programme, partners and contacts all
     * reuse DetailedList and differ only in the theme passed in the bundle.
     */
    private fun initButtons() {
        val langBtnView = v!!.findViewById<View>(R.id.switch_language)
        langBtnView.setOnClickListener {
            showPickLanguageDialog()
        }

        val programBtnView = v!!.findViewById<View>(R.id.line1_bt1)
        programBtnView.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("INFO_THEME", INNOVATION)
            val list = DetailedList()
            list.arguments = bundle
            activity!!.performTransaction(list)
        }

        val calendarView = v!!.findViewById<View>(R.id.line1_bt2)
        calendarView.setOnClickListener {
            val calendar = CalendarMain()
            activity!!.performTransaction(calendar)
        }

        val orators = v!!.findViewById<View>(R.id.line1_bt3)
        orators.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("INFO_THEME", ORADORES_THEME)
            // The speakers section uses ViewPagerWithList instead of DetailedList with
            // ORADORES_THEME.
            val list = ViewPagerWithList()
            list.arguments = bundle
            activity!!.performTransaction(list)
        }

        val maps = v!!.findViewById<View>(R.id.line1_bt4)
        maps.setOnClickListener {
            val map = Maps()
            activity!!.performTransaction(map)
        }

        val bengala = v!!.findViewById<View>(R.id.line1_bt5)
        bengala.setOnClickListener {
            activity!!.iniciateBengala()
        }

        val social = v!!.findViewById<View>(R.id.line1_bt6)
        social.setOnClickListener {
             activity!!.performTransaction(Social())
        }

        val galery = v!!.findViewById<View>(R.id.line1_bt7)
        galery.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("INFO_THEME", GALERIA_THEME)
            val list = ImageGrid()
            list.arguments = bundle
            activity!!.performTransaction(list)
        }

        val networking = v!!.findViewById<View>(R.id.line1_bt8)
        networking.setOnClickListener {
             activity!!.performTransaction(Networking())
        }

        val partners = v!!.findViewById<View>(R.id.line1_bt9)
        partners.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("INFO_THEME", PARCEIROS_THEME)
            val list = DetailedList()
            list.arguments = bundle
            activity!!.performTransaction(list)
        }

        val avaliacao = v!!.findViewById<View>(R.id.line1_bt10)
        avaliacao.setOnClickListener {
            // A missing or empty evaluation link shows "not available". Otherwise the page opens
            // only when Utils.isOnline reports a connection, with the link as "URL" and the menu
            // string as the title theme.
            if (preferences!!.getString("PARAMS_AVALIACAOLINK", "") == ""){
                Toast.makeText(activity, getString(R.string.not_available), Toast.LENGTH_SHORT).show()
            }else{
                if(Utils.isOnline(activity!!)){

                    val bundle = Bundle()
                    bundle.putString("INFO_THEME", getString(R.string.menu_avaliacao))
                    bundle.putString("URL", preferences!!.getString("PARAMS_AVALIACAOLINK", ""))
                    val f = WebviewSimple()
                    f.arguments = bundle
                    activity!!.performTransaction(f)
                }else{
                    Toast.makeText(activity!!, getString(R.string.need_internet), Toast.LENGTH_SHORT).show()
                }
            }
        }

        val contacts = v!!.findViewById<View>(R.id.line1_bt11)
        contacts.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("INFO_THEME", CONTACTS_THEME)
            val list = DetailedList()
            list.arguments = bundle
            activity!!.performTransaction(list)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    }

    companion object {
        private val dialogView: View? = null

        /**
         * Returns a fresh fragment with no arguments; all state is set up later in onCreateView.
         */
        fun newInstance(): MenuXadrez = MenuXadrez()
    }
}
