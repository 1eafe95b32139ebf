/*
 * Saves ContinueRepository.items as a JSON array string in its own preferences file and reads it
 * back into new ContinueItem objects. save takes a snapshot of the whole shared list. load returns
 * a fresh list and does not fill the repository itself, so callers must copy the result into it.
 */
package com.example.smart7seven

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object ContinueStorage {

    private const val PREFS = "continue_storage"
    private const val KEY = "continue_items"

    fun save(context: Context) {

        val array = JSONArray()

        for (item in ContinueRepository.items) {

            val obj = JSONObject()

            obj.put("id", item.id)
            obj.put("title", item.title)
            obj.put("cover", item.cover)
            obj.put("url", item.url)
            obj.put("type", item.type)
            obj.put("position", item.position)
            obj.put("duration", item.duration)

            array.put(obj)
        }

        // The stored array fully replaces the previous one and is written asynchronously by
        // apply().
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY, array.toString())
            .apply()
    }

    fun load(context: Context): List<ContinueItem> {

        val list = mutableListOf<ContinueItem>()

        val prefs =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        // When nothing has been saved yet, the result is an empty list.
        val json = prefs.getString(KEY, null) ?: return list

        // Malformed JSON or a missing field makes these calls throw JSONException; nothing here
        // catches it, so the exception reaches the caller.
        val array = JSONArray(json)

        for (i in 0 until array.length()) {

            val obj = array.getJSONObject(i)

            list.add(

                ContinueItem(

                    id = obj.getString("id"),

                    title = obj.getString("title"),

                    cover = obj.getString("cover"),

                    url = obj.getString("url"),

                    type = obj.getString("type"),

                    position = obj.getLong("position"),

                    duration = obj.getLong("duration")
                )
            )
        }

        return list
    }
}
