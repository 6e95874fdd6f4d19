/*
 * A class with no members; instances differ only by identity.
 */
package model

class PooledItem
