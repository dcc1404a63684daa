/*
 * Attendee screen. It builds the navigation bar and two buttons: one asks MainActivity to open the
 * user's own profile, the other starts the QR reader activity. It then requests all users from the
 * back office. When the answer arrives, the listener turns each User into a row of name plus
 * contact text and binds the rows through a SimpleAdapter to the row layout's title and subtitle
 * views.
 */
package pt.aldalor.utad_innovation.networking

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.SimpleAdapter
import android.widget.Toast

import pt.aldalor.backend.services.APIInterface.User
import pt.aldalor.backend.services.Listener
import pt.aldalor.utad_innovation.App
import pt.aldalor.utad_innovation.MainActivity
import pt.aldalor.utad_innovation.QRreader
import pt.aldalor.utad_innovation.R
import pt.aldalor.utad_innovation.Utils

/**
 * The event's attendees, with the way to the user's own profile and to the contact QR reader.
 * Contacts of attendees whose profile is not public are not shown.
 */
class Networking : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.networking, container, false)
        Utils.navigationBar(v, getString(R.string.menu_networking), activity!!)
        v.findViewById<View>(R.id.my_profile).setOnClickListener { (activity as MainActivity).startUserProfileFrag() }
        v.findViewById<View>(R.id.scan_qr).setOnClickListener { startActivity(Intent(activity, QRreader::class.java)) }

        App.instance.backOffice.getAllUsers(object : Listener<Any> {
            override fun onResponse(value: Any?) {
                // The answer can arrive after the fragment has left its activity; returning then
                // avoids building toasts or adapters without a context.
                val context = activity ?: return
                // Any answer that is not a list, null included, counts as a failed request and
                // shows the error toast.
                if (value !is List<*>) {
                    Toast.makeText(context, getString(R.string.error_message), Toast.LENGTH_SHORT).show()
                    return
                }
                // Elements that are not User are dropped, so each remaining row is one user.
                val rows = value.filterIsInstance<User>().map {
                    mapOf("title" to it.name, "subtitle" to if (it.isPublic) listOfNotNull(it.email, it.phone).joinToString(" | ") else "")
                }
                // The listener writes to the view captured at creation, and each response replaces
                // the adapter.
                v.findViewById<ListView>(R.id.list_view).adapter = SimpleAdapter(context, rows, R.layout.list_row,
                        arrayOf("title", "subtitle"), intArrayOf(R.id.title, R.id.subtitle))
            }
        })
        return v
    }
}
