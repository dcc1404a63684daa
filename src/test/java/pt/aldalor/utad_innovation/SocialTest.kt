/*
 * Covers the social network links and the networking section: the attendee list, login, profile
 * editing and picture upload, registration, password recovery and vCard QR codes turned into a new
 * contact. Tests read the server's state through standIn.data, the stored session through
 * app.preferences and intents that leave the app through host.external.
 */
package pt.aldalor.utad_innovation

import android.content.Intent
import android.provider.ContactsContract
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL

/** Social networks, networking: attendees, the user's profile, QR contacts. */
class SocialTest : AppTest() {

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun socialNetworksOpenTheirLinksOrSayWhy() {
        toMenu()
        host.tap(text(R.string.menu_social))
        host.tap(text(R.string.twitter))
        // Twitter opens inside the app as a web page with the stored handle, while Instagram
        // leaves the app through an intent. Without the Facebook link the toast is not_available,
        // and offline it is need_internet.
        assertTrue(host.read().contains("@utad") && host.read().contains("(web page https://twitter.com/utad)"))
        host.back()
        host.tap(text(R.string.instagram))
        assertEquals("https://www.instagram.com/utad.pt", host.external.last().second.intent.dataString)
        app.preferences.edit().remove("PARAMS_FACEBOOKLINK").apply()
        host.tap(text(R.string.facebook))
        assertEquals(text(R.string.not_available), toast())
        host.network(false)
        host.tap(text(R.string.twitter))
        assertEquals(text(R.string.need_internet), toast())
    }

    @Test
    fun attendeesShowContactsOfPublicProfilesOnly() {
        toMenu()
        host.tap(text(R.string.menu_networking))
        // The middle row keeps only a name, as expected for a profile that is not public; the
        // others show whichever of email and phone they have.
        assertEquals(listOf("- Ana Silva | ana@utad.pt | 912345678", "- Rui Costa", "- Marta Sousa | marta@example.pt"),
                host.read().lines().filter { it.startsWith("- ") })
    }

    @Test
    fun loginChecksThePassword() {
        toMenu()
        host.tap(text(R.string.menu_networking))
        host.tap(text(R.string.my_profile))
        host.type(text(R.string.email), "ana@utad.pt")
        host.type(text(R.string.password), "wrong")
        host.tap(text(R.string.login))
        // A wrong password gives error_message and leaves UserId at its -1 default; retyping only
        // the password then logs in as user 1 and shows the profile.
        assertEquals(text(R.string.error_message), toast())
        assertEquals(-1, app.preferences.getInt("UserId", -1))
        host.type(text(R.string.password), "ana123")
        host.tap(text(R.string.login))
        assertEquals(1, app.preferences.getInt("UserId", -1))
        assertTrue(screenTexts().containsAll(listOf("Ana Silva", "912345678", text(R.string.edit_profile))))
    }

    @Test
    fun profileIsEditedSavedAndLeftWithBack() {
        toMenu()
        host.tap(text(R.string.menu_networking))
        host.tap(text(R.string.my_profile))
        host.type(text(R.string.email), "ana@utad.pt")
        host.type(text(R.string.password), "ana123")
        host.tap(text(R.string.login))
        host.tap(text(R.string.edit_profile))
        // EDITING_PROFILE is true while the form is open. Back must clear it and drop the typed
        // phone, so the old number shows again; save must show the new number and store it in the
        // server's users array.
        assertTrue(app.preferences.getBoolean("EDITING_PROFILE", false))
        host.type(text(R.string.phone), "999")
        host.back()
        assertFalse(app.preferences.getBoolean("EDITING_PROFILE", true))
        assertTrue(screenTexts().contains("912345678"))
        host.tap(text(R.string.edit_profile))
        host.type(text(R.string.phone), "922222222")
        host.tap(text(R.string.save))
        assertTrue(screenTexts().contains("922222222"))
        assertEquals("922222222", standIn.data.getAsJsonArray("users")[0].asJsonObject["PHONE"].asString)
    }

    @Test
    fun pictureChosenWithThePickerIsSent() {
        toMenu()
        host.tap(text(R.string.menu_networking))
        host.tap(text(R.string.my_profile))
        host.type(text(R.string.email), "marta@example.pt")
        host.type(text(R.string.password), "marta123")
        host.tap(text(R.string.login))
        host.tap(text(R.string.change_picture))
        // After the picked file is sent, ProfilePicture must point at the server's path for user
        // 3, and fetching that address must give back the file's exact bytes.
        assertEquals(Intent.ACTION_GET_CONTENT, host.external.last().second.intent.action)
        host.pickPicture(File("stubs/backoffice/images/speaker.png"))
        host.settle { app.preferences.getString("ProfilePicture", null)?.endsWith("pictures/3.jpg") == true }
        assertArrayEquals(File("stubs/backoffice/images/speaker.png").readBytes(), URL(app.preferences.getString("ProfilePicture", null)).readBytes())
    }

    @Test
    fun registrationAndForgottenPassword() {
        toMenu()
        host.tap(text(R.string.menu_networking))
        host.tap(text(R.string.my_profile))
        host.type(text(R.string.email), "ana@utad.pt")
        // Forgot password uses the email already typed; the same form is then filled for
        // registration, which must log the new user in under the typed name.
        host.tap(text(R.string.forgot_password))
        assertEquals(text(R.string.password_sent), toast())
        host.type(text(R.string.name), "Nuno Reis")
        host.type(text(R.string.email), "nuno@example.pt")
        host.type(text(R.string.password), "nuno123")
        host.tap(text(R.string.register))
        assertEquals("Nuno Reis", app.preferences.getString("Username", null))
        assertTrue(screenTexts().contains("nuno@example.pt"))
    }

    @Test
    fun scannedCardIsOfferedAsANewContact() {
        toMenu()
        host.tap(text(R.string.menu_networking))
        host.tap(text(R.string.scan_qr))
        assertTrue(host.top is QRreader)
        // The 3.0 card splits N into family and given name, and its fields must show and fill the
        // insert intent. The 4.0 card's uri-valued TEL must show without its tel: prefix, and text
        // that is not a vCard gives invalid_qr_code.
        host.scan("BEGIN:VCARD\nVERSION:3.0\nN:Costa;Rui\nORG:AgroTech\nTITLE:CEO\nTEL:913456789\nEMAIL:rui@example.pt\nEND:VCARD")
        assertTrue(screenTexts().containsAll(listOf("Costa", "AgroTech", "CEO", "913456789", "rui@example.pt")))
        host.tap(text(R.string.addContact))
        val insert = host.external.last().second.intent
        assertEquals(Intent.ACTION_INSERT, insert.action)
        assertEquals("rui@example.pt", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL))
        assertEquals("AgroTech", insert.getStringExtra(ContactsContract.Intents.Insert.COMPANY))

        host.tap(text(R.string.scan_qr))
        host.scan("BEGIN:VCARD\nVERSION:4.0\nN:Costa;Rui\nTEL;VALUE=uri:tel:+351-913-456-789\nEND:VCARD")
        assertTrue(screenTexts().contains("+351-913-456-789"))
        host.tap(text(R.string.cancelar))

        host.tap(text(R.string.scan_qr))
        host.scan("not a card")
        assertEquals(text(R.string.invalid_qr_code), dialogMessage)
    }
}
