package com.example.smart7seven

class HistoryItemDateComparator : Comparator<HistoryItem> {
    override fun compare(o1: HistoryItem, o2: HistoryItem): Int {
        // Arguments are reversed, so the newest date comes first.
        return compareValues(o2.date, o1.date)
    }
}
