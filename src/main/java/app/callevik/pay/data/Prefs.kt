package app.callevik.pay.data

import android.content.Context
import android.content.SharedPreferences
import app.callevik.pay.BuildConfig

class Prefs private constructor(private val sp: SharedPreferences) {
    var baseUrl: String
        get() = sp.getString("baseUrl", BuildConfig.DEFAULT_BASE_URL)!!
        set(value) = sp.edit().putString("baseUrl", value).apply()
    var deviceToken: String?
        get() = sp.getString("deviceToken", null)
        set(value) = sp.edit().putString("deviceToken", value).apply()
    var deviceName: String
        get() = sp.getString("deviceName", "")!!
        set(value) = sp.edit().putString("deviceName", value).apply()
    val isPaired get() = deviceToken != null

    /** Forgets the device, keeping the server. */
    fun clear() = sp.edit().remove("deviceToken").remove("deviceName").apply()

    companion object {
        fun get(context: Context) = Prefs(context.getSharedPreferences("prefs", Context.MODE_PRIVATE))
    }
}
