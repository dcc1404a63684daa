package pt.aldalor.backend.services

import retrofit2.Call

/**
 * A Retrofit callback whose transport failures are only logged.
 */
abstract class Callback<T> : retrofit2.Callback<T> {
    override fun onFailure(call: Call<T>, t: Throwable) {
        t.printStackTrace()
    }
}
