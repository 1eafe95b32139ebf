/*
 * XtreamApi sends blocking HTTP GET requests to an Xtream-style player_api.php endpoint and hands
 * back the raw response body as a String, or null when the call fails. Each public function builds
 * a URL from the server, the credentials and an action value, sends it through the one shared
 * OkHttpClient with a fixed User-Agent, logs details with the password masked by redactUrl, and
 * returns the body without parsing it. The series functions build their URLs through
 * buildSeriesUrl, while the others use string templates. Some functions close the response and
 * return null on a non-2xx status; the rest return whatever body arrived. Every call blocks the
 * calling thread until it completes or times out.
 */
package com.example.smart7seven

import android.net.Uri
import android.util.Log

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Being an object, one instance and one client serve every caller, so OkHttp's connection pool and
 * settings are shared across all requests.
 */
object XtreamApi {

    /**
     * Connecting may take up to 30 s, and each read or write up to 60 s. retryOnConnectionFailure
     * lets OkHttp silently retry some connection-level failures before an exception reaches the
     * catch blocks below.
     */
    private val client = OkHttpClient.Builder()
        .retryOnConnectionFailure(true)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    // Masks the password query parameter so URLs can be logged safely
    private fun redactUrl(url: String): String =
        url.replace(Regex("password=[^&]*"), "password=***")

    fun getLiveCategories(
        server: String,
        username: String,
        password: String
    ): String? {

        val cleanServer = server.trimEnd('/')

        // Uri.encode percent-escapes the username and password, so a password such as "a&b=c"
        // stays one query value and cannot add parameters. redactUrl then masks everything from
        // "password=" up to the next '&'.
        val url = "$cleanServer/player_api.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}&action=get_live_categories"
        android.util.Log.d("LIVE_URL", redactUrl(url))

        // Request.Builder.url runs outside the try, so a server string that does not form a valid
        // HTTP URL throws to the caller instead of returning null.
        val request = Request.Builder()
            .url(url)
            .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android TV) SMART7SEVEN/1.0")
            .build()

