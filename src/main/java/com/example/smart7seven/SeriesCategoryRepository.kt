/*
 * Keeps one process-wide, in-memory mutable list of series categories.
 */
package com.example.smart7seven

object SeriesCategoryRepository {
    val categories = mutableListOf<SeriesCategory>()
}
