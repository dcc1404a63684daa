package pt.aldalor.utad_innovation.host

import android.app.Activity
import android.app.Dialog
import android.app.Service
import android.app.DownloadManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.location.LocationManager
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import pt.aldalor.stubs.BackOfficeStandIn
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.utad_innovation.App
import pt.aldalor.utad_innovation.LoadingScreen
import pt.aldalor.utad_innovation.MainActivity
import pt.aldalor.utad_innovation.QRreader
import pt.aldalor.utad_innovation.R
import java.io.File
import java.io.IOException
import java.net.URL
import java.time.Duration
import java.util.UUID

/**
 * Plays Android's part around the app under Robolectric, as a user's phone would: it starts the
 * activities that intents ask for (stopping the one they cover until they finish) and hands their
 * results back, grants the permissions asked, completes DownloadManager's downloads, and stands for
 * the devices (the cane's Bluetooth socket, the GPS, the camera's decoded codes, the picture
 * picker). It reads the screen back as text.
 */
class Host {

    private class Running(val controller: ActivityController<out Activity>, val caller: Activity?, val request: Intent?) {
        /** Another activity is in front of it: paused and stopped. */
        var covered = false
    }

    private val stack = ArrayList<Running>()
    private var toastsSeen = 0
    private var speechSeen = 0
    private var speech: TextToSpeech? = null
    private val notes = ArrayList<String>()

    /** Outside intents the app started, oldest first, with the activity that started them. */
    val external = ArrayList<Pair<Activity, ShadowActivity.IntentForResult>>()

    val app: App
        get() = RuntimeEnvironment.getApplication() as App

    val top: Activity
        get() = stack.last().controller.get()

    /** The paired cane, as the phone knows it. */
    val cane: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(CANE_ADDRESS)

