/*
 * Calls app.backOffice directly once toMenu has reached the menu, records every answer in one
 * list, and settles the host until enough answers or database rows exist. The tests check that
 * publicity inside its date window is stored and that its click and print counts are reported and
 * then cleared. They check that coordinates and profile edits reach the back office, and how
 * points and images are looked up. They check that infos are fetched page by page, with a per-type
 * watermark in preferences limiting later fetches to changed or deleted rows, and that a refused
 * token yields an error string and is replaced.
 */
package pt.aldalor.utad_innovation

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate
import java.util.Locale
import pt.aldalor.backend.services.Listener

/** Back-end calls that no screen makes, and the paging, watermark and token rules. */
class BackOfficeTest : AppTest() {

    /**
     * Answers in order of arrival, from every call a test makes, so answers[2] is the test's third
     * answer.
     */
    private val answers = ArrayList<Any?>()

    /**
     * One listener serves all calls and only records, so a test tells success from failure by the
     * value alone: a refused call gives a String, and a successful getParamsItem gives null.
     */
    private val listener = object : Listener<Any> {
        override fun onResponse(value: Any?) {
            answers += value
        }
    }

    /**
     * The count is cumulative over the test, hence answered(2) after the second call rather than
     * answered().
     */
    private fun answered(count: Int = 1) = host.settle { answers.size >= count }

    /**
     * Gson returns the element objects held in the data, so a property changed on the result
     * changes what the back office serves next.
     */
    private fun standInInfo(id: Int) = standIn.data.getAsJsonArray("infos").map { it.asJsonObject }.first { it["ID"].asInt == id }

    @Test
    fun publicityIsStoredAndItsClicksAndPrintsAreReported() {
        toMenu()
        val db = app.database
        // its last day is today, which is still in the window
        standIn.data.getAsJsonArray("publicity")[0].asJsonObject.addProperty("END_DATE", LocalDate.now().toString() + "T00:00:00")
        app.backOffice.getPublicity(listener, 0, 100)
        answered()
        // The answer can arrive before the rows are written, so the host is settled again until
        // both publicity rows exist.
        host.settle { db.publicityDao.countOf() == 2L }
        // Of the two stored rows, only 801 matches type 1 with 0L; type 2 below matches none.
        val active = db.queryForActivePublicityWithType(1, 0L)
        assertEquals(listOf(801), active.map { it.id })
        val phone = Locale.getDefault()
        // The same query must find the same row under another default locale, th_TH_TH here;
        // finally restores the phone's locale so it holds for the rest of this test and for later
        // ones.
        Locale.setDefault(Locale("th", "TH", "TH"))
        try {
            assertEquals(listOf(801), db.queryForActivePublicityWithType(1, 0L).map { it.id })
        } finally {
            Locale.setDefault(phone)
        }
        assertTrue(active[0].autoClose)
        assertTrue(active[0].sourceLink.endsWith("ad_1080.png"))
        assertTrue(db.queryForActivePublicityWithType(2, 0L).isEmpty())

        // The counts are saved on the stored row because postClicksAndPrintsOfPublicity takes only
        // the listener. The settle then waits for prints to drop back to 0 locally, and the back
        // office must hold 2 clicks and 5 prints.
        active[0].numberOfClicks = 2
        active[0].numberOfPrints = 5
        db.publicityDao.createOrUpdate(active[0])
        app.backOffice.postClicksAndPrintsOfPublicity(listener)
        host.settle { db.publicityDao.queryForId(801).numberOfPrints == 0 }
        val reported = standIn.data.getAsJsonArray("publicity")[0].asJsonObject
        assertEquals(2, reported["CLICKS"].asInt)
        assertEquals(5, reported["PRINTS"].asInt)
    }

    @Test
    fun userCoordsAndProfileRoundTrip() {
        toMenu()
        val login = JsonObject()
        login.addProperty("email", "marta@example.pt")
        login.addProperty("password", "marta123")
        // The login comes first so the later calls act for this user; answered(1) to answered(5)
        // follow the five calls in order.
        app.backOffice.loginUser(listener, login)
        answered()
        app.backOffice.postTrace(listener, "41.2871", "-7.7391")
        answered(2)
        app.backOffice.getUserCoords(listener)
        answered(3)
        // The third answer is the coordinate list, and the row for user 3 must hold the latitude
        // just posted, as the same string.
        val coords = answers[2] as JsonArray
        assertEquals("41.2871", coords.map { it.asJsonObject }.first { it["USER_ID"].asInt == 3 }["LATITUDE"].asString)

        val changes = JsonObject()
        changes.addProperty("Name", "Marta S. Sousa")
        changes.addProperty("PHONE", "914000000")
        // One updateUser call must store the name locally under Username and send the phone to the
        // back office, where it lands in users[2].
        app.backOffice.updateUser(changes, listener)
        answered(4)
        assertEquals("Marta S. Sousa", app.preferences.getString("Username", null))
        assertEquals("914000000", standIn.data.getAsJsonArray("users")[2].asJsonObject["PHONE"].asString)

        // refused, the caller hears of it
        app.preferences.edit().putString("MY_TOKEN", "expired").apply()
        // With the token replaced, the fifth answer is a String instead of data.
        app.backOffice.postTrace(listener, "41.2872", "-7.7392")
        answered(5)
        assertTrue(answers[4] is String)
    }

