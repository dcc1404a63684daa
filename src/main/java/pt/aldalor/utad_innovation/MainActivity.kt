/*
 * Hosts the app's fragment screens in main_container and links a Bluetooth stick device to speech
 * output and route guidance. A connection starts in iniciateBengala, goes through the
 * Bluetooth-enable and device-picker activities, and finishes in onActivityResult, which hands the
 * chosen device to a BluetoothConnection wired to handler_. handler_ turns each incoming message
 * into a Bengala command and then speaks it, announces nearby points of interest from RFID tags,
 * or drives OpenStreetNavigation. Three local broadcast receivers, registered in onResume and
 * removed in onPause, deliver GPS fixes and timer expiries into the same shared state: loc,
 * poiLoc, poiID, readed, connected and the companion flags. onCreate must run before any of this,
 * because it builds tts, bengala, openStreetNavigation and the service intents that the handler
 * and receivers dereference.
 */
package pt.aldalor.utad_innovation

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.speech.tts.TextToSpeech
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.app.AppCompatActivity
import android.widget.Toast

import java.util.Locale

import org.oscim.core.GeoPoint

import pt.aldalor.backend.database.tables.bengala.RfidTag
import pt.aldalor.utad_innovation._libraries.ContextWrapper
import pt.aldalor.utad_innovation.bengala.Bengala
import pt.aldalor.utad_innovation.bengala.BluetoothConnection
import pt.aldalor.utad_innovation.bengala.GPSListener
import pt.aldalor.utad_innovation.bengala.IncorrectRouteTimer
import pt.aldalor.utad_innovation.bengala.ListDispositivos
import pt.aldalor.utad_innovation.bengala.OpenStreetNavigation
import pt.aldalor.utad_innovation.bengala.RfidTagTimerService
import pt.aldalor.utad_innovation.calendar.CalendarDetailFragment
import pt.aldalor.utad_innovation.lists.small_rows_list.DetailFragment
import pt.aldalor.utad_innovation.lists.small_rows_list.InfoDetailFragment
import pt.aldalor.utad_innovation.map.MapDetailFragment
import pt.aldalor.utad_innovation.photos.selfie.PhotoGallery
import pt.aldalor.utad_innovation.photos.selfie.TakeAPhoto
import pt.aldalor.utad_innovation.user_profile.UserProfile

class MainActivity : AppCompatActivity() {

    /**
     * Time in milliseconds of the last back press on an empty back stack. Because it starts at 0,
     * the first press can never fall inside the exit window.
     */
    private var mBackPressed: Long = 0
    /**
     * Length in milliseconds of the window in which a second back press exits the activity.
     */
    private val TIME_INTERVAL = 2000

    /**
     * Assigned `this` in onCreate and used for the objects and preferences built here.
     */
    private var context: Context? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    private var connection: BluetoothConnection? = null
    /**
     * Last RFID tag whose point of interest was announced, so the same spot is not repeated.
     * rfidTimer clears it when the timer service reports back.
     */
    private var readed: RfidTag? = null
    /**
     * Set true when the device name arrives and false on any disconnect or failure toast.
     * iniciateBengala does nothing while it is true.
     */
    private var connected: Boolean = false

    private var tts: TextToSpeech? = null

    /**
     * The three service intents are built once in onCreate and reused for every start and stop
     * call, so stopService always targets the same component.
     */
    private var gpsService: Intent? = null
    private var rfidTimerService: Intent? = null
    private var incorrectTimerService: Intent? = null
    private var openStreetNavigation: OpenStreetNavigation? = null
    private var bengala: Bengala? = null
    private var mac_address: String = ""
    private var connectedDeviceName: String = ""

    /**
     * Latest position from locationReceiver. It stays null until the first fix, and every route
     * calculation and centring checks it first.
     */
    internal var loc: Location? = null
    /**
     * Destination of the current route. It is cleared whenever a command is handled outside
     * navigation mode.
     */
    internal var poiLoc: Location? = null
    var poiID: String = ""

