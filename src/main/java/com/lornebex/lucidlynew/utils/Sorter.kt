package com.lornebex.lucidlynew.utils

class Sorter {

    /**
     * The entries from the highest value down; equal values keep the map's order.
     */
    fun <K, V : Comparable<V>> entriesSortedByValues(map: Map<K, V>): List<Map.Entry<K, V>> =
        map.entries.sortedByDescending { it.value }
}
