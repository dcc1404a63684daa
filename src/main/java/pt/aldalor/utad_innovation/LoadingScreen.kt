package pt.aldalor.utad_innovation

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.Base64
import android.util.DisplayMetrics
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView
import com.google.firebase.iid.FirebaseInstanceId
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import pt.aldalor.backend.services.BackOffice
import pt.aldalor.backend.services.Listener
import pt.aldalor.utad_innovation._libraries.ContextWrapper

class LoadingScreen : Activity() {
    // Shared Preferences
    private lateinit var preferences: SharedPreferences

    /**
     * Flips to false on the first failed response. After that, every later response is ignored
     * until the retry button resets it.
     */
    private val success = AtomicBoolean(true)
    /**
     * Counts only successful responses. Reaching numberOfServices is what opens MainActivity.
     */
    private val receivedResponses = AtomicInteger(0)
    private var round = 0

    // Specifies if the user is new or reset, then we will have to complete certain operations
    private var firstTime = true

    private val changingLanguage: Boolean
        get() = preferences.contains("ChangingLanguage")

    private val isWifiConnected: Boolean
        get() {
            val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Returns an object with the data about the connection status
            return manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        checkPermissionsState()

        // Must be assigned before checkLanguageSettings and the preference reads below, since the
        // field is lateinit.
        preferences = App.instance.preferences

        // Reset stored token and its date and saves current version.
        val editor = preferences.edit()

        val versionCode = preferences.getInt("VERSION_CODE", 1)
        val myVersionCode = Utils.getVersionCode(this)
        // A changed version code forces the first-time path, so content is downloaded in full
        // again after an upgrade.
        if (versionCode != myVersionCode) {
            editor.putBoolean("FIRST_TIME", true)
        }
        editor.remove("MY_TOKEN")
        editor.remove("MY_TOKEN_DATE")
        editor.putInt("VERSION_CODE", myVersionCode)
        editor.apply()

        // Read after the editor is applied, so a FIRST_TIME value just written above is already
        // seen here.
        firstTime = preferences.getBoolean("FIRST_TIME", true)

        checkLanguageSettings()

        printKeyHash(this)

        setContentView(R.layout.splashscreen)

        // A first run or language change without Wi-Fi warns about Wi-Fi first. A normal start
        // loads at once. A first run or language change on Wi-Fi warns that content will be
        // downloaded.
        if (!isWifiConnected && (firstTime || changingLanguage)) {
            showDialogBeforeContinuing(getString(R.string.wifi_is_recommended))
        } else if (!firstTime && !changingLanguage) {
            performBackOfficeRequests(true)
        } else {
            showDialogBeforeContinuing(getString(R.string.content_will_be_downloaded))
        }
    }

