package com.example.smart7seven

class HistoryItemDateComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        // Arguments are reversed, so the newest date comes first and null dates come last; any
        // element that is not a HistoryItem throws ClassCastException.
        return compareValues((o2 as HistoryItem).date, (o1 as HistoryItem).date)
    }
}
