/*
 * Fetches the update JSON on a new thread and hands onResult either the parsed object or null, for
 * a non-2xx response, a blank body, or a network or parse error. The callback runs on that
 * background thread, not the main thread.
 */
package com.example.smart7seven

import org.json.JSONObject
import okhttp3.OkHttpClient
import okhttp3.Request

object UpdateManager {

    private const val UPDATE_URL =
        "https://streaming-service.example/update.json"

    fun check(onResult: (JSONObject?) -> Unit) {

        Thread {

            try {

                val client = OkHttpClient()

                val request = Request.Builder()
                    .url(UPDATE_URL)
                    .build()

                val response = client.newCall(request).execute()

                // The body is read before the status check. A body that is only whitespace counts
                // as blank and yields null.
                val body = response.body?.string()

                if (response.isSuccessful && !body.isNullOrBlank()) {

                    val json = JSONObject(body)

                    onResult(json)

                } else {

                    onResult(null)
                }

            } catch (e: Exception) {

                e.printStackTrace()

                onResult(null)

            }

        }.start()

    }

}