    private fun checkPermissionsState() {
        var permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET)
        permissionCheck += ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE)
        permissionCheck += ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        permissionCheck += ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        permissionCheck += ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        permissionCheck += ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE)

        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum stays 0 only when all
        // six are granted. Loading continues without waiting for the user's answer.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                            Manifest.permission.INTERNET,
                            Manifest.permission.ACCESS_NETWORK_STATE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_WIFI_STATE),
                    4)
        }
    }

    override fun onBackPressed() {
        // Back navigation is disabled while loading
    }

    override fun attachBaseContext(newBase: Context) {
        // Runs before onCreate, so preferences are read from App directly rather than through the
        // lateinit field. The stored language sets the locale for every string on this screen.
        super.attachBaseContext(ContextWrapper.wrap(
                newBase,
                Locale(App.instance.preferences.getString("Language", "pt"))
        ))
    }

    /**
     * Check if language is valid and save it into file, for later retrieving if its original
     */
    private fun checkLanguageSettings() {
        var language = preferences.getString("Language", Locale.getDefault().language)

        // Stores the phone language before it is replaced by a supported one,
        // otherwise sets it to English (Default language)
        if (firstTime) {
            preferences.edit().putString("LanguageOriginal", language).apply()
            getScreenMetrics()
        }

        // Only pt, en and es are kept. Any other code, such as "fr", is stored as "en".
        if (language != "pt" && language != "en" && language != "es") {
            language = "en"
        }
        preferences.edit().putString("Language", language).apply()
    }

    /**
     * On the first time running the application, gets the phone screen metrics
     */
    private fun getScreenMetrics() {
        val displaymetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displaymetrics)

        // Allows knowing the phone height and width in pixels, just by retrieving the saved variables
        val height = displaymetrics.heightPixels
        val width = displaymetrics.widthPixels
        preferences.edit().putInt("SCREEN_HEIGHT", height).apply()
        preferences.edit().putInt("SCREEN_WIDTH", width).apply()
    }

    @SuppressLint("StaticFieldLeak")
    private fun performBackOfficeRequests(allowUpdateDialog: Boolean) {
        val listOfThemes = BuildConfig.THEMES_ARRAY_NOT_PARSED
        // Number of responses needed to successfully download everything:
        // one per theme, plus calendar, interest points and app parameters
        val numberOfServices = listOfThemes.size + 3
        Log.d("Loading", "Num of services needed: $numberOfServices")

        // Progress of the downloads
        val progressBar = findViewById<ProgressBar>(R.id.loading)
        progressBar.visibility = ProgressBar.VISIBLE

        // If it's the first time, starts a variable for the state of the progress
        if (firstTime || changingLanguage) {
            findViewById<TextView>(R.id.downloading_progress).visibility = TextView.VISIBLE
        }

        // Answers of an earlier round, still on their way after Try again, are not counted
        val thisRound = ++round
        val listener = object : Listener<Any?> {
            override fun onResponse(value: Any?) {
                if (success.get() && thisRound == round) {
                    // A null value is received if everything went fine
                    if (value == null) {
                        // Example: with 8 services and 2 responses received, progress is 2 / 8 *
                        // 100 = 25%.
                        val progress = (receivedResponses.incrementAndGet().toFloat() / numberOfServices * 100).toInt()
                        findViewById<TextView>(R.id.downloading_progress).text = "$progress%"
                        if (receivedResponses.get() == numberOfServices) {
                            startMainActivity()
                        }
                    } else {
                        // On a first run or language change, a failure stops loading and offers
                        // retry or exit. Otherwise MainActivity opens anyway.
                        if (firstTime || preferences.contains("ChangingLanguage")) {
                            success.set(false)
                            runOnUiThread { showErrorLoadingDialog() }
                        } else {
                            success.set(false)
                            startMainActivity()
                        }
                    }
                    Log.d("Loading", "Num of services received: " + receivedResponses.get().toString())
                }
            }
        }

        // Gets the link of the store
        App.instance.backOffice.getStoreLink()

        // Second, get the token, so that we can use it in every other method
        App.instance.backOffice.getToken(object : Listener<Any> {
            override fun onResponse(response: Any?) {
                // The loading screen may have reloaded
                if (isFinishing) {
                    return
                }

                // Check if we need to update the app
                var updatePriority = preferences.getInt("UPDATE_PRIORITY", UPDATE_DISABLED)
                // A priority in the response is persisted. Without one, the last stored priority
                // still applies.
                if (response != null && response is Int) {
                    updatePriority = response
                    preferences.edit().putInt("UPDATE_PRIORITY", updatePriority).apply()
                }

                // allowUpdateDialog is false after the user chose Continue on a normal update, so
                // the dialog is not shown again and loading goes on.
                if (updatePriority != UPDATE_DISABLED && allowUpdateDialog) {
                    // Returns false only for UPDATE_DISABLED, which the condition above already
                    // excludes.
                    if (!showUpdateDialog(updatePriority)) {
                        performUpdates(listOfThemes, listener)
                    }
                } else {
                    performUpdates(listOfThemes, listener)
                }
            }
        })

        // Remove stored unused images
        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg aVoid: Void): Void? {
                App.instance.database.clearUnusedImages()
                return null
            }
        }.execute()
    }

    private fun performUpdates(listOfThemes: Array<String>, listener: Listener<Any?>) {
        // Gets the list of the date updates
        App.instance.backOffice.getDateFromService()
        App.instance.backOffice.getDateMapFromService()

        // Gets information about themes, calendar events, points of interest and the rest of the app
        for (theme in listOfThemes) {
            // Request first 100 items as quickly as possible
            App.instance.backOffice.getInfos(listener, theme, BackOffice.FIRST_PAGE, BackOffice.RECORDS)
        }
        App.instance.backOffice.getCalendar(listener, BackOffice.FIRST_PAGE, BackOffice.RECORDS)
        App.instance.backOffice.getInterestPoints(listener, BackOffice.FIRST_PAGE, BackOffice.RECORDS)
        App.instance.backOffice.getParamsItem(listener)
        App.instance.backOffice.getPOIFromService(firstTime, changingLanguage)
        App.instance.backOffice.getRfidFromService()
        App.instance.backOffice.RequestMapDownload()
        App.instance.backOffice.getCrossRoadsFromService()
        App.instance.backOffice.getStairsFromService()
        if (!firstTime) {
            // Stores the device token for notifications and sends it to the back office
            val instance = FirebaseInstanceId.getInstance()
            // getToken may return null before a token exists. In that case nothing is stored or
            // sent.
            instance.getToken()?.let { deviceToken ->
                App.instance.preferences.edit().putString("NotificationCode", deviceToken).apply()
                App.instance.backOffice.postNotificationToken(deviceToken)
            }
        }
    }

    /**
     * Checks if app update is enabled.
     * If update is disabled, returns false and performs no actions
     * Otherwise shows the update dialog and returns true
     */
    private fun showUpdateDialog(updateValue: Int): Boolean {
        // If update is disabled, ignore the following steps
        if (updateValue == UPDATE_DISABLED) {
            return false
        }

        val dialog = AlertDialog.Builder(this)
        dialog.setTitle(getString(R.string.updates_dialog))
                .setPositiveButton(getString(R.string.update)) { _, _ ->
                    Utils.goToGoogleStore(this)
                    finish()
                }

        if (updateValue == UPDATE_NORMAL) {
            dialog.setMessage(getString(R.string.updates_normal))
            dialog.setNegativeButton(getString(R.string.continue_string)) { _, _ ->
                // Perform the updates since the user decided to continue
                performBackOfficeRequests(false)
            }
        } else {
            dialog.setMessage(getString(R.string.updates_forced))
            // A forced update offers only the store or exit, with no way to continue loading.
            dialog.setNegativeButton(getString(R.string.exit)) { _, _ -> finish() }
        }

        // Not cancelable, so the user must pick a button. Back is ignored as well.
        dialog.setCancelable(false).create().show()
        return true
    }

    internal fun startMainActivity() {
        // Remove the field that means we were in the process of changing language, cause we were able to finish the loading
        preferences.edit().remove("ChangingLanguage").apply()

        val toMainActivity = Intent(this@LoadingScreen, MainActivity::class.java)
        if (intent != null && intent.extras != null) {
            // Extras from the launching intent are passed on to MainActivity.
            toMainActivity.putExtras(intent.extras!!)
        }
        startActivity(toMainActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION))
        finish()
    }

    internal fun showErrorLoadingDialog() {
        val listener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {
                    // Reset before requesting again, so earlier successes are not counted twice
                    // and new responses are not ignored.
                    success.set(true)
                    receivedResponses.set(0)
                    performBackOfficeRequests(true)
                }
                DialogInterface.BUTTON_NEGATIVE -> finish()
            }
            dialog.dismiss()
        }
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.failed_to_download))
                .setNegativeButton(getString(R.string.exit), listener)
                .setPositiveButton(getString(R.string.try_again), listener)
                .setCancelable(false).create().show()
    }

    private fun showDialogBeforeContinuing(message: String) {
        val listener = DialogInterface.OnClickListener { dialog, which ->
            when (which) {
                DialogInterface.BUTTON_POSITIVE -> performBackOfficeRequests(true)
                DialogInterface.BUTTON_NEGATIVE -> finish()
            }
            dialog.dismiss()
        }
        AlertDialog.Builder(this)
                .setMessage(message)
                .setNegativeButton(getString(R.string.exit), listener)
                .setPositiveButton(getString(R.string.continue_string), listener)
                .setCancelable(false)
                .create().show()
    }

    @SuppressLint("PackageManagerGetSignatures")
    fun printKeyHash(context: Activity) {
        var key: String? = null
        try {
            //getting application package name, as defined in manifest
            val packageName = context.applicationContext.packageName

            //Retriving package info
            val packageInfo = context.packageManager.getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES)

            Log.e("Package Name=", context.applicationContext.packageName)

            for (signature in packageInfo.signatures) {
                val md = MessageDigest.getInstance("SHA")
                md.update(signature.toByteArray())
                // "SHA" is SHA-1, and Base64.DEFAULT ends the output with a newline. Only the last
                // signature's hash remains in key.
                key = String(Base64.encode(md.digest(), Base64.DEFAULT))

                Log.e("Key Hash=", key)
            }
        } catch (e1: PackageManager.NameNotFoundException) {
            Log.e("Name not found", e1.toString())
        } catch (e: NoSuchAlgorithmException) {
            Log.e("No such an algorithm", e.toString())
        } catch (e: Exception) {
            Log.e("Exception", e.toString())
        }

    }
}