        return try {

            // execute blocks until headers arrive or a timeout throws; redirects are followed
            // automatically before this returns.
            val response = client.newCall(request).execute()

// response.request is the last request OkHttp sent, so after a redirect this URL differs from
// request.url, which is logged below.
val finalUrl = response.request.url
android.util.Log.d("SERIES_DEBUG", "URL_FINAL=${redactUrl(finalUrl.toString())}")
android.util.Log.d("SERIES_DEBUG", "HTTP=${response.code}")
android.util.Log.d("SERIES_DEBUG", "URL_ORIGINAL=${redactUrl(request.url.toString())}")

// priorResponse is non-null only when this response came from following a redirect or a retry, and
// then holds the hop before the final one; otherwise "null" is logged.
val redirectPrevio = response.priorResponse?.request?.url
android.util.Log.d("SERIES_DEBUG", "REDIRECT_PREVIO=${redirectPrevio?.let { redactUrl(it.toString()) }}")

            android.util.Log.d("XTREAM_HTTP", "code=${response.code}")

            // string() reads the whole body into memory as one String, so very large lists are
            // fully buffered here.
            val body = response.body?.string()

            // With a null body, body?.length is null and toString() logs the text "null".
            android.util.Log.d("BODY_LENGTH", body?.length.toString())

            android.util.Log.d(
                "BODY_LAST20",
                body?.takeLast(20) ?: "NULL"
            )

            // The body is returned whatever the status code, so a 404 or 500 error page reaches
            // the caller just like a success.
            body

        } catch (e: Exception) {

            android.util.Log.e("XTREAM_ERROR", e.toString(), e)

            null
        }
    }

    fun getShortEpg(server: String, username: String, password: String, streamId: String): String? {

        val cleanServer = server.trimEnd('/')

        // streamId is inserted without encoding, so it must already be safe in a query string;
        // limit=2 is always sent.
        val url = "$cleanServer/player_api.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}&action=get_short_epg&stream_id=$streamId&limit=2"
        Log.d("", redactUrl(url))

        val request = Request.Builder()
            .url(url)
            .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android TV) SMART7SEVEN/1.0")
            .build()

        return try {

            val response = client.newCall(request).execute()

            Log.d("", "code=${response.code}")

            val body = response.body?.string()

            // Logs at most the first 1000 characters, so long responses appear truncated in
            // logcat.
            Log.d("", body?.take(1000) ?: "NULL") 

            body

        } catch (e: Exception) {

            Log.e("EPG_ERROR", e.toString(), e)

            null
        }
    }

    fun getLiveStreams(
        server: String,
        username: String,
        password: String
    ): String? {

        val cleanServer = server.trimEnd('/')

        val url = "$cleanServer/player_api.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}&action=get_live_streams"
        android.util.Log.d("LIVE_URL", redactUrl(url))

        val request = Request.Builder()
            .url(url)
            .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android TV) SMART7SEVEN/1.0")
            .build()

        return try {

            // As in getLiveCategories, the HTTP status is only logged; the body is returned for
            // any code.
            val response = client.newCall(request).execute()

            android.util.Log.d("XTREAM_HTTP", "code=${response.code}")

            val body = response.body?.string()

            android.util.Log.d(
                "XTREAM_BODY",
                body?.take(500) ?: "NULL"
            )

            body

        } catch (e: Exception) {

            android.util.Log.e("XTREAM_ERROR", e.toString(), e)

            null
        }
    }

    fun getLiveStreamsByCategory(
        server: String,
        username: String,
        password: String,
        categoryId: String
    ): String? {

        val cleanServer = server.trimEnd('/')

        // categoryId goes in without encoding, unlike the credentials.
        val url =
            "$cleanServer/player_api.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}&action=get_live_streams&category_id=$categoryId"

        Log.d("LIVE_CATEGORY_URL", redactUrl(url))

        val request = Request.Builder()
            .url(url)
            .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android TV) SMART7SEVEN/1.0")
            .build()

        return try {

            // use closes the response even on the early return below; that return exits
            // getLiveStreamsByCategory itself, not just the lambda.
            client.newCall(request).execute().use { response ->

                val body = response.body?.string()

                Log.d(
                    "LIVE_CATEGORY_HTTP",
                    "category=$categoryId code=${response.code} length=${body?.length ?: 0}"
                )

                // A non-2xx status gives null, so callers cannot tell an HTTP error from a network
                // exception.
                if (!response.isSuccessful) {
                    return null
                }

                body
            }

        } catch (e: Exception) {

            Log.e(
                "LIVE_CATEGORY_ERROR",
                "category=$categoryId",
                e
            )

            null
        }
    }

    fun getVodCategories(
        server: String,
        username: String,
        password: String
    ): String? {

        val cleanServer = server.trimEnd('/')

        // This request URL is never logged, unlike the other functions.
        val url =
            "$cleanServer/player_api.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}&action=get_vod_categories"

        val request = Request.Builder()
            .url(url)
            .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android TV) SMART7SEVEN/1.0")
            .build()

        return try {

            val response = client.newCall(request).execute()

            android.util.Log.d("XTREAM_HTTP", "code=${response.code}")

            val body = response.body?.string()

            android.util.Log.d(
                "VOD_CATEGORIES_RAW",
                body?.take(500) ?: "NULL"
            )

            android.util.Log.d(
                "XTREAM_BODY",
                body?.take(500) ?: "NULL"
            )

            body

        } catch (e: Exception) {

            // Only e.toString() is logged, without the throwable, so no stack trace appears.
            android.util.Log.e("VOD_CATEGORY_ERROR", e.toString())

            null
        }
    }

    fun getSeriesCategories(
        server: String,
        username: String,
        password: String
    ): String? {

        val cleanServer = server.trimEnd('/')

        val url =
            "$cleanServer/player_api.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}&action=get_series_categories"

        android.util.Log.d("SERIES_CATEGORIES_URL", redactUrl(url))

        val request = Request.Builder()
            .url(url)
            .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android TV) SMART7SEVEN/1.0")
            .build()

        return try {

            val response = client.newCall(request).execute()

            android.util.Log.d(
                "SERIES_CATEGORIES_HTTP",
                "code=${response.code}"
            )

            // After redirects this shows the final URL, masked the same way.
            android.util.Log.d(
                "SERIES_CAT_FINAL_URL",
                redactUrl(response.request.url.toString())
            )

            val body = response.body?.string()

            android.util.Log.d(
                "SERIES_CAT_BODY_LEN",
                body?.length.toString()
            )

            // Up to 3000 characters of the body are logged, six times the 500 used elsewhere.
            android.util.Log.d(
                "SERIES_CATEGORIES_BODY",
                body?.take(3000) ?: "NULL"
            )

            body

        } catch (e: Exception) {

            android.util.Log.e(
                "SERIES_CATEGORY_ERROR",
                e.toString(),
                e
            )

            null
        }
    }

    fun getVodStreams(
        server: String,
        username: String,
        password: String
    ): String? {

        val cleanServer = server.trimEnd('/')

        val url =
            "$cleanServer/player_api.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}&action=get_vod_streams"

        val request = Request.Builder()
            .url(url)
            .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android TV) SMART7SEVEN/1.0")
            .build()

        return try {

            // Here too the status is only logged and the body is returned for any code.
            val response = client.newCall(request).execute()

            android.util.Log.d("XTREAM_HTTP", "code=${response.code}")

            val body = response.body?.string()

            Log.d("", "HTTP=${response.code}")

            // redactUrl is applied again because url still holds the encoded password.
            Log.d("", redactUrl(url))

            Log.d("", body?.take(500) ?: "NULL")

            body

        } catch (e: Exception) {

            android.util.Log.e("VOD_STREAM_ERROR", e.toString())

            null
        }
    }
    
    fun getVodStreamsByCategory(
        server: String,
        username: String,
        password: String,
        categoryId: String
    ): String? {

        val cleanServer = server.trimEnd('/')

        val url =
            "$cleanServer/player_api.php?username=${Uri.encode(username)}&password=${Uri.encode(password)}&action=get_vod_streams&category_id=$categoryId"

        Log.d("XTREAM_URL", redactUrl(url))

        val request = Request.Builder()
            .url(url)
            .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android TV) SMART7SEVEN/1.0")
            .build()

        return try {

            val response = client.newCall(request).execute()

            Log.d("XTREAM_HTTP", "code=${response.code}")

            val body = response.body?.string()

            Log.d(
                "XTREAM_BODY",
                body?.take(500) ?: "NULL"
            )

            body

        } catch (e: Exception) {

            Log.e("XTREAM_ERROR", e.toString(), e)

            null
        }
    }

    /**
     * Uri.Builder's appendQueryParameter encodes each name and value itself, so the credentials
     * and ids are passed raw and must not be encoded first.
     */
    private fun buildSeriesUrl(
        server: String,
        username: String,
        password: String,
        action: String,
        parameterName: String? = null,
        parameterValue: String? = null
    ): String {

        val cleanServer = server.trimEnd('/')

        // Uri.parse keeps the scheme, host and port of cleanServer; buildUpon then appends
        // username, password and action in that order.
        val uriBuilder = Uri.parse("$cleanServer/player_api.php")
            .buildUpon()
            .appendQueryParameter("username", username)
            .appendQueryParameter("password", password)
            .appendQueryParameter("action", action)

        // The extra parameter is added only when its name is non-blank and its value non-null.
        // getSeries passes neither and gets three parameters; getSeriesByCategory gets a fourth,
        // category_id.
        if (!parameterName.isNullOrBlank() && parameterValue != null) {
            uriBuilder.appendQueryParameter(parameterName, parameterValue)
        }

        return uriBuilder.build().toString()
    }

    fun getSeriesByCategory(
        server: String,
        username: String,
        password: String,
        categoryId: String
    ): String? {

        // Because buildSeriesUrl encodes categoryId, a value such as "1&x=2" stays one parameter
        // here, unlike in getVodStreamsByCategory.
        val url = buildSeriesUrl(
            server = server,
            username = username,
            password = password,
            action = "get_series",
            parameterName = "category_id",
            parameterValue = categoryId
        )

        Log.d("XTREAM_URL", redactUrl(url))

        val request = Request.Builder()
            .url(url)
            .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android TV) SMART7SEVEN/1.0")
            .build()

        return try {

            // use closes the response, and the early return below still runs through that close.
            client.newCall(request).execute().use { response ->

                val body = response.body?.string()

                Log.d(
                    "XTREAM_HTTP",
                    "code=${response.code} category=$categoryId"
                )

                Log.d(
                    "XTREAM_BODY",
                    body?.take(500) ?: "NULL"
                )

                // Non-2xx gives null, but the first 500 characters of the body have already been
                // logged.
                if (!response.isSuccessful) {
                    return null
                }

                body
            }

        } catch (e: Exception) {

            Log.e("XTREAM_ERROR", "Error obteniendo series de categoría=$categoryId", e)

            null
        }
    }

    fun getSeries(
        server: String,
        username: String,
        password: String
    ): String? {

        // get_series with no category_id asks for the complete series list in one response.
        val url = buildSeriesUrl(
            server = server,
            username = username,
            password = password,
            action = "get_series"
        )

        android.util.Log.d("SERIES_TEST", "URL=${redactUrl(url)}")

        val request = Request.Builder()
            .url(url)
            .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android TV) SMART7SEVEN/1.0")
            .build()

        return try {

            // The whole list is buffered by string() before the status check.
            client.newCall(request).execute().use { response ->

                val body = response.body?.string()

                android.util.Log.d(
                    "SERIES_TEST",
                    "HTTP=${response.code} LENGTH=${body?.length ?: 0}"
                )

                android.util.Log.d(
                    "SERIES_TEST",
                    "BODY=${body?.take(3000) ?: "NULL"}"
                )

                // A failed status returns null even if the server sent an error body.
                if (!response.isSuccessful) {
                    return null
                }

                body
            }

        } catch (e: Exception) {

            android.util.Log.e(
                "SERIES_TEST",
                "ERROR=${e.message}",
                e
            )

            null
        }
    }

    fun getSeriesInfo(
        server: String,
        username: String,
        password: String,
        seriesId: String
    ): String? {

        // seriesId becomes the series_id parameter and is encoded by buildSeriesUrl.
        val url = buildSeriesUrl(
            server = server,
            username = username,
            password = password,
            action = "get_series_info",
            parameterName = "series_id",
            parameterValue = seriesId
        )

        android.util.Log.d("SERIES_INFO_URL", redactUrl(url))

        val request = Request.Builder()
            .url(url)
            .addHeader("User-Agent", "Mozilla/5.0 (Linux; Android TV) SMART7SEVEN/1.0")
            .build()

        return try {

            client.newCall(request).execute().use { response ->

                val body = response.body?.string()

                android.util.Log.d(
                    "SERIES_INFO_HTTP",
                    "code=${response.code}"
                )

                // Logs "0" when the body is null, and the character count otherwise.
                android.util.Log.d(
                    "SERIES_INFO_LENGTH",
                    body?.length?.toString() ?: "0"
                )

                android.util.Log.d(
                    "SERIES_INFO_BODY",
                    body?.take(3000) ?: "NULL"
                )

                // On a non-2xx status the body has already been logged, but null is returned.
                if (!response.isSuccessful) {
                    return null
                }

                body
            }

        } catch (e: Exception) {

            android.util.Log.e(
                "SERIES_INFO_ERROR",
                e.toString(),
                e
            )

            null
        }
    }
}
