/*
 * Runs the app by hand from a console. main runs this class through JUnit so that Robolectric
 * supplies Android, and the @BeforeClass hook starts the back office through Host before run
 * launches the app. Each input line is split into an action word and the rest, and that pair goes
 * to one Host call. The screen from Host.read is printed after every action, failed ones included.
 * The session ends at end of input or on quit, and the process exit status reports whether the
 * JUnit run passed.
 */
package pt.aldalor.utad_innovation.host

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import kotlin.system.exitProcess

/**
 * The app's start: Robolectric stands for Android, the back office stand-in runs on loopback,
 * and the app is launched as the launcher does. Each line read is a user's action; after it the
 * screen is printed. See README.md for the actions.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    companion object {
        /**
         * Runs once before the test, so the back office is already up when run launches the app.
         */
        @BeforeClass
        @JvmStatic
        fun standIn() {
            Host.startStandIn()
        }

        @JvmStatic
        fun main(args: Array<String>) {
            // The class goes through JUnitCore rather than a direct call, so the Robolectric
            // runner named in @RunWith builds the Android environment first.
            val result = JUnitCore().run(Start::class.java)
            result.failures.forEach { println(it.trace) }
            // A nonzero status tells the shell the session failed; the trace of each failure is
            // printed just above.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }

    @Test
    fun run() {
        val host = Host()
        host.launch()
        // The host is settled after every launch, here and in the launch, allow and deny actions,
        // before the screen is read.
        host.settle()
        println(host.read())
        while (true) {
            print("> ")
            System.out.flush()
            // A null from readLine means input ended, and that ends the loop just as quit does.
            val line = readLine()?.trim() ?: break
            // Blank lines and lines starting with # are skipped without printing the screen, so
            // action scripts can carry comments.
            if (line.isEmpty() || line.startsWith("#")) continue
            if (line == "quit") break
            val word = line.substringBefore(' ')
            // Without a space the rest is empty: "tap Continue" gives tap and Continue, while
            // "back" gives back and "".
            val rest = line.substringAfter(' ', "")
            try {
                when (word) {
                    "tap" -> host.tap(rest)
                    "image" -> host.tapImage(rest.toInt() - 1)
                    "type" -> host.type(rest.substringBefore('='), rest.substringAfter('='))
                    "back" -> host.back()
                    "launch" -> host.launch().also { host.settle() }
                    "wait" -> host.passTime(rest.toLong())
                    "allow" -> host.answer(BluetoothAdapter.ACTION_REQUEST_ENABLE, Activity.RESULT_OK).also { host.settle() }
                    "deny" -> host.answer(BluetoothAdapter.ACTION_REQUEST_ENABLE, Activity.RESULT_CANCELED).also { host.settle() }
                    "bluetooth" -> host.bluetooth(rest == "on")
                    "network" -> host.network(rest == "on")
                    "stick" -> host.caneSends(rest)
                    "stick-off" -> host.caneSwitched(false)
                    "stick-on" -> host.caneSwitched(true)
                    "gps" -> host.gps(rest.substringBefore(' ').toDouble(), rest.substringAfter(' ').toDouble())
                    "walk" -> host.walk(rest.substringBefore(' ').toDouble(), rest.substringAfter(' ').toDouble())
                    "scan" -> host.scan(rest.replace("\\n", "\n"))
                    "picture" -> host.pickPicture(File(rest))
                    "screen" -> host.settle()
                    else -> println("unknown action: $word")
                }
            } catch (e: Exception) {
                // Any exception from an action is printed and the loop goes on, for example a word
                // after image or wait that is not a number; the screen is still printed below.
                println("(cannot: " + e.message + ")")
            }
            println(host.read())
        }
    }
}
