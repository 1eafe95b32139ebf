package com.example.smart7seven

object SeriesCategoryRepository {
    private val categories = mutableListOf<SeriesCategory>()

    /**
     * Hands out the backing list under a read-only type, not a copy.
     */
    fun getCategories(): List<SeriesCategory> = categories
}
