/*
 * Profile screen that switches between three layouts: the login form, the stored profile and the
 * edit form. A stored "UserId" other than -1 means logged in, and "EDITING_PROFILE" picks the edit
 * form. Button handlers build JSON bodies from the input fields and call the back office. Login,
 * registration and picture upload answer through refresh, which redraws through show. show reads
 * every displayed value from preferences at the moment it runs.
 */
package pt.aldalor.utad_innovation.user_profile

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.google.gson.JsonObject

import pt.aldalor.backend.services.Listener
import pt.aldalor.utad_innovation.App
import pt.aldalor.utad_innovation.R
import pt.aldalor.utad_innovation.Utils

/**
 * The user's own profile: login, registration and password recovery while logged out; the stored
 * profile, its editing (EDITING_PROFILE) and its picture while logged in.
 */
class UserProfile : Fragment() {

    /**
     * Set in onCreateView; the click handlers and show all read it, so none of them may run before
     * onCreateView.
     */
    private lateinit var v: View

    /**
     * A getter, so each use reads App.instance.preferences afresh.
     */
    private val preferences
        get() = App.instance.preferences

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        v = inflater.inflate(R.layout.user_profile, container, false)
        Utils.navigationBar(v, getString(R.string.my_profile), activity!!)

        v.findViewById<View>(R.id.login_button).setOnClickListener {
            val user = JsonObject()
            // Login sends the lowercase keys "email" and "password", while registration and saving
            // send capitalised keys, so request bodies are not interchangeable.
            user.addProperty("email", text(R.id.email_input))
            user.addProperty("password", text(R.id.password_input))
            App.instance.backOffice.loginUser(refresh, user)
        }
        v.findViewById<View>(R.id.register_button).setOnClickListener {
            val user = JsonObject()
            user.addProperty("Name", text(R.id.name_input))
            user.addProperty("Email", text(R.id.email_input))
            user.addProperty("Password", text(R.id.password_input))
            App.instance.backOffice.registerUser(refresh, user)
        }
        v.findViewById<View>(R.id.forgot_password_button).setOnClickListener {
            App.instance.backOffice.postForgotPassword(text(R.id.email_input), object : Listener<Any> {
                override fun onResponse(value: Any?) {
                    // A null answer means success and says the password was sent; any other value
                    // shows the error toast.
                    toast(if (value == null) R.string.password_sent else R.string.error_message)
                }
            })
        }
        v.findViewById<View>(R.id.edit_button).setOnClickListener {
            // The flag is persisted, so the edit form reopens when the screen is rebuilt, until
            // goBack clears it.
            preferences.edit().putBoolean("EDITING_PROFILE", true).apply()
            show()
        }
        v.findViewById<View>(R.id.save_button).setOnClickListener {
            val user = JsonObject()
            user.addProperty("Name", text(R.id.edit_name))
            user.addProperty("Email", text(R.id.edit_email))
            user.addProperty("PHONE", text(R.id.edit_phone))
            user.addProperty("OPT1", text(R.id.edit_opt1))
            user.addProperty("OPT2", text(R.id.edit_opt2))
            // IS_PUBLIC goes out as a JSON boolean, not as text.
            user.addProperty("IS_PUBLIC", v.findViewById<CheckBox>(R.id.edit_public).isChecked)
            App.instance.backOffice.updateUser(user, object : Listener<Any> {
                override fun onResponse(value: Any?) {
                    // On success goBack clears the editing flag and redraws, which closes the edit
                    // form.
                    if (value == null) goBack() else toast(R.string.error_message)
                }
            })
        }
        v.findViewById<View>(R.id.picture_button).setOnClickListener {
            // The result returns to onActivityResult under PICK_PICTURE.
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PICTURE)
        }
        show()
        return v
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The picker may return no intent or no Uri, for example when cancelled, so both are
        // checked along with the request and result codes.
        val uri = data?.data
        if (requestCode == PICK_PICTURE && resultCode == Activity.RESULT_OK && uri != null) {
            // The whole image is read into memory and the stream is closed by use; the !! throws
            // if the resolver yields no stream.
            val bytes = activity!!.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            // NO_WRAP keeps the Base64 text on one line. On success refresh redraws, and the
            // picture shown comes from "ProfilePicture" in preferences.
            App.instance.backOffice.updateUserPhoto(refresh, Base64.encodeToString(bytes, Base64.NO_WRAP))
        }
    }

    /**
     * Leaves the profile editing without saving.
     */
    fun goBack() {
        preferences.edit().putBoolean("EDITING_PROFILE", false).apply()
        show()
    }

    /** Shows the part that fits the login and editing state, after a request that went fine. */
    private val refresh = object : Listener<Any> {
        // This property is initialised when the fragment is constructed, so the handlers set up
        // later in onCreateView always find it. As elsewhere here, null counts as success.
        override fun onResponse(value: Any?) {
            if (value == null) show() else toast(R.string.error_message)
        }
    }

    private fun show() {
        // Answers can arrive after the fragment is detached; without an activity nothing is
        // redrawn.
        if (activity == null) return
        val loggedIn = preferences.getInt("UserId", -1) != -1
        // Editing counts only while logged in, so a flag left over after logout still shows the
        // login form.
        val editing = loggedIn && preferences.getBoolean("EDITING_PROFILE", false)
        v.findViewById<View>(R.id.login_layout).visibility = if (loggedIn) View.GONE else View.VISIBLE
        v.findViewById<View>(R.id.profile_layout).visibility = if (loggedIn && !editing) View.VISIBLE else View.GONE
        v.findViewById<View>(R.id.edit_layout).visibility = if (editing) View.VISIBLE else View.GONE
        // This key order must match the id lists below, which are paired by index; for example,
        // index 2 pairs "Phone" with profile_phone and edit_phone. A missing key gives empty text.
        val values = listOf("Username", "Email", "Phone", "Option1", "Option2").map { preferences.getString(it, "") }
        listOf(R.id.profile_name, R.id.profile_email, R.id.profile_phone, R.id.profile_opt1, R.id.profile_opt2).forEachIndexed { i, id ->
            v.findViewById<TextView>(id).text = values[i]
        }
        // The edit fields are refilled from preferences on every show, so text typed but not saved
        // is replaced.
        if (editing) {
            listOf(R.id.edit_name, R.id.edit_email, R.id.edit_phone, R.id.edit_opt1, R.id.edit_opt2).forEachIndexed { i, id ->
                v.findViewById<EditText>(id).setText(values[i])
            }
            // A user with no stored "IsPublic" shows as public.
            v.findViewById<CheckBox>(R.id.edit_public).isChecked = preferences.getBoolean("IsPublic", true)
        }
        val picture = preferences.getString("ProfilePicture", null)
        // With no stored picture the ImageView keeps whatever it shows already.
        if (loggedIn && picture != null) {
            Glide.with(this).load(picture).into(v.findViewById<ImageView>(R.id.profile_picture))
        }
    }

    /**
     * Returns the field's current text; an empty field gives an empty string.
     */
    private fun text(id: Int) = v.findViewById<EditText>(id).text.toString()

    private fun toast(message: Int) {
        // No toast once the fragment has no activity.
        val context = activity ?: return
        Toast.makeText(context, context.getString(message), Toast.LENGTH_SHORT).show()
    }

    companion object {
        /**
         * Request code that picks out the picture result in onActivityResult.
         */
        private const val PICK_PICTURE = 5
    }
}
