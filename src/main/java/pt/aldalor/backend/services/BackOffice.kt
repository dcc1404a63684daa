/*
 * Connects the app to two servers and keeps local copies of their data. Back office calls go
 * through a Retrofit service whose OkHttp client adds the token kept in the shared preferences to
 * every request. Their answers are stored in the preferences or, for calendar, info, interest
 * point and publicity items, in the ORMLite database. Those items are fetched page after page
 * since a saved date, which moves forward only after the last page. Data server calls go through a
 * one-thread Volley queue and rebuild whole tables when the stored DateUtad is newer than the date
 * kept for each table. Most calls report results and errors to an optional Listener, errors as
 * strings.
 */
package pt.aldalor.backend.services

import android.app.DownloadManager
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.util.Log

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.DiskBasedCache
import com.android.volley.toolbox.HurlStack
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.graphhopper.util.Unzipper
import com.j256.ormlite.table.TableUtils

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.sql.SQLException
import java.text.Normalizer
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import needle.Needle

import okhttp3.ConnectionPool
import okhttp3.Interceptor
import okhttp3.OkHttpClient

import org.json.JSONException
import org.json.JSONObject

import pt.aldalor.backend.Backend
import pt.aldalor.backend.database.DBHelper
import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.database.tables.Item
import pt.aldalor.backend.database.tables.Publicity
import pt.aldalor.backend.database.tables.UserLike
import pt.aldalor.backend.database.tables.bengala.CrossRoads
import pt.aldalor.backend.database.tables.bengala.POI
import pt.aldalor.backend.database.tables.bengala.RfidTag
import pt.aldalor.backend.database.tables.bengala.Stairs
import pt.aldalor.backend.database.tables.image.Image
import pt.aldalor.backend.database.tables.image.ImageCalendar
import pt.aldalor.backend.database.tables.image.ImageInfo
import pt.aldalor.backend.database.tables.image.ImageInterestPoint
import pt.aldalor.backend.database.tables.option.Option
import pt.aldalor.backend.services.APIInterface.AccessToken
import pt.aldalor.backend.services.APIInterface.CalendarUpdates
import pt.aldalor.backend.services.APIInterface.InfoUpdates
import pt.aldalor.backend.services.APIInterface.InterestPointsUpdates
import pt.aldalor.backend.services.APIInterface.PublicityUpdates
import pt.aldalor.backend.services.APIInterface.User

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Beyond its formats and two network clients it holds no state of its own: the shared preferences
 * and the database come from backendInstance. Methods pass results to each other through
 * preference keys such as MY_TOKEN, UserId, DateUtad and the per-table update dates, not through
 * return values.
 */
class BackOffice(private val backendInstance: Backend) {
    /**
     * Filled on the first read of client and reused afterwards, so the base URL and HTTP client
     * chosen then stay for the life of this object.
     */
    private var retrofit: Retrofit? = null
    /**
     * Serves only the data server requests; it is created and started in init, so a request added
     * at any time after construction is sent.
     */
    val requestQueue: RequestQueue
    /**
     * Shared with backendInstance; every stored token, user field, parameter and update date lives
     * here.
     */
    internal val preferences: SharedPreferences
    /**
     * Reads and writes back office timestamps; init sets it to UTC, so parsed instants are
     * absolute, while the display formats below render them in the device zone.
     */
    private val dateFormat: SimpleDateFormat
    /**
     * hourFormat and dayFormat use the device locale and zone, so one instant can give different
     * startHour and startDate strings on differently set devices; for example 14:05 UTC shows as
     * 15:05 in a zone one hour ahead.
     */
    private val hourFormat: SimpleDateFormat
    private val dayFormat: SimpleDateFormat
    private val dayFormatEU: SimpleDateFormat
    /**
     * Compares the data server dates DateUtad and DateMapUtad with the per-table saved dates. It
     * reads only the leading year-to-minute part, so any seconds after it are ignored, and parsing
     * an empty string throws ParseException.
     */
    private val dateAndTimeFormat: SimpleDateFormat
    private val apiInterface: APIInterface
    /**
     * Shared with backendInstance; the ORMLite DAOs and the table clear and create helpers are
     * reached through it.
     */
    internal val database: DBHelper
    /**
     * Read again on each use, so a language changed in the preferences applies to the next request
     * without rebuilding anything; it falls back to pt when unset.
     */
    private val currentLanguage: String
        get() = preferences.getString("Language", "pt")!!

    companion object {

        /**
         * Zero-based page index that a full sync starts from; each further page is requested with
         * page + 1.
         */
        const val FIRST_PAGE = 0
        /**
         * Page size that getCalendar puts in its request.
         */
        const val RECORDS = 100

        /**
         * Base addresses of the back office and of the data server. A host may point them
         * elsewhere with the system properties utad.backend.url and utad.data.url.
         */
        val backendUrl: String
            get() = System.getProperty("utad.backend.url", "https://backend.example/api/")
        /**
         * Paths are appended straight after these values, as in getDateUtadInv.php, so a
         * replacement value must end with a slash.
         */
        val dataUrl: String
            get() = System.getProperty("utad.data.url", "https://data.example/")

        /**
         * Decomposes the text to NFD, which splits each accented letter into its base letter and a
         * combining mark, then removes the marks. For example Notícias becomes Noticias, while
         * letters without a decomposition are kept as they are.
         */
        fun stripAccents(s: String): String {
            val regex = Regex("\\p{InCombiningDiacriticalMarks}+")
            return regex.replace(Normalizer.normalize(s, Normalizer.Form.NFD), "")
        }
    }

    init {
        // One network thread, so the data server's answers come in the order asked: the POI, RFID,
        // crossroads and stairs answers read the DateUtad that the first request stores.
        requestQueue = RequestQueue(DiskBasedCache(File(backendInstance.context.cacheDir, "volley")), BasicNetwork(HurlStack()), 1)
        // Without start the queue would hold added requests and never send them.
        requestQueue.start()
        // Assigned before apiInterface is created and before any request can run, since the token
        // interceptor reads it on every call.
        preferences = backendInstance.preferences
        dateFormat = SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss", Locale.US)
        hourFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        dayFormat = SimpleDateFormat("dd MMM yyyy", Locale.getDefault())
        dayFormatEU = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
        dateAndTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)

        // Creates the Retrofit proxy once; every back office call below goes through this instance
        // and so through the client built on the first read of the client getter.
        apiInterface = client.create(APIInterface::class.java)

        database = backendInstance.database

