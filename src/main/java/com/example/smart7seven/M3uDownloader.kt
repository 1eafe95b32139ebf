/*
 * Fetches a URL's body as text with one shared OkHttpClient that uses default settings, logging
 * the host, the status and the first 300 characters. It returns null when the status is not 2xx or
 * when any exception is thrown, and otherwise returns the body string.
 */
package com.example.smart7seven

import android.net.Uri
import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request

object M3uDownloader {

    private const val TAG = "SMART7EVEN_M3U"

    private val client = OkHttpClient()

    /**
     * This blocks the calling thread until the body is read. Callers must treat null as a failure,
     * since a missing body also yields null.
     */
    fun download(url: String): String? {
        return try {

            Log.d(TAG, "Descargando: ${Uri.parse(url).host}")

            val request = Request.Builder()
                .url(url)
                .addHeader("User-Agent", "SMART7EVEN/1.0")
                .build()

            val response = client.newCall(request).execute()

            Log.d(TAG, "URL: ${request.url.host}")
            Log.d(TAG, "Response code: ${response.code}")
            Log.d(TAG, "Response message: ${response.message}")

            if (!response.isSuccessful) {

                Log.e(TAG, "HTTP Error: ${response.code}")

                response.close()
                return null
            }

            val text = response.body?.string()

            Log.d(TAG, text?.take(300) ?: "BODY VACÍO")

            Log.d(TAG, "Descargados ${text?.length ?: 0} caracteres")

            text

        } catch (e: Exception) {

            Log.e(TAG, "Network exception: ${e.message}", e)

            null
        }
    }
}