    @Test
    fun nearestPointsAndImages() {
        toMenu()
        val db = app.database
        // Each list is compared in order, so both the choice of points and the order they come in
        // are checked: 100 finds only 701, and 200 with 2 adds 703.
        assertEquals(listOf(701), db.getNearestPOIs(100, 0).map { it.id })
        assertEquals(listOf(701, 703), db.getNearestPOIs(200, 2).map { it.id })
        assertEquals(listOf(701, 703, 702), db.getPOIs(0).map { it.id })
        assertEquals(1, db.getPOIs(1).size)
        // Info 301 has two images, in ID order, and 103 has none.
        assertEquals(listOf(3001, 3002), db.lookupImagesFor(db.infoDao.queryForId(301)).map { it.id })
        assertTrue(db.lookupImagesFor(db.infoDao.queryForId(103)).isEmpty())
    }

    @Test
    fun infosArePagedUntilAShortPageAndTheWatermarkIsKeptAfterIt() {
        toMenu()
        val db = app.database
        // Deleting three rows and the LastInfoInnovation watermark forces a full fetch. With 2 as
        // the last argument, the three rows come as a page of 2 and then a short page of 1.
        db.infoDao.deleteIds(listOf(101, 102, 103))
        app.preferences.edit().remove("LastInfoInnovation").apply()
        app.backOffice.getInfos(listener, "Innovation", 0, 2)
        answered()
        host.settle { db.infoDao.idExists(103) }
        // Fetching every page still gives the listener exactly one answer, and the watermark is
        // present once the short page has ended paging.
        assertEquals(1, answers.size)
        assertTrue(db.infoDao.idExists(101) && db.infoDao.idExists(102))
        assertTrue(app.preferences.contains("LastInfoInnovation"))
    }

    @Test
    fun onlyRowsChangedOrDeletedAfterTheWatermarkCome() {
        toMenu()
        val db = app.database
        // A row deleted only on the phone is not fetched again, because nothing on the back office
        // changed after the watermark.
        db.infoDao.deleteById(101)
        app.backOffice.getInfos(listener, "Innovation", 0, 100)
        answered()
        host.settle()
        assertFalse(db.infoDao.idExists(101))

        // Times one second ahead of now are later than the watermark from the previous fetch. So
        // 101 returns as changed, and 102, listed as deleted, is removed.
        standInInfo(101).addProperty("LAST_UPDATE_ON", java.time.Instant.now().plusSeconds(1).toString())
        val deleted = JsonObject()
        deleted.addProperty("ID", 102)
        deleted.addProperty("DELETED_ON", java.time.Instant.now().plusSeconds(1).toString())
        standIn.data.getAsJsonObject("deleted").getAsJsonArray("infos").add(deleted)
        app.backOffice.getInfos(listener, "Innovation", 0, 100)
        answered(2)
        host.settle { db.infoDao.idExists(101) }
        assertFalse(db.infoDao.idExists(102))

        // The publicity watermark is set to an old date so its survival shows; resetUpdatesDate
        // must drop every LastInfo key and the calendar and points keys, but not that one.
        app.preferences.edit().putString("LastPublicityUpdate", "2019-01-01T00:00:00.000Z").apply()
        app.backOffice.resetUpdatesDate()
        assertFalse(app.preferences.all.keys.any { it.startsWith("LastInfo") || it == "LastCalendarUpdate" || it == "LastPointsUpdate" })
        assertTrue(app.preferences.contains("LastPublicityUpdate"))
    }

    @Test
    fun aRefusedTokenIsReportedAndRenewed() {
        toMenu()
        // The first call with the bad token answers with the denial text. The settle waits for the
        // app to store a new token, after which the same call answers null.
        app.preferences.edit().putString("MY_TOKEN", "expired").apply()
        app.backOffice.getParamsItem(listener)
        answered()
        assertTrue((answers[0] as String).contains("Authorization has been denied"))
        host.settle { app.preferences.getString("MY_TOKEN", null) != "expired" }
        app.backOffice.getParamsItem(listener)
        answered(2)
        assertEquals(null, answers[1])
    }
}
