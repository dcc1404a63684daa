package pt.aldalor.utad_innovation

import android.widget.TextView
import org.junit.Before
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pt.aldalor.stubs.BackOfficeStandIn
import pt.aldalor.utad_innovation.host.Host

/**
 * Base of the app's tests: the back office stand-in runs on loopback, the app is pointed at it,
 * and the host plays the phone.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    lateinit var standIn: BackOfficeStandIn

    lateinit var host: Host

    /** Each test has its own back office and phone. */
    @Before
    fun newPhone() {
        standIn = Host.startStandIn()
        host = Host()
    }

    @After
    fun stopStandIn() {
        standIn.stop()
    }

    val app: App
        get() = RuntimeEnvironment.getApplication() as App

    /** A text in the language of the screen in front. */
    fun text(id: Int): String = host.top.getString(id)

    /** The message of the dialog in front. */
    val dialogMessage: String?
        get() = host.dialog?.findViewById<TextView>(android.R.id.message)?.text?.toString()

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
