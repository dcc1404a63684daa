/*
 * Scans a barcode with the camera, reads its text as a vCard and offers to save the contact. The
 * scanner view made in onCreate gets this activity as its result handler. The camera starts in
 * onResume and stops in onPause, and each decoded result goes from handleResult to showQrContent.
 * That method fills a dialog from the first vCard and copies organization, phone, email and title
 * into fields, which the Add Contact button later packs into a contacts insert intent. Every
 * dialog button ends the activity, either by calling finish or, once the insert screen opens,
 * through the startActivityForResult override.
 */
package pt.aldalor.utad_innovation

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.provider.ContactsContract
import android.support.v4.content.res.ResourcesCompat
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.TextView

import com.google.zxing.Result

import ezvcard.Ezvcard
import ezvcard.VCard
import ezvcard.property.StructuredName

import java.util.Locale

import me.dm7.barcodescanner.zxing.ZXingScannerView

import pt.aldalor.utad_innovation._libraries.ContextWrapper

class QRreader : Activity(), ZXingScannerView.ResultHandler {
    private var mScannerView: ZXingScannerView? = null
    /**
     * Values copied out of the parsed vCard. They are kept as fields because the Add Contact
     * listener reads them after showQrContent returns, and each stays empty when the card lacks
     * that property.
     */
    private var empresaS: String = ""
    private var numeroS: String = ""
    private var emailS: String = ""
    /**
     * Never assigned, so the POSTAL extra sent to the contacts screen is always empty.
     */
    private val moradaS: String = ""
    private var cargoS: String = ""

    /**
     * Runs before onCreate; the base context is passed through ContextWrapper.wrap with a Locale
     * built from the stored Language preference, which defaults to "pt".
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ContextWrapper.wrap(newBase, Locale(App.instance.preferences.getString("Language", "pt"))))
    }

    public override fun onCreate(state: Bundle?) {
        super.onCreate(state) // Always call the superclass method first

        mScannerView = ZXingScannerView(this)   // Programmatically initialize the scanner view
        setContentView(mScannerView)                // Set the scanner view as the content view
    }

    public override fun onResume() {
        super.onResume()
        Log.e("qrdcode", "onresume called")

        mScannerView!!.setResultHandler(this) // Register ourselves as a handler for scan results.
        mScannerView!!.startCamera()          // Start camera on resume
        // Flash stays off and autofocus on each time the camera restarts in onResume.
        mScannerView!!.setFlash(false)
        mScannerView!!.setAutoFocus(true)
    }

    public override fun onPause() {
        super.onPause()
        mScannerView!!.stopCamera()           // Stop camera on pause
        Log.e("onpause", "qrcode pause")
    }

    /**
     * The barcode format is only logged, so any decoded format, not just QR, goes on to the vCard
     * parser.
     */
    override fun handleResult(rawResult: Result) {
        Log.e("handler", rawResult.text) // Prints scan results
        Log.e("handler", rawResult.barcodeFormat.toString()) // Prints the scan format (qrcode, pdf417 etc.)

        showQrContent(rawResult.text)
    }

