/*
 * Checks the interest points screen: rows ordered nearest first with their distance in metres, a
 * detail whose image arrives as a bitmap, and an AR_InfoId extra on MainActivity opening a point's
 * detail directly.
 */
package pt.aldalor.utad_innovation

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The interest points and their detail. */
class MapsTest : AppTest() {

    @Test
    fun mapsListsThePointsNearestFirstAndOpensTheirDetail() {
        toMenu()
        host.tap(text(R.string.menu_mapas))
        assertEquals(listOf("- Aula Magna | 50 m", "- Bar | 120 m", "- Auditorium | 170 m"), host.read().lines().filter { it.startsWith("- ") })
        host.tap("Aula Magna")
        assertTrue(screenTexts().contains("Where the plenary sessions take place."))
        // The image is not there at once, so the test waits until the image view holds a
        // BitmapDrawable.
        host.settle { host.views().any { it.id == R.id.image && (it as ImageView).drawable is BitmapDrawable } }
    }

    @Test
    fun arInfoIdOpensThePointsDetail() {
        toMenu()
        host.start(Intent(app, MainActivity::class.java).putExtra("AR_InfoId", 702), null, null)
        host.settle()
        assertTrue(screenTexts().containsAll(listOf(text(R.string.map), "Auditorium", "170 m", "The panels' room.")))
    }
}
