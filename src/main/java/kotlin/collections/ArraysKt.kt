/*
 * Top-level wrappers over Kotlin array helpers, placed in a JVM class named ArraysFragmentsKt:
 * range copies between arrays of one element type, fills, and bracketed comma-joined strings. Each
 * function hands its arguments to copyInto, fill, joinTo or joinToString, so bounds checks and
 * exceptions are those of the library call. Argument order differs from function to function, so
 * callers must match each signature.
 */
@file:JvmName("ArraysFragmentsKt")
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package kotlin.collections

import java.io.IOException

import kotlinx.coroutines.internal.Symbol

/**
 * endIndex is exclusive, so startIndex 2 and endIndex 5 copy three ints; copyInto throws
 * IndexOutOfBoundsException when the range leaves source or destination lacks room.
 */
fun a(destinationOffset: Int, startIndex: Int, endIndex: Int, source: IntArray, destination: IntArray) {
    source.copyInto(destination, destinationOffset, startIndex, endIndex)
}

fun b(source: LongArray, destination: LongArray, destinationOffset: Int, startIndex: Int, endIndex: Int) {
    source.copyInto(destination, destinationOffset, startIndex, endIndex)
}

fun c(source: Array<Any>, destinationOffset: Int, destination: Array<Any>, startIndex: Int, endIndex: Int) {
    source.copyInto(destination, destinationOffset, startIndex, endIndex)
}

fun d(source: ShortArray, destination: ShortArray, destinationOffset: Int, startIndex: Int, endIndex: Int) {
    source.copyInto(destination, destinationOffset, startIndex, endIndex)
}

/**
 * Copies the first endIndex elements to the start of destination; endIndex 0 copies nothing.
 */
fun e(endIndex: Int, source: IntArray, destination: IntArray) {
    source.copyInto(destination, 0, 0, endIndex)
}

fun f(source: ByteArray, startIndex: Int, endIndex: Int, destination: ByteArray) {
    source.copyInto(destination, 0, startIndex, endIndex)
}

/**
 * With flags 9 the whole source is copied and endIndex is ignored; with flags 1 only the first
 * endIndex elements are.
 */
fun g(source: Array<Any>, destination: Array<Any>, endIndex: Int, flags: Int) {
    // bit 8 of flags copies up to the end of the source instead of endIndex
    source.copyInto(destination, 0, 0, if (flags and 8 != 0) source.size else endIndex)
}

fun h(source: IntArray) {
    // Sets every element to -1; an empty array stays unchanged.
    source.fill(-1)
}

internal fun i(source: Array<Any?>, symbol: Symbol) {
    source.fill(symbol)
}

/**
 * Appends elements between angle brackets with the default ", " separator, so two elements 1 and 2
 * append <1, 2>; a null transform appends each element's own text.
 */
fun j(source: Array<Any>, builder: StringBuilder, transform: ((Any) -> CharSequence)?) {
    source.joinTo(builder, prefix = "<", postfix = ">", transform = transform)
}

/**
 * No space follows each comma: 1.0 and 2.5 give [1.0,2.5], and an empty array gives [].
 */
@Throws(IOException::class)
fun k(source: DoubleArray): String = source.joinToString(",", "[", "]")

@Throws(IOException::class)
fun l(source: FloatArray): String = source.joinToString(",", "[", "]")

@Throws(IOException::class)
fun m(source: IntArray): String = source.joinToString(",", "[", "]")

@Throws(IOException::class)
fun n(source: LongArray): String = source.joinToString(",", "[", "]")

fun o(source: Array<Any>): String = source.joinToString(",", "[", "]")

@Throws(IOException::class)
fun p(source: ShortArray): String = source.joinToString(",", "[", "]")
