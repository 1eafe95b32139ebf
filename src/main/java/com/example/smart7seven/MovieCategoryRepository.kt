/*
 * Holds one in-memory list of movie categories, shared app-wide.
 */
package com.example.smart7seven

object MovieCategoryRepository {

    val categories: MutableList<MovieCategory> = mutableListOf()
}