        // The parsed pattern carries no zone, so server timestamps are read as UTC from here on;
        // postClicksAndPrintsOfPublicity sets the same zone again before formatting.
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
    }

    /**
     * Each read builds a new OkHttpClient, but only the one built on the first read is attached,
     * because retrofit is created only while null. That client's pool keeps no idle connections,
     * so every request opens its own connection, and connect and read each time out after 15
     * seconds.
     */
    private val client: Retrofit
        get() {
            val okHttpClient = OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .connectionPool(ConnectionPool(0, 1, TimeUnit.NANOSECONDS))
                    .addInterceptor(object : Interceptor {
                        @Throws(IOException::class)
                        override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                            // Read on every request rather than when the client is built, so a
                            // token saved by getTokenFromService applies to the following calls at
                            // once.
                            val token = preferences.getString("MY_TOKEN", "")!!
                            val original = chain.request()

                            val request = original.newBuilder()
                                    .header("Authorization", "Bearer $token")
                                    .build()

                            return chain.proceed(request)
                        }
                    })
                    .build()
            if (retrofit == null) {
                // Retrofit requires a base URL ending in a slash; backendUrl is read on this first
                // build only.
                retrofit = Retrofit.Builder()
                        .baseUrl(backendUrl)
                        .addConverterFactory(GsonConverterFactory.create())
                        .client(okHttpClient)
                        .build()
            }
            return retrofit!!
        }

    /**
     * Returns the stored token through the listener while its expiry time is still ahead;
     * otherwise asks the server for a new one. On a fresh fetch the listener is given the result
     * of getUpdatePriority instead of the token, so callers receive either a String or an Int.
     */
    fun getToken(listener: Listener<Any>?) {
        // Zero when never stored, so the first call always goes to the server; the value is an
        // absolute expiry time in milliseconds, not the time of issue.
        val tokenDate = preferences.getLong("MY_TOKEN_DATE", 0)
        val token = preferences.getString("MY_TOKEN", null)

        val now = System.currentTimeMillis()

        // A missing token forces a fetch even when a future expiry is stored.
        if (now >= tokenDate || token == null) {
            getTokenFromService(listener)
        } else {
            if (listener != null) {
                listener.onResponse(token)
            }
        }
    }

    /**
     * Sends the password grant to the back office. On success the token and its expiry, 30 × 60 ×
     * 1000 = 1,800,000 ms after now, are saved with apply. apply updates the in-memory preferences
     * at once, so the interceptor already sends the new token with the getUpdatePriority call that
     * follows.
     */
    private fun getTokenFromService(listener: Listener<Any>?) {
        val call = apiInterface.getToken("YOUR_API_USER", "YOUR_API_PASSWORD", "password")
        call.enqueue(object : Callback<AccessToken> {
            override fun onResponse(call: Call<AccessToken>, response: Response<AccessToken>) {
                if (response.isSuccessful) {
                    val token = response.body()!!.access_token
                    val tokenDate = System.currentTimeMillis() + 30 * 60 * 1000

                    val editor = preferences.edit()
                    editor.putString("MY_TOKEN", token)
                    editor.putLong("MY_TOKEN_DATE", tokenDate)
                    editor.apply()
                    getUpdatePriority(listener)
                } else {
                    // No listener is passed, so a rejected token request is only logged, and
                    // because its path ends in security/token serverError does not ask for another
                    // token.
                    serverError(call, response, null)
                }
            }

            override fun onFailure(call: Call<AccessToken>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Asks the back office how urgent an update is for this app version, platform and user, and
     * hands the Int answer to the listener; in this class it runs only after a new token has been
     * stored.
     */
    private fun getUpdatePriority(listener: Listener<Any>?) {
        var userId: String? = preferences.getInt("UserId", -1).toString()
        // UserId -1 means no user is stored; in that case null is sent instead of the text -1.
        if (userId == "-1")
            userId = null


        val call = apiInterface.getUpdatePriority(backendInstance.getVersionCode(), "android", userId)
        call.enqueue(object : Callback<Int?> {
            override fun onResponse(call: Call<Int?>, response: Response<Int?>) {
                // Logged before the success check, so failed answers log their URL too.
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    val responseBody = response.body()!!
                    Log.d("BO", "Update priority: $responseBody")
                    Log.d("UpdatePriorityService", "successful")
                    if (listener != null) {
                        listener.onResponse(responseBody)
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int?>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Stores android_link as STORE_LINK only when it is present and non-empty, so a missing or
     * blank value leaves any earlier link in place; no caller is notified.
     */
    fun getStoreLink() {
        val call = apiInterface.getStoreLink("android")
        call.enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                Log.d("URL", "" + response.raw().request().url())
                if (response.isSuccessful) {
                    var link: String? = null
                    if (response.body()!!.has("android_link")) {
                        link = response.body()!!.get("android_link").asString
                    }
                    if (link != null && link.length != 0) {
                        preferences.edit().putString("STORE_LINK", link).apply()
                    }
                    Log.d("StoreLinkService", "successful")
                } else {
                    serverError(call, response, null)
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                clientError(t, null)
            }
        })
    }

    /**
     * Registers a push notification token. The user id is added only when one is stored, while
     * event_id, employee_id and platform are fixed values. onResponse logs the same line for any
     * HTTP status, so a rejected token is not reported.
     */
    fun postNotificationToken(refreshedToken: String) {
        val json = JsonObject()
        val userId = preferences.getInt("UserId", -1)
        if (userId != -1) {
            json.addProperty("user_id", userId)
        }
        json.addProperty("event_id", 7)
        json.addProperty("token", refreshedToken)
        json.addProperty("platform", "android")
        json.addProperty("employee_id", 16)

        Log.d("Backoffice", "JSON " + json.toString())

        val call = apiInterface.postNotificationToken(json)
        call.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                Log.d("postNotCode", "notification code sent")
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, null)
            }
        })
    }

    /**
     * On success stores the name and e-mail that were sent, plus the id, picture, visibility and
     * Trace the server returned, then calls the listener with null. Failures reach the listener as
     * strings through serverError or clientError.
     */
    fun registerUser(listener: Listener<Any>?, user: JsonObject) {
        val call = apiInterface.registerUser(user)
        call.enqueue(object : Callback<User> {
            override fun onResponse(call: Call<User>, response: Response<User>) {
                if (response.isSuccessful) {
                    val editor = preferences.edit()
                    // The registration object must use the keys "Name" and "Email", while
                    // loginUser reads "email" in lower case. A missing key makes these reads throw
                    // inside this callback.
                    editor.putString("Username", user.get("Name").asString)
                    editor.putString("Email", user.get("Email").asString)
                    val responseBody = response.body()
                    try {
                        editor.putInt("UserId", responseBody!!.user_id)
                        editor.putString("ProfilePicture", responseBody.picture)
                        editor.putBoolean("IsPublic", responseBody.isPublic)
                        editor.putString("Trace", responseBody.trace)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                    Log.d("registerUser BO", "successful")
                    editor.apply()
                    if (listener != null)
                        listener.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<User>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * The request object must hold an email key, which is copied into the preferences. The
     * listener is called before getUserLikes starts, so it can run before the liked items are in
     * the database.
     */
    fun loginUser(listener: Listener<Any>?, user: JsonObject) {
        val call = apiInterface.loginUser(user)
        call.enqueue(object : Callback<User> {
            override fun onResponse(call: Call<User>, response: Response<User>) {
                if (response.isSuccessful) {
                    val userId = response.body()!!.user_id
                    val editor = preferences.edit()
                    editor.putInt("UserId", userId)
                    editor.putString("Username", response.body()!!.name)
                    editor.putString("Email", user.get("email").asString)
                    editor.putString("ProfilePicture", response.body()!!.picture)
                    editor.putString("Trace", response.body()!!.trace)
                    editor.putString("Phone", response.body()!!.phone)
                    editor.putString("Option1", response.body()!!.opt1)
                    editor.putString("Option2", response.body()!!.opt2)
                    editor.putBoolean("IsPublic", response.body()!!.isPublic)

                    Log.d("loginUser BO", "successful")
                    editor.apply()
                    if (listener != null)
                        listener.onResponse(null)
                    getUserLikes(userId)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<User>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Replaces the local UserLike table with the server's list for this user. The table is cleared
     * first; then each entry with a non-null INFO_ID becomes a row of type Info, entries without
     * one are skipped, and a failed insert skips only that entry. No listener is told when this
     * ends.
     */
    fun getUserLikes(userId: Int) {
        val call = apiInterface.getUserLikes(userId)
        // Only onResponse is overridden here; the Callback instantiated is this package's own
        // class, not Retrofit's interface.
        call.enqueue(object : pt.aldalor.backend.services.Callback<JsonArray?>() {
            override fun onResponse(call: Call<JsonArray?>, response: Response<JsonArray?>) {
                if (response.isSuccessful) {
                    try {
                        TableUtils.clearTable(database.connectionSource, UserLike::class.java)
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    Log.i("UserLikes", response.body()!!.toString())
                    for (i in 0 until response.body()!!.size()) {
                        val userLikeObject = response.body()!![i].asJsonObject
                        try {
                            if (!userLikeObject.get("INFO_ID").isJsonNull) {
                                database.userLikesDao!!.create(UserLike(userLikeObject.get("INFO_ID").asInt, "Info", userId))
                            }
                        } catch (e: SQLException) {
                            e.printStackTrace()
                        }

                    }
                } else {
                    serverError(call, response, null)
                }
            }
        })
    }

    /**
     * Passes the raw JsonArray body to the listener without parsing it; the inner isSuccessful
     * test repeats the outer one, so only a null listener stops the hand-over.
     */
    fun getUserCoords(listener: Listener<Any>?) {
        val call = apiInterface.userCoords
        call.enqueue(object : Callback<JsonArray?> {
            override fun onResponse(call: Call<JsonArray?>, response: Response<JsonArray?>) {
                if (response.isSuccessful) {
                    Log.d("URL", "" + response.raw().request().url())
                    if (response.isSuccessful && listener != null) {
                        listener.onResponse(response.body())
                    }
                    Log.d("UserCoordsService", "successful")
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<JsonArray?>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Both like methods send the same body: the user, the item's id as info_id, and the fixed
     * event and employee values. Only the endpoint differs, the Int body goes to the listener, and
     * the local UserLike table is not changed here.
     */
    fun postItemLike(listener: Listener<Any>?, userId: Int, item: Item) {
        val json = JsonObject()
        json.addProperty("user_id", userId)
        json.addProperty("event_id", 7)
        json.addProperty("employee_id", 16)
        json.addProperty("info_id", item.id)

        Log.d("Backoffice", "JSON " + json.toString())

        val call = apiInterface.postItemLike(json)
        call.enqueue(object : Callback<Int?> {
            override fun onResponse(call: Call<Int?>, response: Response<Int?>) {
                if (response.isSuccessful) {
                    if (listener != null)
                        listener.onResponse(response.body())
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int?>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    fun postItemDislike(listener: Listener<Any>?, userId: Int, item: Item) {
        val json = JsonObject()
        json.addProperty("user_id", userId)
        json.addProperty("event_id", 7)
        json.addProperty("employee_id", 16)
        json.addProperty("info_id", item.id)

        Log.d("Backoffice", "JSON " + json.toString())

        val call = apiInterface.postItemDislike(json)
        call.enqueue(object : Callback<Int?> {
            override fun onResponse(call: Call<Int?>, response: Response<Int?>) {
                if (response.isSuccessful) {
                    if (listener != null)
                        listener.onResponse(response.body())
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Int?>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Fetches calendar changes since LastCalendarUpdate page by page. Each answer's items are
     * parsed and queued for writing, and its deletes are removed. The date is saved only after the
     * last page, so every page uses the same since-date. A failure part way leaves the date
     * unchanged, so the whole range is fetched again next time.
     */
    fun getCalendar(listener: Listener<Any>?, page: Int, nRows: Int) {
        val lastUpdate = preferences.getString("LastCalendarUpdate", "2004-02-11T00:00:00.000Z")!!
        val call = apiInterface.getCalendar(lastUpdate, page, RECORDS, currentLanguage)
        call.enqueue(object : Callback<CalendarUpdates> {
            override fun onResponse(call: Call<CalendarUpdates>, response: Response<CalendarUpdates>) {
                if (response.isSuccessful) {
                    Log.d("URL", "" + response.raw().request().url())
                    val calendarUpdate = response.body()!!
                    val items = calendarUpdate.updates
                    for (item in items) {
                        // parseDate runs first so the display fields and millis are set before the
                        // item is handed to the background writer.
                        parseDate(item)
                        writeItemToDatabase(item)
                    }
                    // A failing delete ends the remaining deletes of this page but not the sync.
                    try {
                        val deletes = response.body()!!.deletes
                        for (delete in deletes) {
                            database.calendarDao.deleteById(delete.id)
                        }
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    // Example: with nRows 100, answers of 100, 100 and 37 items make three
                    // requests, pages 0, 1 and 2, and only the third saves the server date and
                    // calls the listener. The writes are queued on background threads, so the
                    // listener can run before they finish.
                    if (items.size >= nRows) {
                        getCalendar(listener, page + 1, nRows)
                    } else {
                        val editor = preferences.edit()
                        editor.putString("LastCalendarUpdate", response.body()!!.date).apply()
                        if (listener != null)
                            listener.onResponse(null)
                        Log.d("CalendarService", "successful")
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<CalendarUpdates>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Same paging as getCalendar, keyed per theme. The theme is stripped of accents, and both the
     * query and the preference key LastInfo plus theme use that form, so Notícias and Noticias
     * share one date. The recursive call passes the stripped theme, and stripping it again changes
     * nothing.
     */
    fun getInfos(listener: Listener<Any>?, themeToParse: String, page: Int, nRows: Int) {
        val theme = stripAccents(themeToParse)
        val lastUpdate = preferences.getString("LastInfo$theme", "2004-02-11T00:00:00.000Z")!!
        val call = apiInterface.getInfos(lastUpdate, theme, page, nRows, currentLanguage)
        call.enqueue(object : Callback<InfoUpdates> {
            override fun onResponse(call: Call<InfoUpdates>, response: Response<InfoUpdates>) {
                if (response.isSuccessful) {
                    Log.d("URL", "" + response.raw().request().url())
                    val infoUpdates = response.body()!!
                    val items = infoUpdates.updates
                    for (item in items) {
                        parseDate(item)
                        writeItemToDatabase(item)
                    }
                    try {
                        val deletes = response.body()!!.deletes
                        for (delete in deletes) {
                            database.infoDao.deleteById(delete.id)
                        }
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    if (items.size >= nRows) {
                        getInfos(listener, theme, page + 1, nRows)
                    } else {
                        val editor = preferences.edit()
                        editor.putString("LastInfo$theme", response.body()!!.date).apply()
                        if (listener != null)
                            listener.onResponse(null)
                        Log.d("InfoService", "successful")
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<InfoUpdates>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Same paging as getCalendar, with its own LastPointsUpdate date; points go through
     * writeItemToDatabaseInterestPoint, which keeps the old images when a point arrives without
     * any.
     */
    fun getInterestPoints(listener: Listener<Any>?, page: Int, nRows: Int) {
        val lastUpdate = preferences.getString("LastPointsUpdate", "2004-02-11T00:00:00.000Z")!!
        val call = apiInterface.getInterestPoints(lastUpdate, page, nRows, currentLanguage)
        call.enqueue(object : Callback<InterestPointsUpdates> {
            override fun onResponse(call: Call<InterestPointsUpdates>, response: Response<InterestPointsUpdates>) {
                if (response.isSuccessful) {
                    val pointsUpdates = response.body()!!
                    val points = pointsUpdates.updates
                    Log.d("URL", "" + response.raw().request().url())
                    for (point in points) {
                        parseDate(point)
                        writeItemToDatabaseInterestPoint(point)
                    }
                    try {
                        val deletes = response.body()!!.deletes
                        for (delete in deletes) {
                            database.interestPointsDao.deleteById(delete.id)
                        }
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    if (points.size >= nRows) {
                        getInterestPoints(listener, page + 1, nRows)
                    } else {
                        val editor = preferences.edit()
                        editor.putString("LastPointsUpdate", response.body()!!.date).apply()
                        if (listener != null)
                            listener.onResponse(null)
                        Log.d("InterestPointsService", "successful")
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<InterestPointsUpdates>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Replaces every PARAMS_ preference with the server's list. All keys with that prefix are
     * removed first. Then each entry with a non-null VALUE is stored under PARAMS_ plus THEME_NAME
     * in upper case: THEME_NAME news becomes PARAMS_NEWS. An entry with a null VALUE therefore
     * leaves no key at all.
     */
    fun getParamsItem(listener: Listener<Any>?) {
        val call = apiInterface.paramsItem
        call.enqueue(object : Callback<JsonArray?> {

            override fun onResponse(call: Call<JsonArray?>, response: Response<JsonArray?>) {
                if (response.isSuccessful) {
                    val paramsList = response.body()
                    Log.d("URL", "" + response.raw().request().url())
                    // The key set is read once before the removals, and each removal is applied
                    // with its own edit.
                    val oldParams = preferences.all
                    for ((key) in oldParams) {
                        if (key.startsWith("PARAMS_")) {
                            preferences.edit().remove(key).apply()
                        }
                    }
                    for (i in 0 until paramsList!!.size()) {
                        val paramsObject = response.body()!![i].asJsonObject
                        if (!paramsObject.get("VALUE").isJsonNull) {
                            Log.d("PREF", "" + paramsObject.get("THEME_NAME").asString.toUpperCase())
                            val editor = preferences.edit()
                            editor.putString("PARAMS_" + paramsObject.get("THEME_NAME").asString.toUpperCase(), paramsObject.get("VALUE").asString)
                                    .apply()
                        }
                    }
                    if (listener != null)
                        listener.onResponse(null)
                    Log.d("ParamsItemService", "successful")
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<JsonArray?>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Posts the stored click and print counts first, then fetches publicity changes since
     * LastPublicityUpdate with the width saved as WIDTH, or 1080 when unset. The recursive call
     * for the next page enters this method again, so the counts are posted once per page.
     */
    fun getPublicity(listener: Listener<Any>?, page: Int, nRows: Int) {
        //Save clicks and prints before updating publicityList
        postClicksAndPrintsOfPublicity(null)

        val lastUpdate = preferences.getString("LastPublicityUpdate", "2004-02-11T00:00:00.000Z")!!
        val width = preferences.getInt("WIDTH", 1080)
        val call = apiInterface.getPublicity(lastUpdate, width, page, nRows)
        call.enqueue(object : Callback<PublicityUpdates> {
            override fun onResponse(call: Call<PublicityUpdates>, response: Response<PublicityUpdates>) {
                if (response.isSuccessful) {
                    val publicityUpdates = response.body()!!
                    val publicityList = publicityUpdates.updates
                    Log.d("URL", "" + response.raw().request().url())
                    for (publicity in publicityList) {
                        // Any exception while preparing or storing one entry skips only that
                        // entry; the rest of the page is still stored.
                        try {
                            fetchPublicityImages(publicity, publicity.sourceLink)
                            // Example: an isAutoCloseTime of null or 0 gives false, and 5 gives
                            // true.
                            publicity.autoClose = publicity.isAutoCloseTime != null && publicity.isAutoCloseTime!! > 0
                            database.publicityDao.createOrUpdate(publicity)
                        } catch (ignored: Exception) {
                            //Publicity that can't be prepared or stored is skipped
                        }

                    }
                    try {
                        val deletes = response.body()!!.deletes
                        for (delete in deletes) {
                            database.publicityDao.deleteById(delete.id)
                        }
                    } catch (e: SQLException) {
                        e.printStackTrace()
                    }

                    if (publicityList.size >= nRows) {
                        getPublicity(listener, page + 1, nRows)
                    } else {
                        val editor = preferences.edit()
                        editor.putString("LastPublicityUpdate", response.body()!!.date).apply()
                        if (listener != null)
                            listener.onResponse(null)
                        Log.d("PublicityService", "successful")
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<PublicityUpdates>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Sets the entry's local file path from its id and the link's extension, then queues the image
     * download on a background thread. downloadImage only loads the image into Glide's cache;
     * nothing here writes the file at pathToFile. A null link leaves the path unset.
     */
    private fun fetchPublicityImages(item: Publicity?, iconLink: String?) {
        if (iconLink != null) {
            val imgExtensionArray = iconLink.split("\\.".toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray()
            // The extension is the text after the last dot. For a link ending in banner.png it is
            // png, and for id 12 pathToFile ends in image__publicity12.png, with two underscores
            // because the id string starts with one.
            val imgExtension = imgExtensionArray[imgExtensionArray.size - 1]

            item!!.pathToFile = getImageFilePathWithString("_publicity" + item.id, imgExtension)

            Needle.onBackgroundThread().execute { downloadImage(iconLink) }
        }
    }

    /**
     * Used for images of Selfies info items, which are saved as files. The path is image_ plus id
     * plus extension in imageDir, the same path writeImageToDB sets next. The download is posted
     * to the main thread because Glide's into() must be called there, while this method is reached
     * from a background writer.
     */
    private fun fetchSelfiesImages(item: Image) {
        val iconLink = item.sourceLink
        if (iconLink != null) {
            val imgExtensionArray = iconLink.split("\\.".toRegex()).dropLastWhile({ it.isEmpty() }).toTypedArray()
            val imgExtension = imgExtensionArray[imgExtensionArray.size - 1]

            item.path = getImageFilePath(item.id, imgExtension)

            Needle.onMainThread().execute { downloadImageAndSave(iconLink, item.path!!) }
        }
    }

    /**
     * Reports every stored publicity's counts in one body: EVENT_ID, USER_ID (-1 when no user is
     * stored), CREATED_ON as the current UTC time, PLATFORM, and an ADS array of ID, PRINTS and
     * CLICKS. The list read here is the snapshot the success branch subtracts, and an empty table
     * still posts an empty ADS array.
     */
    fun postClicksAndPrintsOfPublicity(listener: Listener<Any>?) {

        val objeto = JsonObject()
        val adsArray = JsonArray()
        val publicityList = database.publicityDao.queryForAll()
        val userId = preferences.getInt("UserId", -1)

        try {
            for (item in publicityList) {
                val publicityObject = JsonObject()
                publicityObject.addProperty("ID", item.id)
                publicityObject.addProperty("PRINTS", item.numberOfPrints)
                publicityObject.addProperty("CLICKS", item.numberOfClicks)
                adsArray.add(publicityObject)
            }
            objeto.addProperty("EVENT_ID", 7)
            objeto.addProperty("USER_ID", userId)
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            objeto.addProperty("CREATED_ON", dateFormat.format(Date()))
            objeto.addProperty("PLATFORM", "android")
            objeto.add("ADS", adsArray)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val call = apiInterface.postPublicityClicksAndImpressions(objeto)
        call.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) {
                    Log.d("PostPublicityService", "successful")
                    // Only a successful post takes the reported counts off the counters, so those
                    // made meanwhile stay. After a failure they keep accumulating and are sent
                    // again on the next call.
                    for (item in publicityList) {
                        // A row deleted since the snapshot is skipped. Example: 5 clicks were sent
                        // and 2 more arrived meanwhile, so the stored 7 becomes 7 − 5 = 2.
                        val current = database.publicityDao.queryForId(item.id) ?: continue
                        current.numberOfClicks -= item.numberOfClicks
                        current.numberOfPrints -= item.numberOfPrints
                        database.publicityDao.createOrUpdate(current)
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }


    /**
     * Sends one position for the stored user, or 0 when none is stored, with the fixed event and
     * employee values; the coordinates are passed on as the strings given.
     */
    fun postTrace(listener: Listener<Any>?, latitude: String, longitude: String) {
        val userId = preferences.getInt("UserId", 0)

        val call = apiInterface.postUserCoords(7, userId, latitude, longitude, 16)
        call.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) {
                    if (listener != null)
                        listener.onResponse(null)
                    Log.d("postUserCoordsService", "successful")
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Uploads a base64 picture for the stored user; the response body is the new picture path,
     * saved as ProfilePicture before the listener is called with null.
     */
    fun updateUserPhoto(listener: Listener<Any>?, imageBase64: String) {
        val userId = preferences.getInt("UserId", 0)
        val json = JsonObject()
        json.addProperty("USER_ID", userId)
        json.addProperty("PICTURE", imageBase64)

        val call = apiInterface.updateUserPhoto(json)
        call.enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                if (response.isSuccessful) {
                    val path = response.body()!!
                    val editor = preferences.edit()
                    editor.putString("ProfilePicture", path)
                    editor.apply()
                    Log.d("UpdateUserPhotoService", "successful")
                    if (listener != null)
                        listener.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Sends the changes for the stored UserId and saves the fields the server returns;
     * ProfilePicture, Trace and UserId are left as they were.
     */
    fun updateUser(user: JsonObject, listener: Listener<Any>?) {
        val userId = preferences.getInt("UserId", 0)

        val call = apiInterface.updateUser(userId, user)
        call.enqueue(object : Callback<User> {
            override fun onResponse(call: Call<User>, response: Response<User>) {
                if (response.isSuccessful) {
                    val u = response.body()!!
                    val editor = preferences.edit()
                    editor.putString("Username", u.name)
                    editor.putString("Email", u.email)
                    editor.putString("Phone", u.phone)
                    editor.putString("Option1", u.opt1)
                    editor.putString("Option2", u.opt2)
                    editor.putBoolean("IsPublic", u.isPublic)
                    editor.apply()
                    Log.d("UpdateUserService", "successful")
                    if (listener != null)
                        listener.onResponse(null)
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<User>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Hands the parsed user list to the listener; nothing is stored.
     */
    fun getAllUsers(listener: Listener<Any>?) {
        val call = apiInterface.getAllUsers()
        call.enqueue(object : Callback<List<User>> {
            override fun onResponse(call: Call<List<User>>, response: Response<List<User>>) {
                if (response.isSuccessful) {
                    Log.d("GetAllUsersService", "successful")
                    if (listener != null) {
                        listener.onResponse(response.body()!!)
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<List<User>>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Asks the server to start password recovery for the given address; the listener receives only
     * null on success or an error string.
     */
    fun postForgotPassword(email: String, listener: Listener<Any>?) {
        val call = apiInterface.recoverPassword(email)
        call.enqueue(object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (response.isSuccessful) {
                    Log.d("RecoverPasswordService", "successful")
                    if (listener != null) {
                        listener.onResponse(null)
                    }
                } else {
                    serverError(call, response, listener)
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                clientError(t, listener)
            }
        })
    }

    /**
     * Runs on a Needle background thread, so the caller returns at once and the writes of
     * different items may overlap. The item's old image links are cleared, then the item row is
     * written, then each image row and its link row. Info items also store one Option row per
     * option, and other Item types reach only the clearing step. An SQLException stops the rest of
     * this item only.
     */
    internal fun writeItemToDatabase(item: Item) {

        Needle.onBackgroundThread().execute {
            try {
                val list = item.images
                database.clearItemImages(item, list)

                if (item is CalendarItem) {
                    database.calendarDao.createOrUpdate(item)
                    for (image in list) {
                        writeImageToDB(image)
                        database.imageCalendarDao.createOrUpdate(ImageCalendar(item, image))
                    }
                } else if (item is InfoItem) {
                    database.infoDao.createOrUpdate(item)

                    for (option in item.options) {
                        database.extraOptionDao.createOrUpdate(Option(item, option))
                    }
                    for (image in list) {
                        // Only images of Selfies items are downloaded to a file; other images keep
                        // just their path.
                        if (item.category == "Selfies") {
                            fetchSelfiesImages(image)
                        }
                        writeImageToDB(image)
                        database.imageInfoDao.createOrUpdate(ImageInfo(item, image))
                    }
                }

            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Writes the point first and clears its old image links only when the new list has images, so
     * an update without images keeps the ones already linked. Each image row and link row is then
     * written. It runs in the background like writeItemToDatabase.
     */
    private fun writeItemToDatabaseInterestPoint(interestPoint: InterestPoint) {
        Needle.onBackgroundThread().execute {
            try {
                database.interestPointsDao.createOrUpdate(interestPoint)
                val list = interestPoint.images
                if (list.isNotEmpty()) {
                    database.clearItemImages(interestPoint, list)
                }

                for (image in list) {
                    writeImageToDB(image)
                    database.imageInterestPointsDao.createOrUpdate(ImageInterestPoint(interestPoint, image))
                }

            } catch (e: SQLException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Sets the image's local path from its id and its source link's extension, then stores the
     * row. Example: id 42 and a link ending in photo.jpg give image_42.jpg in the app's private
     * imageDir. The file itself is not written here.
     */
    @Throws(SQLException::class)
    private fun writeImageToDB(image: Image) {
        val extensionArray = image.sourceLink.split("\\.".toRegex())
                .dropLastWhile({ it.isEmpty() }).toTypedArray()
        val extension = extensionArray[extensionArray.size - 1]
        image.path = getImageFilePath(image.id, extension)
        database.imageDao.createOrUpdate(image)
    }

    /**
     * Stores the data server's current date as DateUtad, which the POI, RFID, crossroads and
     * stairs requests compare with their own saved dates, so it must be queued before them. If the
     * date array holds several entries the last one wins. An empty array, a malformed answer or a
     * network error leaves the old value.
     */
    fun getDateFromService() {
        val url = "${dataUrl}getDateUtadInv.php"

        val jsonObjReq = JsonObjectRequest(
                Request.Method.GET, url,
                com.android.volley.Response.Listener { response ->
                    try {
                        val array = response.getJSONArray("date")
                        for (i in 0 until array.length()) {
                            val jsonObject = array.getJSONObject(i)
                            val date = jsonObject.getString("date")
                            preferences.edit().putString("DateUtad", date).apply()
                        }
                    } catch (e: Exception) {
                    }
                }, com.android.volley.Response.ErrorListener { error -> error.printStackTrace() })

        requestQueue.add(jsonObjReq)
    }

    /**
     * Same as getDateFromService, but stores DateMapUtad, which RequestMapDownload compares with
     * LastDateMap; a new date counts only once this answer has arrived.
     */
    fun getDateMapFromService() {
        val url = "${dataUrl}getDateUtadInvMap.php"

        val jsonObjReq = JsonObjectRequest(
                Request.Method.GET, url,
                com.android.volley.Response.Listener { response ->
                    try {
                        val array = response.getJSONArray("date")
                        for (i in 0 until array.length()) {
                            val jsonObject = array.getJSONObject(i)
                            val date = jsonObject.getString("date")
                            preferences.edit().putString("DateMapUtad", date).apply()
                        }
                    } catch (e: Exception) {
                    }
                }, com.android.volley.Response.ErrorListener { error -> error.printStackTrace() })

        requestQueue.add(jsonObjReq)
    }

    /**
     * Replaces all RfidTag rows when no LastDateRFID is stored or DateUtad is later than it; an
     * equal or earlier date leaves the table as it is. Example: a DateUtad of 10:30 against a
     * stored 09:00 on the same day rebuilds, while both at 10:30 do not. A missing DateUtad fails
     * to parse, so the catch drops LastDateRFID and nothing is rebuilt.
     */
    fun getRfidFromService() {
        val url = "${dataUrl}getRfid_Utad_Inov.php"

        val jsonObjReq = JsonObjectRequest(
                Request.Method.GET, url,
                com.android.volley.Response.Listener { response ->
                    try {
                        val dateUtad = preferences.getString("DateUtad", "")!!
                        val serverDate = dateAndTimeFormat.parse(dateUtad)
                        val realDate = preferences.getString("LastDateRFID", "")!!
                        if (realDate != "") {
                            val currentDate = dateAndTimeFormat.parse(realDate)
                            if (serverDate.compareTo(currentDate) > 0) {
                                preferences.edit().putString("LastDateRFID", dateUtad).apply()
                                val array = response.getJSONArray("rfid_tags")
                                database.clearRFIDTags(database.connectionSource)
                                for (i in 0 until array.length()) {
                                    val jsonObject = array.getJSONObject(i)
                                    database.createRFIDTag(getRfidTag(jsonObject))
                                }
                            }
                        } else {
                            preferences.edit().putString("LastDateRFID", dateUtad).apply()
                            val array = response.getJSONArray("rfid_tags")
                            database.clearRFIDTags(database.connectionSource)
                            for (i in 0 until array.length()) {
                                val jsonObject = array.getJSONObject(i)
                                database.createRFIDTag(getRfidTag(jsonObject))
                            }
                        }

                    } catch (e: Exception) {
                        // A rebuild that fails part way is done again on the next start
                        preferences.edit().remove("LastDateRFID").apply()
                    }
                }, com.android.volley.Response.ErrorListener { error -> error.printStackTrace() })

        requestQueue.add(jsonObjReq)
    }

    /**
     * JSONObject getters throw when a key is missing or has the wrong type, which ends the rebuild
     * in the caller's catch.
     */
    private fun getRfidTag(item: JSONObject): RfidTag {
        val rfidTag = RfidTag()
        rfidTag.id = item.getInt("id")
        rfidTag.internal_id = item.getString("internal_id")
        rfidTag.lat = item.getDouble("lat")
        rfidTag.lon = item.getDouble("lon")
        rfidTag.z = item.getDouble("z")
        rfidTag.zoffset = item.getDouble("zoffset")
        return rfidTag
    }

    /**
     * Like getRfidFromService, but firstTime or changingLanguage forces a rebuild whatever the
     * dates, because the answer depends on the language sent in the URL. DateUtad is parsed before
     * any branch is chosen, so when it is missing even a forced rebuild does not happen.
     */
    fun getPOIFromService(firstTime: Boolean, changingLanguage: Boolean) {
        val url = "${dataUrl}getPoi_Utad_Inov.php?language=$currentLanguage"

        val jsonObjReq = JsonObjectRequest(
                Request.Method.GET, url,
                com.android.volley.Response.Listener { response ->
                    try {
                        val dateUtad = preferences.getString("DateUtad", "")!!
                        val serverDate = dateAndTimeFormat.parse(dateUtad)
                        val realDate = preferences.getString("LastDatePoi", "")!!
                        if (firstTime || changingLanguage) {
                            preferences.edit().putString("LastDatePoi", dateUtad).apply()
                            val array = response.getJSONArray("poi")
                            database.clearPOIs(database.connectionSource)
                            for (i in 0 until array.length()) {
                                val jsonObject = array.getJSONObject(i)
                                database.createPOI(getPOI(jsonObject))
                            }
                        } else if (realDate != "") {
                            val currentDate = dateAndTimeFormat.parse(realDate)
                            if (serverDate.compareTo(currentDate) > 0) {
                                preferences.edit().putString("LastDatePoi", dateUtad).apply()
                                val array = response.getJSONArray("poi")
                                database.clearPOIs(database.connectionSource)
                                for (i in 0 until array.length()) {
                                    val jsonObject = array.getJSONObject(i)
                                    database.createPOI(getPOI(jsonObject))
                                }
                            }
                        } else {
                            preferences.edit().putString("LastDatePoi", dateUtad).apply()
                            val array = response.getJSONArray("poi")
                            database.clearPOIs(database.connectionSource)
                            for (i in 0 until array.length()) {
                                val jsonObject = array.getJSONObject(i)
                                database.createPOI(getPOI(jsonObject))
                            }
                        }

                    } catch (e: Exception) {
                        // A rebuild that fails part way is done again on the next start
                        preferences.edit().remove("LastDatePoi").apply()
                    }
                }, com.android.volley.Response.ErrorListener { error -> error.printStackTrace() })

        requestQueue.add(jsonObjReq)
    }

    /**
     * Copies each field by its JSON key; all ten keys must be present.
     */
    private fun getPOI(item: JSONObject): POI {
        val poi = POI()
        poi.id = item.getInt("id")
        poi.internal_id = item.getString("internal_id")
        poi.categoria = item.getInt("categoria")
        poi.descricao = item.getString("descricao")
        poi.lat = item.getDouble("lat")
        poi.lon = item.getDouble("lon")
        poi.raio = item.getDouble("raio")
        poi.altura = item.getDouble("altura")
        poi.z = item.getDouble("z")
        poi.zoffset = item.getDouble("zoffset")
        return poi
    }

    /**
     * Same date check and rebuild as getRfidFromService for CrossRoads rows, keyed by LastDateCR.
     * Here the table is cleared before the cr array is read, so an answer without that array
     * leaves the table empty until a later call rebuilds it.
     */
    fun getCrossRoadsFromService() {
        val url = "${dataUrl}getCR.php"

        val jsonObjReq = JsonObjectRequest(
                Request.Method.GET, url,
                com.android.volley.Response.Listener { response ->
                    try {
                        val dateUtad = preferences.getString("DateUtad", "")!!
                        val serverDate = dateAndTimeFormat.parse(dateUtad)
                        val realDate = preferences.getString("LastDateCR", "")!!
                        if (realDate != "") {
                            val currentDate = dateAndTimeFormat.parse(realDate)
                            if (serverDate.compareTo(currentDate) > 0) {
                                preferences.edit().putString("LastDateCR", dateUtad).apply()
                                database.clearCrs(database.connectionSource)
                                val array = response.getJSONArray("cr")
                                for (i in 0 until array.length()) {
                                    val jsonObject = array.getJSONObject(i)
                                    database.createCR(getCRobj(jsonObject))
                                }
                            }
                        } else {
                            preferences.edit().putString("LastDateCR", dateUtad).apply()
                            database.clearCrs(database.connectionSource)
                            val array = response.getJSONArray("cr")
                            for (i in 0 until array.length()) {
                                val jsonObject = array.getJSONObject(i)
                                database.createCR(getCRobj(jsonObject))
                            }
                        }

                    } catch (e: Exception) {
                        // A rebuild that fails part way is done again on the next start
                        preferences.edit().remove("LastDateCR").apply()
                    }
                }, com.android.volley.Response.ErrorListener { error -> error.printStackTrace() })

        requestQueue.add(jsonObjReq)
    }

    /**
     * Only id, lat and lon are read.
     */
    private fun getCRobj(item: JSONObject): CrossRoads {
        val cr = CrossRoads()
        cr.id = item.getInt("id")
        cr.lat = item.getDouble("lat")
        cr.lon = item.getDouble("lon")
        return cr
    }

    /**
     * Same pattern for Stairs rows under LastDateST; the st array is read after the table is
     * cleared.
     */
    fun getStairsFromService() {
        val url = "${dataUrl}getStairs.php"

        val jsonObjReq = JsonObjectRequest(
                Request.Method.GET, url,
                com.android.volley.Response.Listener { response ->
                    try {
                        val dateUtad = preferences.getString("DateUtad", "")!!
                        val serverDate = dateAndTimeFormat.parse(dateUtad)
                        val realDate = preferences.getString("LastDateST", "")!!
                        if (realDate != "") {
                            val currentDate = dateAndTimeFormat.parse(realDate)
                            if (serverDate.compareTo(currentDate) > 0) {
                                preferences.edit().putString("LastDateST", dateUtad).apply()
                                database.clearSts(database.connectionSource)
                                val array = response.getJSONArray("st")
                                for (i in 0 until array.length()) {
                                    val jsonObject = array.getJSONObject(i)
                                    database.createST(getSTobj(jsonObject))
                                }
                            }
                        } else {
                            preferences.edit().putString("LastDateST", dateUtad).apply()
                            database.clearSts(database.connectionSource)
                            val array = response.getJSONArray("st")
                            for (i in 0 until array.length()) {
                                val jsonObject = array.getJSONObject(i)
                                database.createST(getSTobj(jsonObject))
                            }
                        }

                    } catch (e: Exception) {
                        // A rebuild that fails part way is done again on the next start
                        preferences.edit().remove("LastDateST").apply()
                    }
                }, com.android.volley.Response.ErrorListener { error -> error.printStackTrace() })

        requestQueue.add(jsonObjReq)
    }

    /**
     * Reads id, descricao, lat and lon; any missing key throws.
     */
    private fun getSTobj(item: JSONObject): Stairs {
        val st = Stairs()
        st.id = item.getInt("id")
        st.descricao = item.getString("descricao")
        st.lat = item.getDouble("lat")
        st.lon = item.getDouble("lon")
        return st
    }

    /**
     * On a 401 a new token is requested without a listener, unless the token call itself failed,
     * and the failed call itself is not repeated. The listener receives the error body text, while
     * clientError sends "error" instead.
     */
    internal fun serverError(call: Call<*>, response: Response<*>, listener: Listener<Any>?) {
        try {
            if (response.code() == 401 && !call.request().url().encodedPath().endsWith("security/token")) {//invalid token!
                getTokenFromService(null)
            }
            // string() consumes the body, so it can be read only once; an IOException while
            // reading skips the log and the listener.
            val error = response.errorBody()!!.string()
            Log.d("Error ", call.request().url().toString() + "\n\t" + error)
            listener?.onResponse(error)
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * Called from onFailure; the listener always gets the plain string error, so callers tell
     * failures from results by type and value.
     */
    internal fun clientError(t: Throwable, listener: Listener<Any>?) {
        t.printStackTrace()
        listener?.onResponse("error")
    }

    /**
     * Fills display fields from server timestamps parsed as UTC. A CalendarItem also gets
     * beginTimeInMillis and endTimeInMillis; an info item gets a created date and hour and a last
     * update date; an interest point gets a created date and hour. Only ParseException is caught,
     * so after one, the fields already set keep their values and the rest stay unset.
     */
    internal fun parseDate(item: Item) {
        try {
            if (item is CalendarItem) {
                val date = dateFormat.parse(item.dateFromJson)

                item.beginTimeInMillis = date.time

                item.startDate = dayFormat.format(date)
                item.startHour = hourFormat.format(date)
                // Duration is given as "HH:mm:ss"
                val timeArray = item.time!!.split(":")
                val hours = Integer.parseInt(timeArray[0])
                val minutes = Integer.parseInt(timeArray[1])
                val seconds = Integer.parseInt(timeArray[2])
                // Example: 01:30:15 gives 15 + 30 × 60 + 1 × 3600 = 5415 s, so the end is
                // 5,415,000 ms after the start.
                val absoluteSeconds = (seconds + minutes * 60 + hours * 3600).toLong()
                item.endTimeInMillis = item.beginTimeInMillis + TimeUnit.MILLISECONDS.convert(absoluteSeconds, TimeUnit.SECONDS)

            } else if (item is InfoItem) {
                val date = dateFormat.parse(item.createdOn)
                val date2 = dateFormat.parse(item.lastUpdate)
                item.startDate = dayFormat.format(date)
                item.startHour = hourFormat.format(date)
                item.lastDate = dayFormat.format(date2)
            } else if (item is InterestPoint) {
                val date = dateFormat.parse(item.createdOn)
                item.startDate = dayFormat.format(date)
                item.startHour = hourFormat.format(date)
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }

    }

    /**
     * Starts a Glide load sized to SCREEN_WIDTH by SCREEN_HEIGHT, or 1080 by 1920 when unset, and
     * caches both the source and the resized image on disk. The returned future is dropped, so the
     * call only fills the cache; it runs on a background thread, where submit may be called.
     */
    private fun downloadImage(url: String) {
        val width = preferences.getInt("SCREEN_WIDTH", 1080)
        val height = preferences.getInt("SCREEN_HEIGHT", 1920)
        Log.e("BO", "Width: $width height: $height")
        Glide.with(backendInstance.context)
                .asBitmap()
                .load(url)
                .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                .submit(width, height)
    }

    /**
     * Loads the full bitmap and, once it is ready, writes it to path through
     * saveToInternalStorage; Glide delivers onResourceReady on the main thread, so the file write
     * happens there.
     */
    private fun downloadImageAndSave(url: String, path: String) {
        Glide.with(backendInstance.context)
                .asBitmap()
                .load(url)
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        val width = resource.width
                        val height = resource.height
                        Log.e("BO", "icon selfie path " + saveToInternalStorage(path, resource))

                        Log.e("BO", "Selfie Width: $width height: $height")
                    }
                })
    }

    /**
     * Both path helpers build image_ plus id plus extension in the app's private imageDir and
     * differ only in the id's type; getDir creates the folder when it is missing.
     */
    private fun getImageFilePath(id: Int, extension: String): String {
        val cw = ContextWrapper(backendInstance.context)
        val directory = cw.getDir("imageDir", Context.MODE_PRIVATE)
        val file = File(directory, "image_$id.$extension")
        return file.absolutePath
    }

    private fun getImageFilePathWithString(id: String, extension: String): String {
        val cw = ContextWrapper(backendInstance.context)
        val directory = cw.getDir("imageDir", Context.MODE_PRIVATE)
        val file = File(directory, "image_$id.$extension")
        return file.absolutePath
    }

    /**
     * Writes the bitmap at full quality: as PNG when the path ends in .png, and as JPEG for any
     * other extension, so image_7.webp holds JPEG data. The absolute path is returned even when
     * the write failed, so callers cannot tell success from the result.
     */
    fun saveToInternalStorage(path: String, bitmapImage: Bitmap): String {

        val mypath = File(path)
        val extension = path.substring(path.lastIndexOf('.') + 1)
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(mypath)
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(if (extension != "png") Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG, 100, fos)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                fos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        return mypath.absolutePath
    }

    /**
     * Downloads and extracts the map archive when needed. If the folder's listing fails, or it
     * holds a number of entries other than 8, the archive is fetched at once. With exactly 8
     * entries it is fetched only when DateMapUtad is later than LastDateMap, and not at all if
     * LastDateMap is empty. LastDateMap is saved before the download starts.
     */
    fun RequestMapDownload() {
        val unzip = Unzipper()
        // The folder sits under public Downloads, where DownloadManager is told to place the
        // archive; it is created when missing, before it is listed.
        val dirImages = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "/utad_inovation/maps/Utad_Inovation")
        if (!dirImages.exists()) {
            dirImages.mkdirs()
        }
        val children = dirImages.listFiles()


        val dateMapUtad = preferences.getString("DateMapUtad", "")!!
        // A missing DateMapUtad is replaced by a fixed early date for the comparison below.
        var serverDate = dateAndTimeFormat.parse("2004-02-11 00:00:00")
        if (dateMapUtad != "") {
            serverDate = dateAndTimeFormat.parse(dateMapUtad)
        }

        if (children != null) {
            // Any count other than 8 triggers a fresh download without the date check.
            if (children.size != 8) {
                preferences.edit().putString("LastDateMap", dateMapUtad).apply()
                dirImages.delete()
                dirImages.mkdirs()

                val downloadManager = backendInstance.context
                        .getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

                val uri = Uri.parse("${dataUrl}Maps/RouteNodes/Utad_Inovation/Utad_Inovation.zip")
                val request = DownloadManager.Request(uri)
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "/utad_inovation/maps/Utad_Inovation/Utad_Inovation.zip")
                val downloadID = downloadManager.enqueue(request)

                // Extraction waits on a separate thread, so this method returns as soon as the
                // download is queued.
                val r = mapDownloadRunnable(downloadID, downloadManager, unzip, "Utad_Inovation")

                val downloadThread = Thread(r)
                downloadThread.start()
            } else {
                val realDateMap = preferences.getString("LastDateMap", "")!!
                if (realDateMap != "") {
                    val currentDate = dateAndTimeFormat.parse(realDateMap)
                    if (serverDate.compareTo(currentDate) > 0) {
                        preferences.edit().putString("LastDateMap", dateMapUtad).apply()
                        // In this branch the whole folder is removed with deleteRecursively before
                        // the new archive is requested.
                        dirImages.deleteRecursively()
                        dirImages.mkdirs()

                        val downloadManager = backendInstance.context
                                .getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

                        val uri = Uri.parse("${dataUrl}Maps/RouteNodes/Utad_Inovation/Utad_Inovation.zip")
                        val request = DownloadManager.Request(uri)
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "/utad_inovation/maps/Utad_Inovation/Utad_Inovation.zip")
                        val downloadID = downloadManager.enqueue(request)

                        val r = mapDownloadRunnable(downloadID, downloadManager, unzip, "Utad_Inovation")

                        val downloadThread = Thread(r)
                        downloadThread.start()
                    }
                }
            }
        } else {
            preferences.edit().putString("LastDateMap", dateMapUtad).apply()
            dirImages.delete()
            dirImages.mkdirs()

            val downloadManager = backendInstance.context
                    .getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

            val uri = Uri.parse("${dataUrl}Maps/RouteNodes/Utad_Inovation/Utad_Inovation.zip")
            val request = DownloadManager.Request(uri)
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "/utad_inovation/maps/Utad_Inovation/Utad_Inovation.zip")
            val downloadID = downloadManager.enqueue(request)

            val r = mapDownloadRunnable(downloadID, downloadManager, unzip, "Utad_Inovation")

            val downloadThread = Thread(r)
            downloadThread.start()
        }

    }

    // Waits for the map archive download to end and extracts it into the map folder
    private fun mapDownloadRunnable(downloadID: Long, downloadManager: DownloadManager, unzip: Unzipper, mapName: String): Runnable {
        // Polls the download's status every 500 ms. On success it extracts the archive named after
        // mapName into the map folder of that name. A failure ends the loop without extracting,
        // while pending, paused or running states keep it polling. An interrupt during the sleep
        // also stops it.
        return Runnable {
            var downloading = true
            while (downloading) {
                val cursor = downloadManager.query(DownloadManager.Query().setFilterById(downloadID))
                if (cursor.moveToFirst()) {
                    val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        downloading = false
                        val mapDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "/utad_inovation/maps/$mapName")
                        try {
                            unzip.unzip(File(mapDir, "$mapName.zip").absolutePath, mapDir.absolutePath, false)
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        downloading = false
                    }
                }
                // The cursor is closed on every pass, whether or not a row was found.
                cursor.close()
                if (downloading) {
                    try {
                        Thread.sleep(500)
                    } catch (e: InterruptedException) {
                        downloading = false
                    }
                }
            }
        }
    }

    /**
     * Removes the saved dates for all info themes, the calendar, beacons and interest points, so
     * their next fetch starts from the default date and returns everything. LastPublicityUpdate
     * and the data server dates are kept. Each LastInfo key is removed with its own apply, the
     * other keys in one edit.
     */
    fun resetUpdatesDate() {
        val vals = preferences.all
        for ((key) in vals) {
            if (key.startsWith("LastInfo")) {
                preferences.edit().remove(key).apply()
            }
        }

        val editor = preferences.edit()
        editor.remove("LastCalendarUpdate")
        editor.remove("LastBeaconsUpdate")
        editor.remove("LastPointsUpdate")
        editor.apply()
    }
}
