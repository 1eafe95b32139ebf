/*
 * A process-wide, in-memory set of favorite ids; adding the same id twice keeps only one copy.
 */
package com.example.smart7seven

object FavoriteRepository {
    val favorites = mutableSetOf<String>()
}
