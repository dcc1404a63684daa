package pt.aldalor.utad_innovation

import android.content.Intent
import android.os.Looper
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import pt.aldalor.stubs.BackOfficeStandIn
import java.io.File

/**
 * Base of the app's tests: the back office stand-in runs on loopback and the app is pointed at it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        lateinit var standIn: BackOfficeStandIn

        @BeforeClass
        @JvmStatic
        fun startStandIn() {
            standIn = BackOfficeStandIn(File("stubs/backoffice"), 0)
            System.setProperty("utad.backend.url", standIn.backendUrl())
            System.setProperty("utad.data.url", standIn.dataUrl())
        }
    }

    val app: App
        get() = RuntimeEnvironment.getApplication() as App

    /** Runs the main looper, waiting for the network, until the condition holds. */
    fun settle(timeoutMs: Long = 15000, condition: () -> Boolean) {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.nanoTime() > end) throw AssertionError("timed out")
            Thread.sleep(20)
        }
    }

    /** The app as the launcher starts it. */
    fun launch(): ActivityController<LoadingScreen> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(LoadingScreen::class.java, intent).setup()
    }
}