    init {
        // A new phone runs a new process: the app's static state starts over
        DBHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        MainActivity.navigation = false
        MainActivity.flag = -1
        app.initBackend()
        val manifest = app.packageManager.getPackageInfo(app.packageName, android.content.pm.PackageManager.GET_PERMISSIONS)
        shadowOf(app).grantPermissions(*manifest.requestedPermissions!!)
        shadowOf(cane).setName(CANE_NAME)
        shadowOf(cane).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(cane))
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /** Starts the app as the launcher does: a running app only comes to the front, as it was. */
    fun launch(): Activity {
        if (stack.isEmpty()) start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!, null, null)
        return top
    }

    fun start(intent: Intent, caller: Activity?, request: Intent?) {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<out Activity>
        val running = Running(Robolectric.buildActivity(type, intent), caller, request)
        stack.lastOrNull()?.let { it.controller.pause().stop(); it.covered = true }
        stack.add(running)
        running.controller.setup()
    }

    /**
     * Lets the app run, with the clock following real time, until it has been quiet for a while
     * (no work on the main thread) or, given a condition, until the condition holds.
     */
    fun settle(timeoutMs: Long = 20000, until: (() -> Boolean)? = null) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + timeoutMs
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            if (!looper.isIdle || (standIn?.busy?.get() ?: 0) > 0 || loading()) quietSince = System.currentTimeMillis()
            looper.idleFor(Duration.ofMillis(STEP_MS))
            if (followActivities() or followServices()) quietSince = System.currentTimeMillis()
            completeDownloads()
            finishPages()
            renewCaneLink()
            discover()
            if (until?.invoke() == true) return
            if (until == null && System.currentTimeMillis() - quietSince > QUIET_MS) return
            Thread.sleep(STEP_MS)
        }
        if (until != null) throw AssertionError("the app did not get there in time")
    }

    /** LoadingScreen in front without a dialog: it ends in MainActivity or in a dialog, and a user waits. */
    private fun loading() = stack.isNotEmpty() && top is LoadingScreen && dialog == null

    /** Lets the given time pass, on the phone's clock as on the wall's. */
    fun passTime(seconds: Long) {
        val end = System.currentTimeMillis() + seconds * 1000
        settle(seconds * 1000 + 1000) { System.currentTimeMillis() >= end }
    }

    /** Starts what was asked for, ends what finished and gives results back. */
    private fun followActivities(): Boolean {
        var changed = false
        for (running in stack.toList()) {
            val activity = running.controller.get()
            while (true) {
                val started = shadowOf(activity).nextStartedActivityForResult ?: break
                changed = true
                val component = started.intent.component
                if (started.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS") continue
                if (component != null && component.packageName == app.packageName) {
                    start(started.intent, if (started.requestCode >= 0) activity else null, started.intent)
                } else {
                    external.add(activity to started)
                    notes.add("(opens " + describe(started.intent) + ")")
                }
            }
        }
        for (running in stack.toList()) {
            val activity = running.controller.get()
            if (activity.isFinishing) {
                changed = true
                stack.remove(running)
                val shadow = shadowOf(activity)
                if (running.covered) running.controller.destroy() else running.controller.pause().stop().destroy()
                if (running.caller != null && running.request != null) {
                    shadowOf(running.caller).receiveResult(running.request, shadow.resultCode, shadow.resultIntent)
                }
                stack.lastOrNull()?.takeIf { it.covered }?.let { it.controller.restart().resume(); it.covered = false }
            }
        }
        return changed
    }

    private val services = HashMap<String, ServiceController<out Service>>()

    /**
     * Destroys the services the app stopped, then creates those it started (once each). The app
     * stops a timer before starting it again, so stops come first.
     */
    private fun followServices(): Boolean {
        val shadow = shadowOf(app)
        var changed = false
        while (true) {
            val intent = shadow.nextStoppedService ?: break
            changed = true
            services.remove(intent.component!!.className)?.destroy()
        }
        while (true) {
            val intent = shadow.nextStartedService ?: break
            changed = true
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val service = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<out Service>, intent).create() }
            service.startCommand(0, 1)
        }
        return changed
    }

    /** The phone's download manager: fetches each queued download to its destination. */
    private fun completeDownloads() {
        val manager = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val shadow = shadowOf(manager)
        for (id in 0..shadow.requestCount.toLong()) {
            val request = shadow.getRequest(id) ?: continue
            val state = shadowOf(request)
            if (state.status != DownloadManager.STATUS_PENDING && state.status != 0) continue
            state.status = try {
                val bytes = URL(state.uri.toString()).readBytes()
                File(state.destination.path!!).also { it.parentFile!!.mkdirs() }.writeBytes(bytes)
                state.totalSize = bytes.size.toLong()
                state.bytesSoFar = bytes.size.toLong()
                DownloadManager.STATUS_SUCCESSFUL
            } catch (e: IOException) {
                DownloadManager.STATUS_FAILED
            }
        }
    }

    /** The web engine: each page asked for is reported loaded. */
    private fun finishPages() {
        if (stack.isEmpty()) return
        for (view in views(top.window.decorView)) {
            val web = view as? WebView ?: continue
            val url = shadowOf(web).lastLoadedUrl ?: continue
            if (loadedPages[web] == url) continue
            loadedPages[web] = url
            shadowOf(web).webChromeClient?.onProgressChanged(web, 100)
            shadowOf(web).webViewClient?.onPageFinished(web, url)
        }
    }

    private val loadedPages = java.util.WeakHashMap<WebView, String>()

    //region Devices

    /** Answers the question of an outside screen (turn Bluetooth on, pick a picture, ...). */
    fun answer(action: String, resultCode: Int, data: Intent? = null) {
        val asked = external.lastOrNull { it.second.intent.action == action } ?: throw IllegalStateException("nothing asks for $action")
        external.remove(asked)
        if (action == BluetoothAdapter.ACTION_REQUEST_ENABLE && resultCode == Activity.RESULT_OK) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        }
        shadowOf(asked.first).receiveResult(asked.second.intent, resultCode, data)
    }

    fun bluetooth(on: Boolean) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on)
    }

    /** Connects the phone to the Internet, or takes it off. */
    fun network(on: Boolean) {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(manager).setActiveNetworkInfo(if (on) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) else null)
        // the phone keeps its Wi-Fi network known, disconnected, while offline
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
    }

    /** The cane's serial link (Robolectric keeps one socket for all devices). */
    private val caneSocket
        get() = shadowOf(cane.createRfcommSocketToServiceRecord(SERIAL_PORT))

    private var caneOn = true

    /** Switches the cane off (its link drops and it answers no connection) or on again. */
    fun caneSwitched(on: Boolean) {
        caneOn = on
        if (on) {
            ShadowBluetoothDevice.reset()
        } else {
            caneSocket.setConnectException(IOException("the cane does not answer"))
            caneSocket.inputStreamFeeder.close()
            cane.createRfcommSocketToServiceRecord(SERIAL_PORT).close()
        }
        settle()
    }

    /** A link the app closed is gone; while the cane is on, the next one is a new socket. */
    private fun renewCaneLink() {
        if (!caneOn) return
        val state = ShadowBluetoothSocket::class.java.getDeclaredField("state").apply { isAccessible = true }.get(caneSocket)
        if (state.toString() == "CLOSED") ShadowBluetoothDevice.reset()
    }

    /** A phone nearby finds, when the app looks for devices, one other cane that is not paired. */
    private fun discover() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (!adapter.isDiscovering) return
        val found = adapter.getRemoteDevice(OTHER_CANE_ADDRESS)
        shadowOf(found).setName(OTHER_CANE_NAME)
        adapter.cancelDiscovery()
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found))
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
    }

    /** The cane sends one message, as pressing a button or reading a tag does. */
    fun caneSends(message: String) {
        caneSocket.inputStreamFeeder.apply {
            write(message.toByteArray())
            flush()
        }
        settle()
    }

    /** A GPS fix, a second after the one before (the app asks for one a second at most). */
    fun gps(latitude: Double, longitude: Double) {
        fix(latitude, longitude)
        settle()
    }

    private var lastFix: Location? = null

    private fun fix(latitude: Double, longitude: Double) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val location = Location(LocationManager.GPS_PROVIDER)
        location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        location.latitude = latitude
        location.longitude = longitude
        location.time = System.currentTimeMillis()
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idle()
        followServices()
        lastFix = location
    }

    /** Walks in a straight line from the last fix to the point, a fix each step (1.4 m a second). */
    fun walk(latitude: Double, longitude: Double) {
        val from = lastFix ?: return gps(latitude, longitude)
        val steps = maxOf(1, (from.distanceTo(Location("").apply { this.latitude = latitude; this.longitude = longitude }) / 1.4).toInt())
        for (step in 1..steps) {
            fix(from.latitude + (latitude - from.latitude) * step / steps, from.longitude + (longitude - from.longitude) * step / steps)
        }
        settle()
    }

    /** The camera reads a code, which the scanner hands on decoded. */
    fun scan(text: String) {
        (top as QRreader).handleResult(Result(text, null, null, BarcodeFormat.QR_CODE))
        settle()
    }

    /** The picture picker returns the given file. */
    fun pickPicture(file: File) {
        answer(Intent.ACTION_GET_CONTENT, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle()
    }

    /** Everything spoken so far. */
    fun spoken(): List<String> {
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return emptyList()
        if (tts !== speech) {
            speech = tts
            speechSeen = 0
        }
        return shadowOf(tts).spokenTextList
    }

    //endregion Devices

    //region Screen

    /** The dialog in front, if one is showing. */
    val dialog: Dialog?
        get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The views the user sees: the dialog in front, the top fragment or the activity's content. */
    val screen: View
        get() {
            dialog?.let { return it.window!!.decorView }
            val container = top.findViewById<ViewGroup>(R.id.main_container)
            if (container != null && container.childCount > 0) return container.getChildAt(container.childCount - 1)
            return top.window.decorView
        }

    /** Every visible view of the screen, in order. */
    fun views(root: View = screen): List<View> {
        if (root.visibility != View.VISIBLE) return emptyList()
        val views = arrayListOf(root)
        if (root is ViewGroup && root !is AdapterView<*>) {
            for (i in 0 until root.childCount) {
                val child = root.getChildAt(i)
                // a pager shows only its current page
                if (root is ViewPager && child.layoutParams.let { it is ViewPager.LayoutParams && !it.isDecor && pageOf(it) != root.currentItem }) continue
                views += views(child)
            }
        }
        return views
    }

    private fun pageOf(params: ViewPager.LayoutParams) =
            ViewPager.LayoutParams::class.java.getDeclaredField("position").apply { isAccessible = true }.getInt(params)

    /** Taps the view, list row or dialog button that shows the text (or, failing that, holds it). */
    fun tap(text: String) {
        tap { it.equals(text, true) } || tap { it.contains(text, true) } || throw IllegalArgumentException("nothing on the screen shows \"$text\"")
    }

    private fun tap(shows: (String) -> Boolean): Boolean {
        for (view in views()) {
            if (view is AdapterView<*>) {
                val adapter = view.adapter ?: continue
                for (position in 0 until adapter.count) {
                    val row = adapter.getView(position, null, view)
                    if (views(row).any { it is TextView && shows(it.text.toString()) }) {
                        view.performItemClick(row, position, adapter.getItemId(position))
                        settle()
                        return true
                    }
                }
            } else if (view is TextView && shows(view.text.toString())) {
                var target: View = view
                while (!target.isClickable && target.parent is View) target = target.parent as View
                target.performClick()
                settle()
                return true
            }
        }
        return false
    }

    /** Taps the image at the position: of the grid on the screen, or among the screen's images. */
    fun tapImage(position: Int) {
        val grid = views().firstOrNull { it is AbsListView && it.adapter.count > 0 && it.adapter.getView(0, null, it) is ImageView } as AbsListView?
        if (grid != null) {
            grid.performItemClick(grid.adapter.getView(position, null, grid), position, grid.adapter.getItemId(position))
        } else {
            var target = views().filter { it is ImageView && it.drawable is BitmapDrawable && it.id != R.id.likes_icon }[position]
            while (!target.isClickable && target.parent is View) target = target.parent as View
            target.performClick()
        }
        settle()
    }

    /** Types into the field whose hint is given. */
    fun type(hint: String, text: String) {
        val field = views().firstOrNull { it is EditText && it.hint?.toString().equals(hint, true) } as EditText?
                ?: throw IllegalArgumentException("no field \"$hint\" on the screen")
        field.setText(text)
    }

    /** Back goes to the dialog in front, if any, else to the activity. */
    fun back() {
        dialog?.onBackPressed() ?: top.onBackPressed()
        settle()
    }

    /** The screen as text, with what was said, shown briefly or opened since the last reading. */
    fun read(): String {
        if (stack.isEmpty()) return (listOf("(the app has closed)") + notes).joinToString("\n").also { notes.clear() }
        val lines = ArrayList<String>()
        lines += "== " + top.javaClass.simpleName + (if (dialog != null) " (dialog)" else "") + " =="
        for (view in views()) lines += describe(view) ?: continue
        if (ShadowToast.shownToastCount() > toastsSeen) lines += "(toast) " + ShadowToast.getTextOfLatestToast()
        toastsSeen = ShadowToast.shownToastCount()
        val said = spoken()
        for (text in said.drop(speechSeen)) lines += "(spoken) $text"
        speechSeen = said.size
        lines += notes
        notes.clear()
        return lines.joinToString("\n")
    }

    private fun describe(view: View): String? = when {
        view is EditText -> "<" + view.hint + ": " + view.text + ">"
        view is CompoundButton -> (if (view.isChecked) "(x) " else "( ) ") + view.text
        view is TextView && view.text.isNotBlank() -> if (view.isClickable) "[" + view.text + "]" else view.text.toString()
        view is WebView -> "(web page " + shadowOf(view).lastLoadedUrl + ")"
        view is ImageView && view.drawable is BitmapDrawable && view.id != R.id.likes_icon -> "(image)"
        view is ProgressBar -> "(loading)"
        view is ViewPager -> "(pages: " + (0 until (view.adapter?.count ?: 0)).joinToString(" | ") { view.adapter!!.getPageTitle(it).toString() } + ")"
        view is AdapterView<*> && view.adapter != null -> (0 until view.adapter.count).joinToString("\n") { position ->
            val row = view.adapter.getView(position, null, view)
            if (row is ImageView) "- (image ${position + 1})"
            else "- " + views(row).mapNotNull { (it as? TextView)?.text?.toString()?.takeIf { t -> t.isNotBlank() } }.joinToString(" | ")
        }
        else -> null
    }

    private fun describe(intent: Intent): String {
        val extras = intent.extras?.keySet()?.joinToString(", ") { it.substringAfterLast('.') + "=" + intent.extras!!.get(it) }
        return listOfNotNull(intent.action, intent.dataString, intent.type, extras?.takeIf { it.isNotEmpty() }).joinToString(" ")
    }

    //endregion Screen

    companion object {
        const val CANE_NAME = "Bengala UTAD"
        const val CANE_ADDRESS = "00:11:22:33:44:55"
        const val OTHER_CANE_NAME = "Bengala 2"
        const val OTHER_CANE_ADDRESS = "00:11:22:33:44:66"
        private val SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        private const val STEP_MS = 20L
        private const val QUIET_MS = 400L

        /** The back office stand-in the app is pointed at; the app is not quiet while it answers. */
        private var standIn: BackOfficeStandIn? = null

        /** Starts the back office stand-in and points the app at it. */
        fun startStandIn(): BackOfficeStandIn {
            val standIn = BackOfficeStandIn(File("stubs/backoffice"), 0)
            System.setProperty("utad.backend.url", standIn.backendUrl())
            System.setProperty("utad.data.url", standIn.dataUrl())
            this.standIn = standIn
            return standIn
        }
    }
}
