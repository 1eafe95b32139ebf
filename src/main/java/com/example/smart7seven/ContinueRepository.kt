package com.example.smart7seven

/**
 * Process-wide mutable list of continue-watching items, shared by the screen, adapter and
 * ContinueStorage.
 */
object ContinueRepository {

    val items = mutableListOf<ContinueItem>()
}
