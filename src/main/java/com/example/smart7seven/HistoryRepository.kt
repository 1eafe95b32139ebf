/*
 * Shared by HistoryActivity and PlayerActivity, which both refill it from HistoryStorage.
 */
package com.example.smart7seven

/**
 * Process-wide list held only in memory. It is lost when the process ends unless
 * HistoryStorage.save writes it.
 */
object HistoryRepository {

    val items = mutableListOf<HistoryItem>()
}
