/*
 * Exercises the cane screens through Host, which plays the paired cane, Bluetooth, GPS and the
 * clock; what the app speaks is read back from the host's output. connected makes a second start,
 * picks the cane from the device list and enters its menu. toLibrary then moves through the spoken
 * menu into navigation as far as Library, and most tests call these two in that order. The last
 * two tests call Inside and Bengala directly to check the area test and the command rules without
 * a connection.
 */
package pt.aldalor.utad_innovation

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.oscim.core.GeoPoint
import pt.aldalor.utad_innovation.bengala.Bengala
import pt.aldalor.utad_innovation.bengala.Inside
import pt.aldalor.utad_innovation.bengala.ListDispositivos
import pt.aldalor.utad_innovation.host.Host

/** The electronic cane: connection, spoken menu, RFID tags, surroundings and routes. */
class CaneTest : AppTest() {

    /**
     * Where the route starts; the route tests ask for a route from a fix just west of it, then
     * walk here.
     */
    private val entrance = 41.28700 to -7.74000

    /** What was said since the last call. */
    private fun said(): List<String> = host.read().lines().filter { it.startsWith("(spoken) ") }.map { it.removePrefix("(spoken) ") }

    /** The cane sends the messages; what was said after the last one. */
    private fun stick(vararg messages: String): List<String> {
        // The messages go in order, and the spoken lines of all of them come back together, so
        // DOWN then RIGHT yields two lines. Anything spoken earlier and not yet read is included
        // too.
        for (message in messages) host.caneSends(message)
        return said()
    }

    /** Second start (the route map is there by then), the cane picked and connected, the menu entered. */
    private fun connected() {
        // The first run gives no route map, so after time passes the app is left with two backs
        // and launched again.
        toMenu()
        host.passTime(1)
        host.back()
        host.back()
        host.launch()
        host.settle { host.top is MainActivity }
        host.tap(text(R.string.menu_bengala))
        // The Bluetooth request is answered OK so the device list opens, which the assert checks
        // before the cane is tapped.
        host.answer(BluetoothAdapter.ACTION_REQUEST_ENABLE, Activity.RESULT_OK)
        host.settle()
        assertTrue(host.top is ListDispositivos)
        host.tap(Host.CANE_NAME)
        // Connecting is spoken once, and the first DOWN after it must say nothing.
        assertEquals(listOf(text(R.string.ConnectedStickMensage)), said())
        assertEquals(emptyList<String>(), stick(Bengala.DOWN))
    }

    /** Into the navigation menu, on the library. */
    private fun toLibrary() {
        // The last spoken line of each press is compared: UP twice reaches Navigation, RIGHT
        // enters its menu, and DOWN twice passes Auditorium to Library.
        assertEquals(listOf(text(R.string.TurnOffStick), text(R.string.Navigation), text(R.string.MenuNavigation), "Auditorium", "Library"),
                listOf(Bengala.UP, Bengala.UP, Bengala.RIGHT, Bengala.DOWN, Bengala.DOWN).map { stick(it).last() })
    }

    @Test
    fun buttonsMoveThroughTheSpokenMenu() {
        connected()
        // At first both DOWN and RIGHT land on Innovations. Then DOWN reaches Electronic cane,
        // RIGHT speaks it with its description, and LEFT goes back up.
        assertEquals(listOf("Innovations"), stick(Bengala.DOWN))
        assertEquals(listOf("Innovations"), stick(Bengala.RIGHT))
        assertEquals(listOf("Electronic cane", "Electronic cane, A cane with an RFID reader that guides blind people around the campus."), stick(Bengala.DOWN, Bengala.RIGHT))
        assertEquals(listOf("Innovations"), stick(Bengala.LEFT))
        // After four presses the spoken line of an event joins its name, day, time and place.
        assertEquals("Opening session, Day 12 Mar 2019 at 09:30 hours Place: Aula Magna", stick(Bengala.DOWN, Bengala.RIGHT, Bengala.DOWN, Bengala.RIGHT).last())
    }

    @Test
    fun tagNearAPointOfInterestIsSpokenOnceUntilTheHoldOffEnds() {
        connected()
        // The first read of this tag speaks the point's name. Reading it again, or reading a
        // different tag, stays silent until 11 passes on the host clock, and then the first tag is
        // spoken again.
        assertEquals(listOf("Engineering building entrance"), stick("E2000017221101441890F1A1"))
        assertEquals(emptyList<String>(), stick("E2000017221101441890F1A1"))
        assertEquals(emptyList<String>(), stick("E2000017221101441890F1A3"))
        host.passTime(11)
        assertEquals(listOf("Engineering building entrance"), stick("E2000017221101441890F1A1"))
    }