    private fun showQrContent(message: String) {
        Log.e("message", message)
        // Ezvcard.parse(...).first() yields the first vCard in the text, or null when none is
        // found, and null selects the invalid code dialog below.
        val vcard: VCard? = Ezvcard.parse(message).first()
        if (vcard != null) {
            val view = this.layoutInflater.inflate(R.layout.show_qr_contents, null)
            // Only the static label views get the custom font; the value views keep the layout's
            // typeface.
            val tf = ResourcesCompat.getFont(this, R.font.edosz)
            view.findViewById<TextView>(R.id.usernameLabel).setTypeface(tf, Typeface.NORMAL)
            view.findViewById<TextView>(R.id.empresaLabel).setTypeface(tf, Typeface.NORMAL)
            view.findViewById<TextView>(R.id.cargoLabel).setTypeface(tf, Typeface.NORMAL)
            view.findViewById<TextView>(R.id.emailLabel).setTypeface(tf, Typeface.NORMAL)
            view.findViewById<TextView>(R.id.phoneNumberLabel).setTypeface(tf, Typeface.NORMAL)
            val usernameTv = view.findViewById<TextView>(R.id.username)
            val empresaTv = view.findViewById<TextView>(R.id.empresa)
            val cargoTv = view.findViewById<TextView>(R.id.cargo)
            val emailTv = view.findViewById<TextView>(R.id.email)
            val phoneNumberTv = view.findViewById<TextView>(R.id.phoneNumber)
            // The N property is optional in a vCard
            val n: StructuredName? = vcard.structuredName
            // Only the family component of N is used, both for display and for the NAME extra, and
            // it is null when the card has no N.
            val fullName = n?.family
            usernameTv.text = fullName
            if (vcard.organization != null) {
                // Only the first ORG value is kept, and the empresa view is made visible whenever
                // ORG is present, with no empty check unlike the properties below.
                empresaS = vcard.organization.getValues()!![0]
                empresaTv.text = empresaS
                empresaTv.visibility = View.VISIBLE
            }
            if (vcard.telephoneNumbers.size > 0) {
                // A vCard 4.0 may give the number as a tel: link instead of text
                numeroS = vcard.telephoneNumbers[0].text ?: vcard.telephoneNumbers[0].uri.number
                // An empty number leaves the phone view as the layout set it; email and title
                // below use the same empty check.
                if (numeroS != "") {
                    phoneNumberTv.text = numeroS
                    phoneNumberTv.visibility = View.VISIBLE
                }
            }
            if (vcard.emails.size > 0) {
                emailS = vcard.emails[0].value
                if (emailS != "") {
                    emailTv.text = emailS
                    emailTv.visibility = View.VISIBLE
                }
            }
            if (vcard.titles.size > 0) {
                cargoS = vcard.titles.get(0).getValue()
                if (cargoS != "") {
                    cargoTv.text = cargoS
                    cargoTv.visibility = View.VISIBLE
                }
            }
            // The contents dialog is themed with AppTheme through ContextThemeWrapper, while the
            // invalid code dialog uses the activity itself.
            val builder = AlertDialog.Builder(ContextThemeWrapper(this, R.style.AppTheme))
            builder.setView(view)
            builder.setPositiveButton(getString(R.string.addContact), object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface, i: Int) {
                    // The insert screen is prefilled from the fields, and each extra is passed
                    // even when its value is empty.
                    val intent: Intent = Intent(Intent.ACTION_INSERT)
                    intent.type = ContactsContract.RawContacts.CONTENT_TYPE
                    intent
                        .putExtra(ContactsContract.Intents.Insert.NAME, fullName)
                        .putExtra(ContactsContract.Intents.Insert.COMPANY, empresaS)
                        .putExtra(ContactsContract.Intents.Insert.JOB_TITLE, cargoS)
                        .putExtra(ContactsContract.Intents.Insert.PHONE, numeroS)
                        .putExtra(ContactsContract.Intents.Insert.EMAIL, emailS)
                        .putExtra(ContactsContract.Intents.Insert.POSTAL, moradaS)
                        .putExtra(ContactsContract.Intents.Insert.NOTES, "")
                    // Request code 111 is the value the startActivityForResult override checks to
                    // close this activity.
                    startActivityForResult(intent, 111)
                }
            })
            builder.setNegativeButton(getString(R.string.cancelar), object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface, i: Int) {
                    finish()
                }
            })
            builder.show()
        } else {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(getString(R.string.invalid_qr_code))
            builder.setNeutralButton(getString(R.string.ok), object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface, i: Int) {
                    finish()
                }
            })
            builder.show()
        }
    }

    /**
     * Once the insert screen is launched with code 111, onBackPressed is called, and Activity's
     * default handling finishes this scanner.
     */
    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        super.startActivityForResult(intent, requestCode)
        if(requestCode == 111) {
            onBackPressed()
        }
    }
}
