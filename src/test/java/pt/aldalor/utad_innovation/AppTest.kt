package pt.aldalor.utad_innovation

import android.app.Dialog
import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import pt.aldalor.stubs.BackOfficeStandIn
import pt.aldalor.utad_innovation.host.Host

/**
 * Base of the app's tests: the back office stand-in runs on loopback, the app is pointed at it,
 * and the host plays the phone.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        lateinit var standIn: BackOfficeStandIn

        @BeforeClass
        @JvmStatic
        fun startStandIn() {
            standIn = Host.startStandIn()
        }
    }

    lateinit var host: Host

    val app: App
        get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun newPhone() {
        host = Host()
    }

    /** A text in the language of the screen in front. */
    fun text(id: Int): String = host.top.getString(id)

    /** The message of the dialog in front. */
    val dialogMessage: String?
        get() = host.dialog?.let { shadowOf(it as android.app.AlertDialog).message?.toString() }

    /** The first run, as a user: Continue on the first dialog, then the menu once all is loaded. */
    fun toMenu(): MainActivity {
        host.launch()
        host.settle()
        host.tap(text(R.string.continue_string))
        host.settle { host.top is MainActivity && app.database.infoDao.countOf() == 13L && app.database.poiUtad.size == 5 }
        host.settle()
        return host.top as MainActivity
    }

    /** The texts on the screen. */
    fun screenTexts() = host.views().mapNotNull { (it as? TextView)?.text?.toString() }
}
