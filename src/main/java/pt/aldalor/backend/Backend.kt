/*
 * Holds the Android Context and SharedPreferences that the backend code shares, and passes itself
 * to BackOffice when it is built. Each read of database asks DBHelper.getHelper for a helper made
 * from that same context and preferences. It also turns month numbers into localized names and
 * reads the installed app's version code.
 */
package pt.aldalor.backend

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager

import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.services.BackOffice

class Backend(val context: Context, val preferences: SharedPreferences) {

    /* Services */
    val backOffice = BackOffice(this)

    /**
     * This is a getter, not a stored field, so DBHelper.getHelper runs on every access; whether it
     * hands back one shared helper is up to DBHelper.
     */
    val database: DBHelper
        get() = DBHelper.getHelper(context, preferences)

    /**
     * Months are 1-based: 1 gives the janeiro string and 12 gives dezembro, while 0, 13 or any
     * negative number falls through to an empty string.
     */
    fun getMonth(month: Int): String {

        return when (month) {
            1 -> context.resources.getString(R.string.janeiro)
            2 -> context.resources.getString(R.string.fevereiro)
            3 -> context.resources.getString(R.string.marco)
            4 -> context.resources.getString(R.string.abril)
            5 -> context.resources.getString(R.string.maio)
            6 -> context.resources.getString(R.string.junho)
            7 -> context.resources.getString(R.string.julho)
            8 -> context.resources.getString(R.string.agosto)
            9 -> context.resources.getString(R.string.setembro)
            10 -> context.resources.getString(R.string.outubro)
            11 -> context.resources.getString(R.string.novembro)
            12 -> context.resources.getString(R.string.dezembro)
            else -> ""
        }
    }

    /**
     * Looks up this app's own package; if the package manager cannot find it, the stack trace is
     * printed and 1 is returned instead.
     */
    fun getVersionCode(): Int {
        return try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            pInfo.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            1
        }
    }


    companion object {
        val METERS_TO_MILES = 1600
    }
}
