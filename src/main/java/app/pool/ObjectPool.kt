/*
 * Keeps objects in an array used as a stack: acquire takes the entry at index size-1 and clears
 * that slot, and release puts an instance in the next free slot after checking that it is not
 * among the first size entries. When the array is full, release drops the instance with no error.
 * When items holds an IntArray, the same size field is used as a bitmask instead: set raises a bit
 * and stores a value, and isSet tests the bit. Which use applies depends on the constructor
 * chosen.
 */
package app.pool

import model.PooledItem

class ObjectPool {
    @JvmField
    var size: Int = 0

    @JvmField
    val items: Any

    constructor(size: Int, items: Array<Any?>) {
        this.size = size
        this.items = items
    }

    constructor() {
        items = IntArray(10)
    }

    constructor(maxSize: Int) {
        require(maxSize > 0) { "The max pool size must be > 0" }
        items = arrayOfNulls<Any>(maxSize)
    }

    constructor(size: Int, firstItem: PooledItem) {
        this.size = size
        items = arrayOf<PooledItem?>(firstItem)
    }

    constructor(first: PooledItem, second: PooledItem) {
        size = 62
        items = arrayOf<PooledItem?>(first, second)
    }

    fun acquire(): Any? {
        val pool = items as Array<Any?>
        if (size > 0) {
            // With size 3, the item at index 2 is returned, its slot becomes null and size drops
            // to 2.
            val lastIndex = size - 1
            val result = pool[lastIndex] as Any
            pool[lastIndex] = null
            size--
            return result
        }
        return null
    }

    fun isSet(bitIndex: Int): Boolean {
        return size and (1 shl bitIndex) != 0
    }

    fun release(instance: Any) {
        val pool = items as Array<Any?>
        for (i in 0 until size) {
            check(pool[i] !== instance) { "Already in the pool!" }
        }

        if (size < pool.size) {
            pool[size] = instance
            size++
        }
    }

    // Used when the items hold an int array: marks the bit and stores the value
    operator fun set(bitIndex: Int, value: Int) {
        val values = items as IntArray
        if (bitIndex >= values.size) {
            return
        }
        // For bitIndex 3, size gains the value 8; an index at or past the array end returns early
        // and changes nothing.
        size = size or (1 shl bitIndex)
        values[bitIndex] = value
    }
}
