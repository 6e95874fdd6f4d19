// Stand-in for Cloud Firestore (not served by any registry): documents and collections by path,
// kept in memory for this process, with merge writes, dotted update paths, FieldValue sentinels
// and snapshot listeners. Task listeners and snapshot events run on the main looper.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp
import java.util.UUID

class FirebaseFirestoreException(message: String) : FirebaseException(message)

fun interface EventListener<in T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

/**
 * Only SERVER exists, unlike Firestore's Source, which also has DEFAULT and CACHE.
 */
enum class Source { SERVER }

class SetOptions private constructor() {
    companion object {
        @JvmStatic
        fun merge(): SetOptions = SetOptions()
    }
}

/**
 * Only increment and delete exist, unlike Firestore's FieldValue, which also has serverTimestamp
 * and the array sentinels.
 */
class FieldValue private constructor(internal val delta: Number?) {
    companion object {
        @JvmStatic
        fun increment(l: Long): FieldValue = FieldValue(l)

        @JvmStatic
        fun increment(d: Double): FieldValue = FieldValue(d)

        @JvmStatic
        fun delete(): FieldValue = FieldValue(null)
    }
}

class FirebaseFirestore private constructor() {
    private val documents = HashMap<String, MutableMap<String, Any?>>()
    private val listeners = HashMap<String, MutableList<EventListener<DocumentSnapshot>>>()
    private val main = Handler(Looper.getMainLooper())

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    @Synchronized
    internal fun read(path: String) = DocumentSnapshot(path.substringAfterLast('/'), documents[path]?.let(::copyOf))

    @Synchronized
    internal fun query(collectionPath: String) = QuerySnapshot(
        documents.keys.filter { it.substringBeforeLast('/') == collectionPath }.sorted().map(::read)
    )

    /** Applies [change] to the stored fields (null when absent); a null result deletes the document. */
    internal fun write(path: String, change: (MutableMap<String, Any?>?) -> MutableMap<String, Any?>?): Task<Void> {
        synchronized(this) {
            val updated = try {
                change(documents[path]?.let(::copyOf))
            } catch (e: FirebaseFirestoreException) {
                return Tasks.forException(e)
            }
            if (updated == null) documents.remove(path) else documents[path] = updated
            val snapshot = read(path)
            listeners[path].orEmpty().toList().forEach { l -> main.post { deliver(path, l, snapshot) } }
        }
        return Tasks.forResult(null)
    }

    @Synchronized
    internal fun listen(path: String, listener: EventListener<DocumentSnapshot>): ListenerRegistration {
        listeners.getOrPut(path) { mutableListOf() }.add(listener)
        val snapshot = read(path)
        main.post { deliver(path, listener, snapshot) }
        return ListenerRegistration { synchronized(this) { listeners[path]?.remove(listener) } }
    }

    private fun deliver(path: String, listener: EventListener<DocumentSnapshot>, snapshot: DocumentSnapshot) {
        if (synchronized(this) { listeners[path]?.contains(listener) == true }) listener.onEvent(snapshot, null)
    }

    companion object {
        internal var instance: FirebaseFirestore? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseFirestore = instance ?: FirebaseFirestore().also { instance = it }

        @Suppress("UNCHECKED_CAST")
        internal fun copyOf(map: Map<String, Any?>): MutableMap<String, Any?> =
            map.mapValuesTo(LinkedHashMap()) { (_, v) -> if (v is Map<*, *>) copyOf(v as Map<String, Any?>) else v }

        /** Stores [value] under [key], applying sentinels and merging nested maps when [merge] is set. */
        @Suppress("UNCHECKED_CAST")
        internal fun put(target: MutableMap<String, Any?>, key: String, value: Any?, merge: Boolean) {
            val old = target[key]
            when {
                value is FieldValue -> when (val delta = value.delta) {
                    // Drops the field even in a set without merge, where Firestore rejects
                    // FieldValue.delete() outside update() or a merge set.
                    null -> target.remove(key)
                    else -> target[key] = when {
                        old is Long && delta is Long -> old + delta
                        old is Number -> old.toDouble() + delta.toDouble()
                        else -> delta
                    }
                }
                value is Map<*, *> -> {
                    val nested = if (merge && old is MutableMap<*, *>) old as MutableMap<String, Any?> else LinkedHashMap()
                    (value as Map<String, Any?>).forEach { (k, v) -> put(nested, k, v, merge) }
                    target[key] = nested
                }
                value is Int -> target[key] = value.toLong()
                else -> target[key] = value
            }
        }
    }
}

class CollectionReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {
    fun document(): DocumentReference = document(UUID.randomUUID().toString().replace("-", "").take(20))

    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$path/$documentPath")

    fun get(): Task<QuerySnapshot> = Tasks.forResult(firestore.query(path))
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, private val path: String) {
    init {
        require(path.split('/').size % 2 == 0) { "Invalid document reference: $path" }
    }

    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference = CollectionReference(firestore, "$path/$collectionPath")

    /**
     * Returns a Task that is already complete, where Firestore reads asynchronously.
     */
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(firestore.read(path))

    /**
     * Ignores source and reads memory, where Firestore with Source.SERVER fails when the server
     * can't be reached.
     */
    fun get(source: Source): Task<DocumentSnapshot> = get()

    fun set(data: Any): Task<Void> = write(data, false)

    fun set(data: Any, options: SetOptions): Task<Void> = write(data, true)

    /**
     * Accepts only a Map, where Firestore's set also takes plain objects and maps their properties
     * to fields.
     */
    @Suppress("UNCHECKED_CAST")
    private fun write(data: Any, merge: Boolean): Task<Void> = firestore.write(path) { old ->
        val fields = if (merge) old ?: LinkedHashMap() else LinkedHashMap()
        (data as Map<String, Any?>).forEach { (k, v) -> FirebaseFirestore.put(fields, k, v, merge) }
        fields
    }

    /** Updates fields of an existing document; a dotted field path reaches into nested maps. */
    @Suppress("UNCHECKED_CAST")
    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> = firestore.write(path) { stored ->
        val old = stored ?: throw FirebaseFirestoreException("NOT_FOUND: No document to update: $path")
        val pairs = listOf(field, value) + moreFieldsAndValues
        for (i in pairs.indices step 2) {
            val keys = (pairs[i] as String).split('.')
            var target: MutableMap<String, Any?> = old
            for (k in keys.dropLast(1)) {
                target = target[k] as? MutableMap<String, Any?> ?: LinkedHashMap<String, Any?>().also { target[k] = it }
            }
            FirebaseFirestore.put(target, keys.last(), pairs[i + 1], false)
        }
        old
    }

    fun delete(): Task<Void> = firestore.write(path) { null }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration = firestore.listen(path, listener)
}

class DocumentSnapshot internal constructor(val id: String, private val fields: Map<String, Any?>?) {
    fun exists(): Boolean = fields != null

    fun get(field: String): Any? =
        field.split('.').fold(fields as Any?) { value, key -> (value as? Map<*, *>)?.get(key) }

    /**
     * This and the other typed getters give null for a field of another type, where Firestore's
     * throw.
     */
    fun getString(field: String): String? = get(field) as? String

    fun getLong(field: String): Long? = (get(field) as? Number)?.toLong()

    fun getBoolean(field: String): Boolean? = get(field) as? Boolean

    fun getTimestamp(field: String): Timestamp? = get(field) as? Timestamp
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()

    fun size(): Int = documents.size
}