    companion object {
        /**
         * Read by handler_ to choose which group of commands applies to a result from
         * BengalaCommands. Nothing in this activity assigns it.
         */
        var navigation = false

        const val DEVICE_NAME = "device_name"

        const val TOAST = "toast"

        /**
         * Request codes for startActivityForResult, matched in onActivityResult. They are separate
         * from the handler message codes below even though the numbers overlap.
         */
        const val CONNECT_DEVICE_CODE = 1

        const val ENABLE_BT_CODE = 2

        /**
         * Values of Message.what that BluetoothConnection posts to handler_.
         */
        const val MESSAGE_STATE_CHANGE = 1

        const val MESSAGE_READ = 2

        const val MESSAGE_DEVICE_NAME = 3

        const val MESSAGE_TOAST = 4

        /**
         * Connection-attempt marker read by the MESSAGE_TOAST branch. It becomes 1 after Bluetooth
         * is enabled through the system prompt, and it is reset to -1 once a connection succeeds
         * or a failure is announced.
         */
        var flag = -1

        /**
         * SharedPreferences file name and key under which SaveSharedPref stores the address of the
         * last device that connected.
         */
        const val MAC_PREF = "mac_address_pref"

        const val MAC = "mac_address"
    }

    /**
     * Receives the "rfidtimer" broadcast. It stops the timer service and forgets the last tag, so
     * the next read of that tag is announced again.
     */
    private val rfidTimer = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            stopService(rfidTimerService)
            readed = null
        }
    }

    /**
     * Receives "location" broadcasts whose extra holds "lat#lon". For "41.3#-7.7#", dropLastWhile
     * removes the trailing empty piece, leaving ["41.3","-7.7"] as latitude and longitude. Each
     * fix is checked against the current route by CorrectRouteOnePoint, which receives the
     * incorrect-route timer intent and tts.
     */
    private val locationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val locs = intent.getStringExtra("location")
            val split = locs.split("#".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            loc = Location("")
            loc!!.latitude = split[0].toDouble()
            loc!!.longitude = split[1].toDouble()
            val p1 = GeoPoint(loc!!.latitude, loc!!.longitude)
            try {
                // Marks GPSListener as past its first fix; any exception thrown here is ignored.
                GPSListener.FIRST = false
            } catch (e: Exception) {

            }

            if (loc != null) {
                openStreetNavigation!!.CorrectRouteOnePoint(p1, context, incorrectTimerService, tts)
            }
        }
    }

    /**
     * Receives "incorrecttimer" broadcasts. If IncorrectRouteTimer.SEND is false, it announces the
     * wrong route and recalculates from loc to poiLoc. When either point is missing, it announces
     * that recalculation is impossible and clears naviStart. In both cases the timer service is
     * stopped.
     */
    private val incorrectTimer = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (!IncorrectRouteTimer.SEND) {

                stopService(incorrectTimerService)

                tts!!.speak(getString(R.string.IncorrectRoute), TextToSpeech.QUEUE_FLUSH, null)
                if (loc != null && poiLoc != null) {
                    openStreetNavigation!!.calcPath(loc!!.latitude, loc!!.longitude, poiLoc!!.latitude, poiLoc!!.longitude, context, poiID, tts)
                } else {
                    tts!!.speak(getString(R.string.NotPossivelRecalculate), TextToSpeech.QUEUE_FLUSH, null)
                    bengala!!.naviStart = false
                }
            } else {
                stopService(incorrectTimerService)
            }
        }
    }

    /**
     * Handles messages posted by BluetoothConnection. It is built with the no-argument Handler
     * constructor during activity construction, so it binds to that thread's looper and its
     * handling runs there.
     */
    private val handler_ = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MESSAGE_STATE_CHANGE -> {
                }

                MESSAGE_READ -> {
                    // msg.obj carries the receive buffer and arg1 the count of valid bytes. With
                    // arg1 = 4, only the first four bytes are decoded, using the platform default
                    // charset.
                    val readBuf = msg.obj as ByteArray

                    val readMessage = String(readBuf, 0, msg.arg1)

                    // A message that is exactly "*" is ignored.
                    if (readMessage != "*") {
                        // While speech is playing, "*BM#" stops it instead of being treated as a
                        // command.
                        if (tts!!.isSpeaking && readMessage == "*BM#") {
                            tts!!.stop()
                        } else {
                            // BengalaCommands turns the raw message into the text or keyword
                            // handled below. A null result means there is nothing to do.
                            val s = bengala!!.BengalaCommands(readMessage)
                            if (s != null) {
                                // Outside navigation mode, the route and destination are reset
                                // before the command runs.
                                if (!navigation) {
                                    openStreetNavigation!!.restart()
                                    poiLoc = null

                                    // The StopStick result closes the connection, resets the
                                    // Bengala menu state and announces the disconnection. Any
                                    // exception from these steps is ignored.
                                    if (s == getString(R.string.StopStick)) {
                                        try {
                                            connection!!.stop()
                                            connected = false
                                            bengala!!.flag = 0
                                            bengala!!.navigationMenu.restartMenu()
                                            tts!!.speak(getString(R.string.DesconnectStick), TextToSpeech.QUEUE_FLUSH, null)
                                        } catch (e: Exception) {
                                        }
                                        return
                                    }

                                    if (s == getString(R.string.EnterNavigartion))
                                        return


                                    // Example: for a 9500-character text, size starts at 5500 and
                                    // end at 4000. The chunks are 0–4000, then 4000–8000 (size
                                    // drops to 1500), then 8000–9500 (size becomes 0). Exactly
                                    // 4000 characters gives one chunk. QUEUE_ADD makes the chunks
                                    // play in order.
                                    if (s.length >= 4000) {
                                        // Split long text into chunks of at most 4000 characters
                                        var size = s.length - 4000
                                        var end = s.length - size


                                        val msgList = ArrayList<String>()
                                        msgList.add(s.substring(0, end))


                                        while (size > 0) {
                                            val end2: Int
                                            if (size >= 4000) {
                                                size -= 4000
                                                end2 = end + 4000
                                            } else {
                                                end2 = size + end
                                                size = 0
                                            }
                                            msgList.add(s.substring(end, end2))
                                            end = end2
                                        }

                                        for (msgToSend in msgList) {
                                            tts!!.speak(msgToSend, TextToSpeech.QUEUE_ADD, null)
                                        }
                                        return
                                    }

                                    // The raw message is used as the RFID tag ID, and each
                                    // category-1 point of interest within its radius of the tag is
                                    // announced. After the first announcement readed holds this
                                    // tag, so later points in range match its coordinates and are
                                    // skipped; only one description is spoken per read. The timer
                                    // service is restarted so readed is cleared later. Nothing
                                    // happens while speech is playing.
                                    if (s == "TAG") {
                                        if (!tts!!.isSpeaking) {
                                            val poiArrayList = App.instance.database.getPoiWithCategory(1)
                                            val rfidTag = App.instance.database.getRfidTagWithID(readMessage)
                                            if (rfidTag != null) {
                                                for (poi in poiArrayList) {
                                                    if (bengala!!.calculaDistancia(rfidTag.lat, rfidTag.lon, poi.lat, poi.lon) <= poi.raio) {
                                                        if (readed != null) {
                                                            if (readed!!.lat == rfidTag.lat || readed!!.lon == rfidTag.lon) {
                                                                continue
                                                            } else {
                                                                stopService(rfidTimerService)
                                                                readed = rfidTag
                                                                tts!!.speak(poi.descricao, TextToSpeech.QUEUE_FLUSH, null)
                                                                startService(rfidTimerService)
                                                            }
                                                        } else {
                                                            stopService(rfidTimerService)
                                                            readed = rfidTag
                                                            tts!!.speak(poi.descricao, TextToSpeech.QUEUE_FLUSH, null)
                                                            startService(rfidTimerService)
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        return
                                    }
                                    // Any other result outside navigation mode is spoken as it is.
                                    tts!!.speak(s, TextToSpeech.QUEUE_FLUSH, null)
                                    return
                                }
                                // In navigation mode, RFID tags are handled exactly as in the
                                // branch above.
                                if (s == "TAG") {
                                    if (!tts!!.isSpeaking) {
                                        val poiArrayList = App.instance.database.getPoiWithCategory(1)
                                        val rfidTag = App.instance.database.getRfidTagWithID(readMessage)
                                        if (rfidTag != null) {
                                            for (poi in poiArrayList) {
                                                if (bengala!!.calculaDistancia(rfidTag.lat, rfidTag.lon, poi.lat, poi.lon) <= poi.raio) {
                                                    if (readed != null) {
                                                        if (readed!!.lat == rfidTag.lat || readed!!.lon == rfidTag.lon) {
                                                            continue
                                                        } else {
                                                            stopService(rfidTimerService)
                                                            readed = rfidTag
                                                            tts!!.speak(poi.descricao, TextToSpeech.QUEUE_FLUSH, null)
                                                            startService(rfidTimerService)
                                                        }
                                                    } else {
                                                        stopService(rfidTimerService)
                                                        readed = rfidTag
                                                        tts!!.speak(poi.descricao, TextToSpeech.QUEUE_FLUSH, null)
                                                        startService(rfidTimerService)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    return
                                }
                                if (s == getString(R.string.MenuNavigation)) {
                                    tts!!.speak(s, TextToSpeech.QUEUE_FLUSH, null)
                                    return
                                }
                                // "Center" passes the current fix and a fixed 2000.0 argument to
                                // centerBengala. Without a fix, VerifyGPSSurroundings is spoken.
                                if (s == "Center") {
                                    if (loc != null) {
                                        openStreetNavigation!!.centerBengala(2000.0, loc, context, tts)
                                    } else
                                        tts!!.speak(getString(R.string.VerifyGPSSurroundings), TextToSpeech.QUEUE_FLUSH, null)
                                    return
                                }
                                // NavStop clears the active route in OpenStreetNavigation and then
                                // speaks the result.
                                if (s == getString(R.string.NavStop)) {
                                    openStreetNavigation!!.restart()
                                    tts!!.speak(s, TextToSpeech.QUEUE_FLUSH, null)
                                    return
                                }
                                // A route request arrives as "<CalcularCaminho text>;<poi id>".
                                // Field 1 is looked up, and when the point exists it becomes the
                                // destination for calcPath starting at loc. Without a fix or a
                                // destination, naviStart is cleared and VerifyGPSRouteCalculate is
                                // spoken.
                                val split = s.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                if (split[0] == getString(R.string.CalcularCaminho)) {
                                    val poi = App.instance.database.getPoiWithID(split[1])
                                    if (poi != null) {
                                        poiID = poi.internal_id
                                        poiLoc = Location("")
                                        poiLoc!!.latitude = poi.lat
                                        poiLoc!!.longitude = poi.lon
                                    }
                                    if (loc != null && poiLoc != null) {
                                        openStreetNavigation!!.calcPath(loc!!.latitude, loc!!.longitude, poiLoc!!.latitude, poiLoc!!.longitude, context, poiID, tts)
                                    } else {
                                        bengala!!.naviStart = false
                                        tts!!.speak(getString(R.string.VerifyGPSRouteCalculate), TextToSpeech.QUEUE_FLUSH, null)
                                    }
                                    return
                                }
                                // Any other navigation-mode result ends the navigation start state
                                // and is spoken.
                                bengala!!.naviStart = false
                                tts!!.speak(s, TextToSpeech.QUEUE_FLUSH, null)
                                return
                            }
                        }
                    }
                }

                // Connection established: stores the device name, resets flag, saves mac_address
                // and starts the GPS service, which feeds locationReceiver. Only addresses that
                // actually connected are saved.
                MESSAGE_DEVICE_NAME -> {
                    connectedDeviceName = msg.data.getString(DEVICE_NAME)!!
                    flag = -1
                    SaveSharedPref(mac_address)
                    startService(gpsService)
                    tts!!.speak(getString(R.string.ConnectedStickMensage), TextToSpeech.QUEUE_FLUSH, null)
                    connected = true
                }

                // A toast equal to the NoCon string is spoken only when flag is 0 or 1, and then
                // resets the connection state. Any other toast text is treated as a lost
                // connection and spoken after the same reset.
                MESSAGE_TOAST -> if (msg.data.getString(TOAST) == getString(R.string.NoCon)) {
                    if (flag == 0) {
                        tts!!.speak(getString(R.string.NoConnection), TextToSpeech.QUEUE_FLUSH, null)
                        flag = -1
                        bengala!!.flag = 0
                        bengala!!.navigationMenu.restartMenu()
                        stopService(gpsService)
                        connected = false
                    } else if (flag == 1) {
                        tts!!.speak(msg.data.getString(TOAST), TextToSpeech.QUEUE_FLUSH, null)
                        flag = -1
                        bengala!!.flag = 0
                        bengala!!.navigationMenu.restartMenu()
                        stopService(gpsService)
                        connected = false
                    }
                } else {
                    connected = false
                    bengala!!.flag = 0
                    bengala!!.navigationMenu.restartMenu()
                    stopService(gpsService)
                    tts!!.speak(msg.data.getString(TOAST), TextToSpeech.QUEUE_FLUSH, null)
                }
            }
        }
    }

    /**
     * Reads the "Language" preference (default "pt") and wraps the base context with that locale.
     * This happens before onCreate, so every resource lookup in the activity uses that language.
     */
    override fun attachBaseContext(newBase: Context) {
        val locale = Locale(App.instance.preferences.getString("Language", "pt")!!)
        super.attachBaseContext(ContextWrapper.wrap(newBase, locale))
    }


    /**
     * Sets MenuXadrez as the root screen with replace and without a back-stack entry, so
     * onBackPressed sees a count of 0 there. It then opens any detail screen requested by the
     * launch intent and builds the speech, stick and navigation objects.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        supportFragmentManager.beginTransaction()
                .replace(R.id.main_container, MenuXadrez())
                .commitAllowingStateLoss()


        // -1 marks a missing extra. A notification ID wins over a calendar ID, which wins over an
        // AR ID.
        val notif_id = intent.getIntExtra("Notification_InfoId", -1)
        val notif_category = intent.getStringExtra("Notification_Category")
        val notif_calendar_id = intent.getIntExtra("Notification_CalendarId", -1)
        val aRInfoId = intent.getIntExtra("AR_InfoId", -1)
        if (notif_id != -1) {
            startDetailViewFromIntent("id", notif_id, notif_category)
        } else if (notif_calendar_id != -1) {
            startDetailViewFromIntent("id", notif_calendar_id, null)
        } else if (aRInfoId != -1) {
            val bundle = Bundle()
            val frag = MapDetailFragment()
            bundle.putString("theme", getString(R.string.map))
            bundle.putInt("id", aRInfoId)
            frag.arguments = bundle
            performTransaction(frag)
        }

        context = this

        // Initialisation is asynchronous. The language is set from two resource strings only if
        // the engine reports a status other than ERROR.
        tts = TextToSpeech(context) { status ->
            if (status != TextToSpeech.ERROR) {
                tts!!.language = Locale(getString(R.string.Language_Lower), getString(R.string.Language_Uper))
            }
        }
        App.instance.preferences.edit().putBoolean("FIRST_TIME", false).apply()

        // handler_, the receivers and iniciateBengala all dereference these with !!, so they must
        // exist before any broadcast or stick message arrives.
        bengala = Bengala(context)
        rfidTimerService = Intent(context, RfidTagTimerService::class.java)
        gpsService = Intent(context, GPSListener::class.java)
        openStreetNavigation = OpenStreetNavigation(App.instance.database, context, bengala)
        incorrectTimerService = Intent(context, IncorrectRouteTimer::class.java)
    }


    fun startNewIntent(classe: Class<*>) {
        startActivity(Intent(this, classe))
    }

    /**
     * Adds frag to main_container on a background thread and puts it on the back stack. A
     * PhotoGallery first pops the top entry and is added with the tag "PhotoGallery", so it
     * replaces the screen that opened it.
     */
    fun performTransactionPhoto(frag: Fragment) {
        Thread(Runnable {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            if (frag is PhotoGallery) {
                supportFragmentManager.popBackStack()
                fragmentTransaction.add(R.id.main_container, frag, "PhotoGallery")
            } else
                fragmentTransaction.add(R.id.main_container, frag)
            fragmentTransaction.addToBackStack(null)
            fragmentTransaction.commitAllowingStateLoss()
            runOnUiThread { }
        }).start()
    }

    /**
     * Shuts down speech and removes MY_TOKEN and MY_TOKEN_DATE from the app preferences when the
     * activity is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        tts?.shutdown()
        // remove token
        val edit = App.instance.preferences.edit()
        edit.remove("MY_TOKEN")
        edit.remove("MY_TOKEN_DATE")
        edit.apply()
    }

    /**
     * Routes a new intent delivered to the running activity with the same priority and fragments
     * as onCreate.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val notif_id = intent.getIntExtra("Notification_InfoId", -1)
        val notif_category = intent.getStringExtra("Notification_Category")
        val notif_calendar_id = intent.getIntExtra("Notification_CalendarId", -1)
        val aRInfoId = intent.getIntExtra("AR_InfoId", -1)
        if (notif_id != -1) {
            startDetailViewFromIntent("id", notif_id, notif_category)
        } else if (notif_calendar_id != -1) {
            startDetailViewFromIntent("id", notif_calendar_id, null)
        } else if (aRInfoId != -1) {
            val bundle = Bundle()
            val frag = MapDetailFragment()
            bundle.putString("theme", getString(R.string.map))
            bundle.putInt("id", aRInfoId)
            frag.arguments = bundle
            performTransaction(frag)
        }
    }

    override fun onBackPressed() {

        // If there isn't any fragment attached
        if (supportFragmentManager.backStackEntryCount == 0) {
            // Exit only on a second press within TIME_INTERVAL
            if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                // Second press within TIME_INTERVAL: falls through to the default handling.
                super.onBackPressed()
            } else {
                Toast.makeText(this, getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT).show()
                mBackPressed = System.currentTimeMillis()
            }
        } else if (supportFragmentManager.findFragmentById(R.id.main_container) is UserProfile
                && App.instance.preferences.getBoolean("EDITING_PROFILE", false)) {
            (supportFragmentManager.findFragmentById(R.id.main_container) as UserProfile).goBack()
        } else {
            // Screens are stacked with add, so the fragment revealed by the pop does not pass
            // through onResume again on its own. DetailFragment and TakeAPhoto are resumed by hand
            // so they refresh.
            super.onBackPressed()
            if (supportFragmentManager.findFragmentById(R.id.main_container) is DetailFragment)
                (supportFragmentManager.findFragmentById(R.id.main_container) as DetailFragment).onResume()
            if (supportFragmentManager.findFragmentById(R.id.main_container) is TakeAPhoto)
                (supportFragmentManager.findFragmentById(R.id.main_container) as TakeAPhoto).onResume()
        }
    }

    /**
     * Adds frag on a background thread, tagging PhotoGallery and UserProfile. UserProfile gets the
     * back-stack name "UserProfile", which startUserProfileFrag pops by.
     */
    fun performTransaction(frag: Fragment) {
        Thread(Runnable {
            val transaction = supportFragmentManager.beginTransaction()
            if (frag is PhotoGallery) {
                transaction.add(R.id.main_container, frag, "PhotoGallery")
                transaction.addToBackStack(null)
            } else if (frag is UserProfile) {
                transaction.add(R.id.main_container, frag, "UserProfile")
                transaction.addToBackStack("UserProfile")
            } else {
                transaction.add(R.id.main_container, frag)
                transaction.addToBackStack(null)
            }
            transaction.commitAllowingStateLoss()
            runOnUiThread { }
        }).start()
    }

    /**
     * Pops the "UserProfile" entry and everything above it, then adds a fresh profile, so at most
     * one profile screen sits on the stack. If no entry has that name, nothing is popped.
     */
    fun startUserProfileFrag() {
        // Pops all fragments until UserProfile (aka: backstack), inclusive
        supportFragmentManager.popBackStackImmediate("UserProfile", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        performTransaction(UserProfile())
    }

    /**
     * The action names must match those broadcast by GPSListener, RfidTagTimerService and
     * IncorrectRouteTimer. While paused, their broadcasts are not received here.
     */
    override fun onResume() {
        super.onResume()

        LocalBroadcastManager.getInstance(this).registerReceiver(rfidTimer, IntentFilter("rfidtimer"))

        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, IntentFilter("location"))

        LocalBroadcastManager.getInstance(this).registerReceiver(incorrectTimer, IntentFilter("incorrecttimer"))

    }

    override fun onPause() {
        super.onPause()
        // Registered again on resume
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rfidTimer)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(incorrectTimer)
    }

    /**
     * Stops all three services whenever the activity leaves the screen. In this activity, GPS
     * starts again only on the next MESSAGE_DEVICE_NAME.
     */
    override fun onStop() {
        super.onStop()

        if (gpsService != null) {
            stopService(gpsService)
        }
        if (rfidTimerService != null) {
            stopService(rfidTimerService)
        }
        if (incorrectTimerService != null) {
            stopService(incorrectTimerService)
        }

    }

    /**
     * CONNECT_DEVICE_CODE takes the address picked in ListDispositivos and starts connecting; the
     * outcome arrives through handler_ as MESSAGE_DEVICE_NAME or MESSAGE_TOAST. ENABLE_BT_CODE
     * checks the adapter again before opening the picker and sets flag to 1.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            CONNECT_DEVICE_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    mac_address = data!!.extras!!.getString(ListDispositivos.EXTRA_DEVICE_ADDRESS)
                    val device = bluetoothAdapter!!
                            .getRemoteDevice(mac_address)
                    connection!!.connect(device)
                }
            }
            ENABLE_BT_CODE -> {
                if (resultCode == Activity.RESULT_OK) {
                    if (!bluetoothAdapter!!.isEnabled) {
                        tts!!.speak(getString(R.string.bt_not_enable), TextToSpeech.QUEUE_FLUSH, null)
                    } else {
                        bluetoothConnection()
                        flag = 1
                    }
                } else {
                    tts!!.speak(getString(R.string.bt_not_enable), TextToSpeech.QUEUE_FLUSH, null)
                }
            }
        }
    }

    /**
     * A null or blank type opens CalendarDetailFragment with the calendar theme; otherwise
     * InfoDetailFragment uses the type as its theme. The ID is stored under senderIntentId. For
     * example, a calendar notification passes null and gets the calendar screen.
     */
    private fun startDetailViewFromIntent(senderIntentId: String, id: Int, type: String?) {
        val bundle = Bundle()
        var frag: Fragment = InfoDetailFragment()
        if (type.isNullOrBlank()) {
            frag = CalendarDetailFragment()
            bundle.putString("theme", getString(R.string.calendar_label))
        } else {
            bundle.putString("theme", type)
        }
        bundle.putInt(senderIntentId, id)
        frag.setArguments(bundle)
        performTransaction(frag)
    }

    /**
     * Entry point for connecting the stick, and a no-op while connected. No adapter means
     * NoBluetooth is spoken. A disabled adapter triggers the enable prompt, and the flow continues
     * in onActivityResult. Otherwise the device picker opens, creating the connection first if
     * none exists.
     */
    fun iniciateBengala() {

        if (!connected) {

            val pref = context!!.getSharedPreferences(MAC_PREF, Context.MODE_PRIVATE)
            pref.getString(MAC, null)

            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

            if (bluetoothAdapter == null) {
                tts!!.speak(getString(R.string.NoBluetooth), TextToSpeech.QUEUE_FLUSH, null)
            } else {
                if (!bluetoothAdapter!!.isEnabled)
                    startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), ENABLE_BT_CODE)
                else if (connection == null)
                    bluetoothConnection()
                else if (connection != null)
                    startActivityForResult(Intent(this, ListDispositivos::class.java), CONNECT_DEVICE_CODE)
            }
        }
    }

    /**
     * Creates a new BluetoothConnection wired to handler_, replacing any previous reference, and
     * then opens the device picker.
     */
    private fun bluetoothConnection() {

        connection = BluetoothConnection(this, handler_)

        val deviceList = Intent(this, ListDispositivos::class.java)
        startActivityForResult(deviceList, CONNECT_DEVICE_CODE)
    }

    /**
     * Stores the address under MAC in the MAC_PREF file. commit writes synchronously, unlike the
     * apply calls used elsewhere.
     */
    fun SaveSharedPref(address: String) {
        val pref = context!!.getSharedPreferences(MAC_PREF, Context.MODE_PRIVATE)
        val editor = pref.edit()
        editor.putString(MAC, address)
        editor.commit()
    }
}
