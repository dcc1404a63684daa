/*
 * Runs the start sequence from LoadingScreen to MainActivity against the server in standIn: the
 * wifi dialog on a first run, the download that fills the database and preferences, update
 * priorities, failed loads, language changes, notification extras and double back to exit. Tests
 * change standIn.data before a launch to steer what the server answers. Several go back twice
 * after toMenu before launching again, and that later launch is expected to reach MainActivity
 * without the continue tap.
 */
package pt.aldalor.utad_innovation

import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import java.util.Locale

/** Start and loading, the update dialog, language, notification extras, back. */
class LoadingTest : AppTest() {

    @Test
    fun firstRunLoadsEverythingToTheMenu() {
        host.launch()
        // A first run must ask with the wifi_is_recommended dialog first; the loading activity is
        // kept so that its progress text can still be read once MainActivity is on top.
        assertEquals(text(R.string.wifi_is_recommended), dialogMessage)
        val loading = host.top
        host.tap(text(R.string.continue_string))
        host.settle { host.top is MainActivity }
        assertEquals("100%", loading.findViewById<TextView>(R.id.downloading_progress).text.toString())
        // These tables are waited on by size after MainActivity opens, so the counts checked below
        // are taken only after they are filled.
        host.settle { app.database.poiUtad.size == 5 && app.database.sTs.size == 2 }
        val db = app.database
        // Every theme in THEMES_ARRAY_NOT_PARSED must yield at least one info row; the theme is
        // the assertion message, so a failure names it.
        for (theme in BuildConfig.THEMES_ARRAY_NOT_PARSED) {
            assertTrue(theme, db.getInfoItemsFiltered("category", theme, -1, "orderValue", true).isNotEmpty())
        }
        assertEquals(3, db.getCurrentCalendarEvents(-1).size)
        assertEquals(3, db.getPOIs(0).size)
        assertEquals(3, db.rfidTags.size)
        assertEquals(1, db.cRs.size)
        assertEquals("utad", app.preferences.getString("PARAMS_TWITTERID", null))
        assertTrue(app.preferences.getString("STORE_LINK", "")!!.startsWith("https://play.google.com"))
        assertTrue(screenTexts().contains(text(R.string.menu_innovation)))
    }

    @Test
    fun laterStartLoadsWithoutAskingAndSendsThePushToken() {
        toMenu()
        host.back()
        host.back()
        // The count is taken before the later launch, so exactly one more posted token shows that
        // this start sent its push token again.
        val tokens = standIn.notificationTokens.size
        host.launch()
        host.settle { host.top is MainActivity }
        host.settle()
        assertEquals(tokens + 1, standIn.notificationTokens.size)
    }

    @Test
    fun laterStartKeepsThePhoneLanguageAndRebuildsWhatFailedToLoad() {
        val phone = Locale.getDefault()
        Locale.setDefault(Locale.FRENCH)
        val tags = standIn.data.getAsJsonObject("data_server").getAsJsonArray("rfid_tags")
        val points = standIn.data.getAsJsonObject("data_server").getAsJsonArray("poi")
        // Removing z from the third tag and the fifth point makes the first start store only two
        // tags. Putting z back before the second launch requires that launch to rebuild all three
        // tags and five points without the continue tap.
        tags[2].asJsonObject.remove("z")
        points[4].asJsonObject.remove("z")
        // Locale.setDefault is global to the JVM, so finally puts the phone's locale back even
        // when an assertion fails.
        try {
            host.launch()
            host.tap(text(R.string.continue_string))
            host.settle { host.top is MainActivity }
            host.settle()
            assertEquals(2, app.database.rfidTags.size)
            tags[2].asJsonObject.addProperty("z", 0)
            points[4].asJsonObject.addProperty("z", 0)
            host.back()
            host.back()
            host.launch()
            host.settle { host.top is MainActivity && app.database.rfidTags.size == 3 && app.database.poiUtad.size == 5 }
            // LanguageOriginal must keep the language of the phone's locale, set to French above.
            assertEquals("fr", app.preferences.getString("LanguageOriginal", null))
        } finally {
            Locale.setDefault(phone)
        }
    }

