package pt.aldalor.utad_innovation

import android.app.Application
import android.content.SharedPreferences
import android.preference.PreferenceManager

import pt.aldalor.backend.Backend
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.services.BackOffice

/**
 * Holds the app's preferences and its back end (back office services and database) for every
 * screen.
 */
class App : Application() {

    lateinit var preferences: SharedPreferences

    lateinit var backOffice: BackOffice

    private lateinit var backend: Backend

    val database: DBHelper
        get() = backend.database

    override fun onCreate() {
        super.onCreate()
        instance = this
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        initBackend()
    }

    /**
     * Builds a new back end over the current preferences, as after a language change.
     */
    fun initBackend() {
        backend = Backend(this, preferences)
        backOffice = backend.backOffice
    }

    companion object {
        lateinit var instance: App
    }
}
