/*
 * Persists the history as one JSON array string in private SharedPreferences, with one object per
 * item keyed by the five HistoryItem fields. save and load use the same keys, so an item survives
 * a round trip unchanged.
 */
package com.example.smart7seven

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object HistoryStorage {

    private const val PREFS = "history_storage"
    private const val KEY = "history_items"

    /**
     * Writes the whole repository list in order, replacing any array stored earlier.
     */
    fun save(context: Context) {

        val array = JSONArray()

        for (item in HistoryRepository.items) {

            val obj = JSONObject()

            obj.put("title", item.title)
            obj.put("cover", item.cover)
            obj.put("url", item.url)
            obj.put("type", item.type)
            obj.put("date", item.date)

            array.put(obj)
        }

        // apply writes to disk in the background, but a following load in the same process already
        // sees the new string.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, array.toString())
            .apply()
    }

    /**
     * Returns a new list and leaves HistoryRepository untouched, so the caller must copy the items
     * in. A missing key gives an empty list.
     */
    fun load(context: Context): List<HistoryItem> {

        val list = mutableListOf<HistoryItem>()

        val prefs =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        val json = prefs.getString(KEY, null) ?: return list

        // A stored object missing any of the five keys makes getString or getLong throw, so the
        // whole load fails rather than skipping that item.
        val array = JSONArray(json)

        for (i in 0 until array.length()) {

            val obj = array.getJSONObject(i)

            list.add(

                HistoryItem(

                    title = obj.getString("title"),

                    cover = obj.getString("cover"),

                    url = obj.getString("url"),

                    type = obj.getString("type"),

                    date = obj.getLong("date")
                )
            )
        }

        return list
    }
}
