/*
 * Process-wide set of favorite series IDs shared through this object.
 */
package com.example.smart7seven

object FavoriteSeriesRepository {

    val favorites = mutableSetOf<Int>()
}
