/*
 * Builds the social networks menu and wires its Twitter, Instagram and Facebook buttons to targets
 * read from shared preferences. onCreateView sets the preferences and activity fields, and the
 * click listeners later dereference them with !!. An empty preference value means that network is
 * unavailable, so only a toast is shown. Twitter opens in-app through the host MainActivity and
 * needs connectivity, while the other two hand their link to whatever app handles an ACTION_VIEW
 * intent.
 */
package pt.aldalor.utad_innovation

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import pt.aldalor.voltaaportugal80.social_networks.Twitter

class Social: Fragment() {
    /**
     * Host activity captured in onCreateView; the listeners use it for toasts, the online check
     * and the MainActivity cast.
     */
    private var activity: Activity? = null
    private var preferences: SharedPreferences? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        preferences = App.instance.preferences

        val view: View = inflater.inflate(R.layout.social_menu, container, false)
        Utils.navigationBar(view, getString(R.string.social_networks), getActivity()!!)

        // Define Activity
        activity = getActivity()

        val twitter:     Button = view.findViewById(R.id.twitter)
        val instagram:   Button = view.findViewById(R.id.instagram)
        val facebook:    Button = view.findViewById(R.id.facebook)

        twitter.setOnClickListener(object:View.OnClickListener {
            override fun onClick(v: View?) {

                // Only the Twitter button checks connectivity; Instagram and Facebook launch their
                // links without it.
                if(Utils.isOnline(activity!!)) {
                    // A non-empty PARAMS_TWITTERID goes to Twitter.newInstance along with true and
                    // is shown through MainActivity.performTransaction, so this button requires
                    // the host to be MainActivity.
                    if(preferences!!.getString("PARAMS_TWITTERID", "") != "") {
                        (activity as MainActivity)
                            .performTransaction(Twitter
                                .newInstance(preferences!!.getString("PARAMS_TWITTERID", ""), true)
                            )

                    } else {
                        Toast.makeText(activity, getString(R.string.not_available), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(activity!!, getString(R.string.need_internet), Toast.LENGTH_SHORT).show()
                }
            }
        })

        instagram.setOnClickListener(object:View.OnClickListener {
            override fun onClick(v: View?) {
                if(preferences!!.getString("PARAMS_INSTAGRAMLINK", "") != "") {
                    // Instagram
                    val uri: Uri = Uri
                        .parse(preferences!!.getString("PARAMS_INSTAGRAMLINK", ""))

                    // ACTION_VIEW lets the system choose a handler for the stored link, which is
                    // parsed as given without validation.
                    val intent: Intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                } else {
                    Toast.makeText(activity, getString(R.string.not_available), Toast.LENGTH_SHORT).show()
                }
            }
        })

        facebook.setOnClickListener(object:View.OnClickListener {
            override fun onClick(v: View?) {
                if(preferences!!.getString("PARAMS_FACEBOOKLINK", "") != "") {
                    // Facebook
                    val uri: Uri = Uri
                        .parse(preferences!!.getString("PARAMS_FACEBOOKLINK", ""))

                    // Same flow as Instagram, using the PARAMS_FACEBOOKLINK value.
                    val intent: Intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                } else {
                    Toast.makeText(activity, getString(R.string.not_available), Toast.LENGTH_SHORT).show()
                }
            }
        })

        return view
    }
}
