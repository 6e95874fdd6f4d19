/*
 * Orders keys by String.compareTo, which is case-sensitive and compares by UTF-16 code unit.
 */
package search

class SearchKey(private val key: String) : Comparable<SearchKey> {
    override fun compareTo(other: SearchKey): Int = key.compareTo(other.key)
}