    @Test
    fun centerSpeaksThePointsAroundTheFix() {
        connected()
        toLibrary()
        // Without a fix, the centre button only asks for a GPS check. After a fix it speaks the
        // surroundings line and then each nearby point followed by a comma and space.
        assertEquals(listOf(text(R.string.VerifyGPSSurroundings)), stick(Bengala.MIDDLE))
        host.gps(41.28700, -7.73900)
        assertEquals(listOf(text(R.string.Surroundings), "Auditorium, ", "Library, ", "Bar, "), stick(Bengala.MIDDLE))
    }

    @Test
    fun routeIsGuidedTurnByTurnToArrival() {
        connected()
        toLibrary()
        // From this fix, RIGHT on Library speaks only CorrectRouteFirst.
        host.gps(41.28700, -7.74040)
        assertEquals(listOf(text(R.string.CorrectRouteFirst)), stick(Bengala.RIGHT))
        host.walk(entrance.first, entrance.second)
        host.walk(41.28700, -7.73900)
        host.walk(41.28800, -7.73900)
        host.walk(41.28800, -7.73800)
        // The lines from all four walks are checked as one list, so their order, the repeated
        // 64-step line included, is part of the test.
        assertEquals(listOf("Right direction", "Turn to 12 o'clock and walk 64 steps", "Turn to 12 o'clock and walk 64 steps",
                "Turn to 9 o'clock and cross the crossing", "Turn to 3 o'clock and walk 64 steps", "Turn to 12 o'clock and walk 64 steps",
                "Chegou a Library"), said())
    }

    @Test
    fun walkingAwayIsAWrongRouteAndTheRouteIsCalculatedAgain() {
        connected()
        toLibrary()
        host.gps(41.28700, -7.74040)
        stick(Bengala.RIGHT)
        host.walk(entrance.first, entrance.second)
        said()
        // Moving west again from the entrance counts as a wrong route. Both the IncorrectRoute
        // line and the recalculated route's first line must appear, in any order.
        host.walk(41.28700, -7.74020)
        val said = said()
        // the new route is announced through the broadcast's (application) context
        assertTrue(said.toString(), said.containsAll(listOf(text(R.string.IncorrectRoute), app.getString(R.string.CorrectRouteFirst))))
    }

    @Test
    fun leftStopsTheRouteThenLeavesNavigation() {
        connected()
        toLibrary()
        host.gps(41.28700, -7.74040)
        stick(Bengala.RIGHT)
        // LEFT during a route speaks NavStop, and a walk afterwards must speak nothing; a second
        // LEFT then leaves navigation.
        assertEquals(listOf(text(R.string.NavStop)), stick(Bengala.LEFT))
        host.walk(entrance.first, entrance.second)
        assertEquals(emptyList<String>(), said())
        assertEquals(listOf(text(R.string.Navigation)), stick(Bengala.LEFT))
        assertFalse(MainActivity.navigation)
    }

    @Test
    fun turnOffStickDisconnects() {
        connected()
        // Only the last two lines are checked, so anything spoken earlier is ignored; once
        // disconnected, DOWN speaks nothing.
        assertEquals(listOf(text(R.string.TurnOffStick), text(R.string.DesconnectStick)), stick(Bengala.UP, Bengala.RIGHT).takeLast(2))
        assertEquals(emptyList<String>(), stick(Bengala.DOWN))
    }

    @Test
    fun lostAndFailedConnectionsAreSpoken() {
        connected()
        // Three failures each have their own line: the cane lost mid-session, a tap on it while it
        // stays off, and a tap after Bluetooth was switched off and the request answered OK.
        host.caneSwitched(false)
        assertEquals(listOf(text(R.string.ConnectionLost)), said())
        host.tap(text(R.string.menu_bengala))
        host.tap(Host.CANE_NAME)
        assertEquals(listOf(text(R.string.NoConnection)), said())
        host.back()
        host.back()
        host.bluetooth(false)
        host.launch()
        host.settle { host.top is MainActivity }
        host.tap(text(R.string.menu_bengala))
        host.answer(BluetoothAdapter.ACTION_REQUEST_ENABLE, Activity.RESULT_OK)
        host.settle()
        host.tap(Host.CANE_NAME)
        assertEquals(listOf(text(R.string.NoCon)), said())
    }

