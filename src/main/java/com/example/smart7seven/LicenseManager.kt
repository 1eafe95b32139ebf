/*
 * Checks a device's license against a remote endpoint and tracks a local trial period, keeping
 * both in the private "license" preferences. checkLicense makes a blocking HTTP GET, caches the
 * raw response body and returns it parsed. If the request or parsing throws, it falls back to the
 * last cached body. startTrial records a start time once, and getRemainingTrialDays counts down
 * from it, while isTrialValid and getServerTrialDays read trial_days from a server response
 * instead.
 */
package com.example.smart7seven

import android.content.Context
import android.util.Log

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

object LicenseManager {


    private const val TRIAL_DAYS = 7

    private const val PREFS = "license"
    private const val KEY_TRIAL_START = "trial_start"
    private const val KEY_LAST_LICENSE = "last_license"


    private const val SERVER = "https://license-server.example/api/checkDevice.php"
    private const val API_KEY = "YOUR_API_KEY"

    /**
     * A single client is shared by every license check.
     */
    private val client = OkHttpClient()

    /**
     * execute() blocks, and Android rejects network calls on the main thread. Returns null when
     * the body is null, or when the call fails and nothing is cached.
     */
    fun checkLicense(context: Context, deviceId: String): JSONObject? {

        return try {
            val url =
                "$SERVER?api_key=$API_KEY&device_id=${URLEncoder.encode(deviceId, "UTF-8")}"

            val request =
                Request.Builder()
                    .url(url)
                    .build()

            val response = client.newCall(request).execute()
            val text = response.body?.string()
            Log.d("LICENSE_SERVER", "Respuesta = $text")
            if (text != null) {
                val json = JSONObject(text)

                // Only text that JSONObject has already parsed gets cached. A non-JSON body throws
                // before this point and takes the fallback path.
                context.getSharedPreferences(
                    PREFS,
                    Context.MODE_PRIVATE
                ).edit()
                    .putString(KEY_LAST_LICENSE, text)
                    .apply()

                json
            } else {
                null
            }

        } catch (e: Exception) {

            Log.e("LICENSE_SERVER", "Error al conectar con el servidor", e)

            // Fall back to the last response stored from the server
            val prefs =
                context.getSharedPreferences(
                    PREFS,
                    Context.MODE_PRIVATE
                )

            val saved =
                prefs.getString(KEY_LAST_LICENSE, null)

            if (saved != null) {
                Log.d("LICENSE_SERVER", "Usando licencia guardada")
                JSONObject(saved)
            } else {
                null
            }
        }
    }

    fun startTrial(context: Context) {

        val prefs =
            context.getSharedPreferences(
                PREFS,
                Context.MODE_PRIVATE
            )

        // An existing start time is kept, so repeated calls never restart the trial.
        if (!prefs.contains(KEY_TRIAL_START)) {

            prefs.edit()
                .putLong(
                    KEY_TRIAL_START,
                    System.currentTimeMillis()
                )
                .apply()
        }
    }

    fun getRemainingTrialDays(
        context: Context
    ): Int {

        val prefs =
            context.getSharedPreferences(
                PREFS,
                Context.MODE_PRIVATE
            )

        val start =
            prefs.getLong(
                KEY_TRIAL_START,
                0
            )

        // With no recorded start, the full trial length is reported.
        if (start == 0L) return TRIAL_DAYS

        val diff =
            System.currentTimeMillis() -
                    start

        // toDays truncates, so 2.5 elapsed days count as 2 and leave 5. After 10 days, 7 minus 10
        // is -3, which is then raised to 0.
        val days =
            TimeUnit.MILLISECONDS
                .toDays(diff)

        return (
                TRIAL_DAYS - days
                ).toInt()
            .coerceAtLeast(0)
    }

    fun isTrialValid(json: JSONObject?): Boolean {
        // Uses only the server's value, not the local countdown. A null response or missing field
        // gives 0 and therefore false.
        return getServerTrialDays(json) > 0
    }

    fun getServerTrialDays(json: JSONObject?): Int {
        return json?.optInt("trial_days", 0) ?: 0
    }
}
