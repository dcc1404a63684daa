package pt.aldalor.utad_innovation

import android.content.DialogInterface
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class StartTest : AppTest() {
    @Test
    fun firstRunToMenu() {
        val loading = launch().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        println(shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle { shadowOf(loading).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        val db = app.database
        Thread.sleep(2000); settle { true }
        println("infos " + db.infoDao.countOf() + " cal " + db.calendarDao.countOf() + " ip " + db.interestPointsDao.countOf() + " poi " + db.poiUtad.size + " rfid " + db.rfidTags.size + " opts " + db.extraOptionDao.countOf() + " img " + db.imageDao.countOf())
        println(app.preferences.all)
    }
}
