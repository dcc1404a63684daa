/*
 * Drives the app's content screens from the menu into each section and checks rows, detail texts,
 * toasts and opened activities against the fixed test data. Each test starts with toMenu, taps
 * menu entries by their string resources and reads the screen through host.read, where list rows
 * start with "- ". The like test also logs in through the back office client and checks the local
 * database after each tap. The evaluation test changes the network and preferences between taps to
 * reach each of that entry's three outcomes.
 */
package pt.aldalor.utad_innovation

import android.widget.ImageView
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pt.aldalor.backend.services.Listener

/** The innovation list, likes, full-screen image, calendar, speakers, gallery, partners and contacts, evaluation. */
class ContentTest : AppTest() {

    /**
     * Keeps only the lines of the screen dump that start with "- ", which these tests treat as
     * list rows; callers then cut titles at the first " |" to drop the columns after them.
     */
    private fun rows() = host.read().lines().filter { it.startsWith("- ") }

    @Test
    fun innovationListOpensTheDetail() {
        toMenu()
        host.tap(text(R.string.menu_innovation))
        assertEquals(listOf("Electronic cane", "Smart vineyard", "Forest drone"), rows().map { it.removePrefix("- ").substringBefore(" |") })
        host.tap("Smart vineyard")
        assertTrue(screenTexts().containsAll(listOf("Innovation", "Smart vineyard", "Sensors that follow the watering of the Douro vineyards.")))
    }

    @Test
    fun likesNeedALoginThenCountBothWays() {
        toMenu()
        host.tap(text(R.string.menu_innovation))
        host.tap("Forest drone")
        // The like count is shown as text and tapped by it; before any login the tap must only
        // give the login_to_like toast, so "0" is still there to tap later.
        host.tap("0")
        assertEquals(text(R.string.login_to_like), ShadowToast.getTextOfLatestToast())

        val login = JsonObject()
        login.addProperty("email", "ana@utad.pt")
        login.addProperty("password", "ana123")
        var loggedIn = false
        // Logs in straight through the back office client rather than the profile screen; a null
        // value in the listener is taken as success, and settle is given that flag so the next tap
        // comes after the login.
        app.backOffice.loginUser(object : Listener<Any> {
            override fun onResponse(value: Any?) {
                loggedIn = value == null
            }
        }, login)
        host.settle { loggedIn }
        host.tap("0")
        host.settle { screenTexts().contains("1") }
        // The user's like row, the stored count and the icon resource are each checked, since the
        // count alone would not show which user liked the info.
        assertTrue(app.database.userLikesItem(app.database.infoDao.queryForId(103), 1))
        assertEquals(1, app.database.infoDao.queryForId(103).likes)
        assertEquals(R.drawable.baseline_favorite_24px, shadowOf((host.screen.findViewById<ImageView>(R.id.likes_icon)).drawable).createdFromResId)
        // Tapping the new count takes the like back: the shown count returns to "0" and the user's
        // like row is gone.
        host.tap("1")
        host.settle { screenTexts().contains("0") }
        assertFalse(app.database.userLikesItem(app.database.infoDao.queryForId(103), 1))
    }

    @Test
    fun detailImageOpensFullScreen() {
        toMenu()
        host.tap(text(R.string.menu_innovation))
        host.tap("Electronic cane")
        host.tapImage(0)
        assertTrue(host.top is FullScreenImage)
        // Only the end of the ImagePath extra is matched, so the test does not depend on the
        // folder that comes before data/images.
        assertTrue(host.top.intent.getStringExtra("ImagePath")!!.endsWith("/data/images/innovation.png"))
    }

    @Test
    fun calendarOpensTheEventDetail() {
        toMenu()
        host.tap(text(R.string.menu_programa))
        assertEquals(3, rows().size)
        host.tap("Awards")
        assertTrue(screenTexts().containsAll(listOf("Awards", "Aula Magna", "12 Mar 2019 17:00", "Awards to the best projects.")))
    }

    @Test
    fun speakersHaveAPagePerSubcategoryWithTheGroupAsSubtitle() {
        toMenu()
        host.tap(text(R.string.menu_oradores))
        val screen = host.read()
        assertTrue(screen, screen.contains("(pages: Keynote speakers | Panel)"))
        // Each row has a name, a group and two more columns; dropping the last " | " part twice
        // leaves name and group, so "- A | B | x | y" becomes "A | B".
        assertEquals(listOf("Ana Ribeiro | UTAD", "João Matos | AgroTech"), rows().map { it.removePrefix("- ").substringBeforeLast(" | ").substringBeforeLast(" | ") })
        host.tap("Panel")
        host.tap("Carla Pinto")
        assertTrue(screenTexts().containsAll(listOf("Carla Pinto", "INESC TEC", "Software engineer.")))
    }

    @Test
    fun galleryShowsTheThemesImagesFullScreen() {
        toMenu()
        host.tap(text(R.string.menu_galeria))
        assertEquals(3, rows().size)
        host.tapImage(2)
        assertTrue(host.top is FullScreenImage)
        assertTrue(host.top.intent.getStringExtra("ImagePath")!!.endsWith("/data/images/gallery.png"))
    }

    @Test
    fun partnersAndContactsAreListed() {
        toMenu()
        host.tap(text(R.string.menu_parceiros))
        assertEquals(2, rows().size)
        host.back()
        host.tap(text(R.string.menu_contactos))
        host.tap("Press")
        assertTrue(screenTexts().contains("press@utad.pt"))
    }

    @Test
    fun evaluationNeedsItsLinkAndTheInternet() {
        toMenu()
        host.tap(text(R.string.menu_avaliacao))
        // With the link stored and a connection, the entry shows the web page. Offline it gives
        // need_internet, and once the link is also removed the expected toast is not_available, so
        // a missing link is reported even when there is no connection.
        assertTrue(host.read().contains("(web page https://forms.example/utad-innovation)"))
        host.back()
        host.network(false)
        host.tap(text(R.string.menu_avaliacao))
        assertEquals(text(R.string.need_internet), ShadowToast.getTextOfLatestToast())
        app.preferences.edit().remove("PARAMS_AVALIACAOLINK").apply()
        host.tap(text(R.string.menu_avaliacao))
        assertEquals(text(R.string.not_available), ShadowToast.getTextOfLatestToast())
    }
}