    @Test
    fun withoutTheRouteMapNoRouteIsAskedFor() {
        // Only the first start is made, so there is no route map; the extra DOWN matches the
        // silent one in connected, ahead of toLibrary.
        toMenu()
        host.tap(text(R.string.menu_bengala))
        host.answer(BluetoothAdapter.ACTION_REQUEST_ENABLE, Activity.RESULT_OK)
        host.settle()
        host.tap(Host.CANE_NAME)
        stick(Bengala.DOWN)
        toLibrary()
        host.gps(41.28700, -7.74040)
        assertEquals(listOf(text(R.string.NoMap)), stick(Bengala.RIGHT))
    }

    @Test
    fun pointInsideAnAreaWhicheverWayItIsWound() {
        // Three corners around the tested point are given in both winding orders, and a point
        // further north is outside.
        val area = arrayListOf(GeoPoint(41.2869, -7.7401), GeoPoint(41.2869, -7.7399), GeoPoint(41.2871, -7.7400))
        assertTrue(Inside().isInside(area, GeoPoint(41.2870, -7.7400)))
        assertTrue(Inside().isInside(ArrayList(area.reversed()), GeoPoint(41.2870, -7.7400)))
        assertFalse(Inside().isInside(area, GeoPoint(41.2875, -7.7400)))
    }

    @Test
    fun commandRules() {
        // Commands go straight to a new Bengala built on the menu activity, and its return values
        // are checked instead of speech; noMap is cleared so the route command gets an answer.
        val main = toMenu()
        val bengala = Bengala(main)
        bengala.noMap = false
        // An unknown tag returns null and a known one returns TAG. The first MIDDLE returns
        // EnterNavigartion and the second returns MenuMensage, so repeated presses do not give the
        // same result.
        assertEquals(null, bengala.BengalaCommands("UNKNOWN-TAG"))
        assertEquals("TAG", bengala.BengalaCommands("E2000017221101441890F1A3"))
        assertEquals(main.getString(R.string.EnterNavigartion), bengala.BengalaCommands(Bengala.MIDDLE))
        assertEquals(main.getString(R.string.MenuMensage), bengala.BengalaCommands(Bengala.MIDDLE))
        assertEquals(null, bengala.BengalaCommands(Bengala.RIGHT))
        // The first UP's result is thrown away, and the second must return Navigation.
        assertEquals(main.getString(R.string.Navigation), bengala.BengalaCommands(Bengala.UP).let { bengala.BengalaCommands(Bengala.UP) })
        assertEquals(main.getString(R.string.Navigation), bengala.BengalaCommands(Bengala.MIDDLE))
        bengala.BengalaCommands(Bengala.RIGHT)
        assertTrue(MainActivity.navigation)
        // Inside navigation, MIDDLE returns Center and UP returns Bar. RIGHT then returns the
        // CalcularCaminho text joined by a semicolon to BAR and sets naviStart.
        assertEquals("Center", bengala.BengalaCommands(Bengala.MIDDLE))
        assertEquals("Bar", bengala.BengalaCommands(Bengala.UP))
        assertEquals(main.getString(R.string.CalcularCaminho) + ";BAR", bengala.BengalaCommands(Bengala.RIGHT))
        assertTrue(bengala.naviStart)
        assertEquals(main.getString(R.string.NavStop), bengala.BengalaCommands(Bengala.LEFT))
        assertEquals(main.getString(R.string.Navigation), bengala.BengalaCommands(Bengala.LEFT))
        assertFalse(MainActivity.navigation)
        // the submenu just left is not entered again, nor announced, until Left on the root
        assertEquals(null, bengala.BengalaCommands(Bengala.RIGHT))
        assertFalse(MainActivity.navigation)
        assertEquals(main.getString(R.string.Navigation), bengala.BengalaCommands(Bengala.LEFT))
        assertEquals(main.getString(R.string.MenuNavigation), bengala.BengalaCommands(Bengala.RIGHT))
        // a connection lost in navigation: the reloaded menu starts outside it
        bengala.flag = 0
        assertEquals(main.getString(R.string.EnterNavigartion), bengala.BengalaCommands(Bengala.DOWN))
        assertFalse(MainActivity.navigation)
        // A message that is neither a known button nor a known tag returns null.
        assertEquals(null, bengala.BengalaCommands("*BX#"))
    }
}