    @Test
    fun failedFirstLoadOffersTryAgainAndANormalStartGoesOn() {
        toMenu()
        host.back()
        host.back()
        // With the server stopped, this later launch still reaches MainActivity. Setting
        // FIRST_TIME back to true makes the third launch behave as a first run, which must end in
        // failed_to_download with try_again and exit.
        standIn.stop()
        host.launch()
        host.settle { host.top is MainActivity }
        app.preferences.edit().putBoolean("FIRST_TIME", true).apply()
        host.back()
        host.back()
        host.launch()
        host.tap(text(R.string.continue_string))
        host.settle { host.dialog != null && dialogMessage == text(R.string.failed_to_download) }
        assertTrue(screenTexts().containsAll(listOf(text(R.string.try_again), text(R.string.exit))))
    }

    @Test
    fun forcedUpdateOffersOnlyTheStoreOrExit() {
        // The test expects min_version 3 to be above the app's version, so the server answers
        // priority 2 and the dialog must be updates_forced with no continue button.
        standIn.data.getAsJsonObject("app").addProperty("min_version", 3)
        host.launch()
        host.tap(text(R.string.continue_string))
        host.settle { dialogMessage == text(R.string.updates_forced) }
        assertFalse(screenTexts().contains(text(R.string.continue_string)))
        host.tap(text(R.string.update))
        // The update button must start ACTION_VIEW on the same STORE_LINK that the load saved in
        // the preferences.
        assertEquals(Intent.ACTION_VIEW, host.external.last().second.intent.action)
        assertEquals(app.preferences.getString("STORE_LINK", null), host.external.last().second.intent.dataString)
    }

    @Test
    fun normalUpdateCanBeSkipped() {
        // The test expects latest_version 3 to be above the app's version while min_version is
        // not, which gives the normal dialog, whose continue goes on to the menu.
        standIn.data.getAsJsonObject("app").addProperty("latest_version", 3)
        host.launch()
        host.tap(text(R.string.continue_string))
        host.settle { dialogMessage == text(R.string.updates_normal) }
        host.tap(text(R.string.continue_string))
        host.settle { host.top is MainActivity }
    }

    @Test
    @Config(qualifiers = "pt")
    fun languageChangeReloadsTextsAndContent() {
        toMenu()
        assertEquals("Vinha inteligente", app.database.infoDao.queryForId(102).title)
        host.network(false)
        host.network(true)
        host.tap(text(R.string.language))
        host.tap(text(R.string.english))
        // Changing to English must drop LastInfoInnovation and empty the info table before the
        // continue tap. The reload must then bring back 13 rows in English, and the point
        // descriptions must also be in English.
        host.tap(text(R.string.change))
        assertFalse(app.preferences.contains("LastInfoInnovation"))
        assertEquals(0L, app.database.infoDao.countOf())
        host.tap(text(R.string.continue_string))
        host.settle { host.top is MainActivity && app.database.infoDao.countOf() == 13L }
        host.settle()
        assertEquals("Language", text(R.string.language))
        assertTrue(screenTexts().contains("Gallery"))
        assertEquals("Smart vineyard", app.database.infoDao.queryForId(102).title)
        assertEquals("Library", app.database.getPoiWithID("BIB").descricao)
    }

    @Test
    fun notificationExtrasOpenTheirDetail() {
        toMenu()
        host.back()
        host.back()
        // Notification extras reach LoadingScreen on a cold start (an info id and category) and
        // MainActivity while it runs (a calendar id); each must end on its detail.
        host.start(Intent(app, LoadingScreen::class.java)
                .putExtra("Notification_InfoId", 102).putExtra("Notification_Category", "Innovation"), null, null)
        host.settle { host.top is MainActivity }
        host.settle()
        assertTrue(screenTexts().contains("Smart vineyard"))
        host.start(Intent(app, MainActivity::class.java).putExtra("Notification_CalendarId", 603), null, null)
        host.settle()
        assertTrue(screenTexts().containsAll(listOf("Awards", "Aula Magna")))
    }

    @Test
    fun backTwiceWithinTwoSecondsExits() {
        // The first back shows press_again_to_exit. After passTime(3), longer than two seconds,
        // the next back counts as a first press again, and only the third, right after it,
        // finishes the activity.
        val main = toMenu()
        host.back()
        assertEquals(text(R.string.press_again_to_exit), org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        host.passTime(3)
        host.back()
        assertFalse(main.isFinishing)
        host.back()
        assertTrue(main.isFinishing)
    }
}
