/*
 * Declares the Retrofit endpoints the app calls and the Gson classes their JSON replies decode
 * into. Retrofit builds the implementation from the annotations, and each method or property gives
 * back a Call that the caller must execute or enqueue itself. The info, agenda, interest-point and
 * publicity syncs follow one pattern: a date plus page and records parameters, answered by a
 * subclass of UpdatesAndDeletes that carries the updated rows, the deleted ids and a date.
 */
package pt.aldalor.backend.services

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

import pt.aldalor.backend.database.tables.CalendarItem
import pt.aldalor.backend.database.tables.InfoItem
import pt.aldalor.backend.database.tables.InterestPoint
import pt.aldalor.backend.database.tables.Publicity

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface APIInterface {

    @get:GET("Parameter/GetParamsByEvent/7")
    @get:Headers("Content-Type: application/json")
    val paramsItem: Call<JsonArray>

    @FormUrlEncoded
    @POST("security/token?7")
    fun getToken(@Field("username") username: String, @Field("password") password: String,
                 @Field("grant_type") grantType: String): Call<AccessToken>

    /**
     * With Call<Void> the response body is discarded, and the caller sees only the status.
     */
    @POST("Token/PostToken")
    fun postNotificationToken(@Body jsonObject: JsonObject): Call<Void>

    @get:GET("Trace/GetUsersCoords/7")
    @get:Headers("Content-Type: application/json")
    val userCoords: Call<JsonArray>

    /**
     * Every value, including latitude and longitude as strings, travels in the query string; no
     * request body is sent.
     */
    @Headers("Content-Type: application/json")
    @POST("Trace/PostUserCoords/7")
    fun postUserCoords(@Query("id") id: Int, @Query("user_id") user_id: Int, @Query("latitude") latitude: String, @Query("longitude") longitude: String, @Query("created_by") created: Int): Call<Void>

    /**
     * Besides the shared date, page, records and lang parameters, info updates also take a theme.
     */
    @Headers("Content-Type: application/json")
    @GET("Info/GetUpdatesAndDeletes/7")
    fun getInfos(@Query("date") date: String, @Query("theme") theme: String,
                 @Query("page") page: Int, @Query("records") rows: Int, @Query("lang") language: String): Call<InfoUpdates>

    @POST("User/RecoverPassword/7")
    fun recoverPassword(@Query("email") email: String): Call<Void>

    @Headers("Content-Type: application/json")
    @GET("User/GetAllUsers/7")
    fun getAllUsers(): Call<List<User>>

    @GET("User/GetStoreLink/7")
    fun getStoreLink(@Query("platform") platform: String): Call<JsonObject>

    @Headers("Content-Type: application/json")
    @GET("Agenda/GetUpdatesAndDeletes/7")
    fun getCalendar(@Query("date") date: String, @Query("page") page: Int,
                    @Query("records") rows: Int, @Query("lang") language: String): Call<CalendarUpdates>


    @Headers("Content-Type: application/json")
    @GET("InterestPoint/GetUpdatesAndDeletes/7")
    fun getInterestPoints(@Query("date") date: String,
                          @Query("page") page: Int, @Query("records") rows: Int, @Query("lang") language: String): Call<InterestPointsUpdates>

    /**
     * Publicity paging takes a width where the other syncs take a language.
     */
    @Headers("Content-Type: application/json")
    @GET("Publicity/GetUpdatesAndDeletes/7")
    fun getPublicity(@Query("date") date: String,
                     @Query("width") width: Int, @Query("page") page: Int, @Query("records") rows: Int): Call<PublicityUpdates>

    @Headers("Content-Type: application/x-www-form-urlencoded")
    @GET("Info/GetLikesByUser/7")
    fun getUserLikes(@Query("user_id") userId: Int): Call<JsonArray>

    /**
     * Like and dislike both post a JsonObject that the caller builds, and they read the reply as a
     * bare Int.
     */
    @Headers("Content-Type: application/json")
    @POST("Info/PostDislike")
    fun postItemDislike(@Body dislike: JsonObject): Call<Int>

    @Headers("Content-Type: application/json")
    @POST("Info/PostLike")
    fun postItemLike(@Body like: JsonObject): Call<Int>

    @Headers("Content-Type: application/json")
    @POST("Publicity/PostClicksAndImpressions")
    fun postPublicityClicksAndImpressions(@Body ads: JsonObject): Call<Void>

    @Headers("Content-Type: application/json")
    @POST("User/Login")
    fun loginUser(@Body user: JsonObject): Call<User>

    @Headers("Content-Type: application/json")
    @POST("User/Register2")
    fun registerUser(@Body user: JsonObject): Call<User>

    @Headers("Content-Type: application/json")
    @POST("User/UpdateUser/7")
    fun updateUser(@Query("user_id") user_id: Int, @Body user: JsonObject): Call<User>

    @Headers("Content-Type: application/json")
    @POST("User/UpdateUserPicture")
    fun updateUserPhoto(@Body user: JsonObject): Call<String>

    @GET("User/GetUpdatePriority/7")
    fun getUpdatePriority(@Query("version") version: Int,
                          @Query("platform") platform: String, @Query("user_id") userId: String?): Call<Int>

    /**
     * Open so that the four update responses inherit deletes and date; because both are lateinit,
     * reading one that Gson never filled throws UninitializedPropertyAccessException.
     */
    open class UpdatesAndDeletes {
        lateinit var deletes: List<Delete>
        lateinit var date: String
    }

    class Delete {

        /**
         * Either DELETED_ID or deleted_id fills id; if neither key is present, id stays 0.
         */
        @SerializedName(value = "DELETED_ID", alternate = ["deleted_id"])
        var id: Int = 0
    }

    class PublicityUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<Publicity>
    }

    /* Responses */
    class CalendarUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<CalendarItem>
    }

    class InterestPointsUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<InterestPoint>
    }

    /* Classes */
    class AccessToken {
        /**
         * Gson matches these fields by their own names, access_token and expires_in, so renaming
         * them breaks decoding; a missing expires_in stays 0.
         */
        internal var access_token: String? = null
        internal var expires_in: Int = 0
    }

    class InfoUpdates : UpdatesAndDeletes() {
        lateinit var updates: List<InfoItem>
    }

    /**
     * The same class decodes the replies to login, register, update and the user list; any key
     * missing from the reply keeps its default, so user_id stays 0 and isPublic stays true.
     */
    class User {

        @SerializedName("Email")
        var email: String? = null

        @SerializedName("Name")
        var name: String? = null

        @SerializedName("OPT1")
        var opt1: String? = null

        @SerializedName("OPT2")
        var opt2: String? = null

        @SerializedName("PHONE")
        var phone: String? = null

        /**
         * Gson accepts both spellings, so replies that use Picture or PICTURE both fill picture.
         */
        @SerializedName(value = "Picture", alternate = ["PICTURE"])
        var picture: String? = null

        /**
         * Trace and TRACED both map here, and the value is kept as a string, not a Boolean.
         */
        @SerializedName(value = "Trace", alternate = ["TRACED"])
        var trace: String? = null

        /**
         * User_ID or ID fills user_id, which lets one class read both the login reply shape and
         * the list shape.
         */
        @SerializedName(value = "User_ID", alternate = ["ID"])
        var user_id: Int = 0

        @SerializedName("IS_PUBLIC")
        var isPublic: Boolean = true
    }
}
