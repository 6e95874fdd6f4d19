/*
 * Top-level wrappers over Kotlin collection functions, placed in a JVM class named
 * CollectionsFragmentsKt, each handing its arguments to one library call such as zip, addAll,
 * binarySearch, joinToString, windowed or toSet. Results and exceptions are the library's own.
 * Only m adds logic: flag 1 picks separator ", ", flags 2 and 4 empty prefix and postfix, 16 the
 * truncation text "...", and 32 drops the transform; its limit is -1, so no output is ever
 * truncated.
 */
@file:JvmName("CollectionsFragmentsKt")
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package kotlin.collections

import java.util.EnumSet

import search.SearchKey

/**
 * Pairing stops at the shorter list, so 3 and 5 elements give 3 pairs.
 */
fun <T, R> A(list: List<T>, list1: ArrayList<R>): List<Pair<T, R>> = list.zip(list1)

fun <T> a(collection: MutableCollection<in T>, iterable: Iterable<T>) {
    collection.addAll(iterable)
}

fun <T> b(collection: MutableCollection<in T>, sequence: Sequence<T>) {
    collection.addAll(sequence)
}

fun <T> c(collection: MutableCollection<in T>, os: Array<out T>) {
    collection.addAll(os)
}

/**
 * list must be sorted in ascending natural order; a missing key returns minus its insertion point
 * minus one.
 */
fun d(list: List<SearchKey?>, key: SearchKey): Int = list.binarySearch(key)

/**
 * Returns the size for a Collection and 10 for any other iterable.
 */
fun <T> e(iterable: Iterable<T>): Int = iterable.collectionSizeOrDefault(10)

fun <T> f(collection: Collection<T>, o: T): Boolean = collection.contains(o)

fun <T> g(count: Int, list: List<T>): List<T> = list.drop(count)

fun <T> h(list: List<T>): List<T> = list.dropLast(1)

/**
 * Throws NoSuchElementException on an empty set, where j returns null.
 */
fun <T> i(set: Set<T>): T = set.first()

fun <T> j(set: Set<T>): T? = set.firstOrNull()

fun k(o: MatchGroupCollection): IntRange = o.indices

fun <T> l(list: List<T>, builder: StringBuilder, s: String): Appendable = list.joinTo(builder, s)

// i marks the arguments that take the library defaults; a null argument is written as "null"
fun <T> m(iterable: Iterable<T>, s: String?, s1: String?, s2: String?, function: ((T) -> CharSequence)?, i: Int): String =
    iterable.joinToString(
        if (i and 1 != 0) ", " else s.toString(),
        if (i and 2 != 0) "" else s1.toString(),
        if (i and 4 != 0) "" else s2.toString(),
        -1,
        if (i and 16 != 0) "..." else "null",
        if (i and 32 != 0) null else function
    )

/**
 * Returns null for an empty list.
 */
fun <T : Comparable<T>> n(list: ArrayList<T>): T? = list.minOrNull()

fun <T> o(collection: Collection<T>, list: List<T>): List<T> = collection.plus(list)

fun <T> p(list: ArrayList<T>) {
    // Removes the last element, doing nothing when the list is empty.
    list.removeLastOrNull()
}

fun <T : Enum<T>> q(set: EnumSet<T>, function: (T) -> Boolean) {
    // Keeps only elements for which function returns true, changing set in place.
    set.retainAll(function)
}

fun <T> r(list: ArrayList<T>): List<T> = list.shuffled()

/**
 * Throws unless the collection has exactly one element.
 */
fun <T> s(collection: Collection<T>): T = collection.single()

fun <T> t(list: ArrayList<T>, comparator: Comparator<in T>): List<T> = list.sortedWith(comparator)

fun <T> u(count: Int, list: List<T>): List<T> = list.take(count)

fun v(list: ArrayList<Byte>): ByteArray = list.toByteArray()

fun w(list: ArrayList<Int>): IntArray = list.toIntArray()

fun x(list: List<Long>): LongArray = list.toLongArray()

fun <T> y(collection: Collection<T>): Set<T> = collection.toSet()

/**
 * Chunks of 20 stepping by 20 with the short tail kept, so 45 elements give sizes 20, 20 and 5.
 */
fun <T> z(list: List<T>): List<List<T>> = list.windowed(20, 20, true)
