/*
 * Stores string values by key in the private preferences file CreditLogPrefs. save writes
 * asynchronously through apply, remove commits and returns whether the write succeeded, and read
 * gives null for a missing key.
 */
package prefs

import android.content.Context
import android.content.SharedPreferences

//region the app's shared preferences
class SharedPrefHelper {
    fun save(context: Context, value: String?, key: String?) {
        prefs(context).edit().putString(key, value).apply()
    }

    fun read(context: Context, key: String?): String? = prefs(context).getString(key, null)

    fun remove(context: Context, key: String?): Boolean = prefs(context).edit().remove(key).commit()

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("CreditLogPrefs", Context.MODE_PRIVATE)
}
//endregion
