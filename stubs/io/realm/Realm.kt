/*
 * Stand-in for Realm's Android library, which runs only on a device (its native core is built for
 * Android alone). It keeps each configuration's objects in memory and holds only the calls this
 * app makes.
 */
package io.realm

import android.content.Context
import io.realm.annotations.PrimaryKey
import java.io.File
import java.lang.reflect.Field
import java.lang.reflect.Modifier

abstract class RealmObject

enum class Sort { ASCENDING, DESCENDING }

class RealmSchema

class DynamicRealm(val schema: RealmSchema)

interface RealmMigration {
    fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long)
}

data class RealmConfiguration(val path: String, val migration: RealmMigration?) {

    class Builder {
        private var migration: RealmMigration? = null

        fun migration(migration: RealmMigration): Builder = apply { this.migration = migration }

        fun build(): RealmConfiguration {
            val context = checkNotNull(Realm.context) { "Call `Realm.init(Context)` before creating a RealmConfiguration" }
            return RealmConfiguration(File(context.filesDir, "default.realm").path, migration)
        }
    }
}

/** One open database: the tables of its configuration's path, shared by every Realm opened on it. */
class Realm private constructor(private val tables: MutableMap<Class<*>, MutableList<RealmObject>>) {

    fun executeTransaction(transaction: (Realm) -> Unit) = transaction(this)

    /** Nothing native is held here, so closing releases nothing; the data stays for the next open. */
    fun close() {}

    fun deleteAll() = tables.clear()

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> = RealmQuery(clazz, table(clazz))

    /** Stores a copy, replacing the stored object with the same primary key, if the class has one. */
    fun insertOrUpdate(obj: RealmObject) {
        val rows = table(obj.javaClass)
        val key = fieldsOf(obj.javaClass).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }
        val id = key?.get(obj)
        val index = if (key == null) -1 else rows.indexOfFirst { key.get(it) == id }
        if (index < 0) rows.add(copy(obj)) else rows[index] = copy(obj)
    }

    fun insertOrUpdate(objects: Collection<RealmObject>) = objects.forEach { insertOrUpdate(it) }

    fun <E : RealmObject> copyFromRealm(obj: E): E = copy(obj)

    fun <E : RealmObject> copyFromRealm(objects: Iterable<E>): MutableList<E> = objects.mapTo(ArrayList()) { copy(it) }

    private fun table(clazz: Class<*>) = tables.getOrPut(clazz) { ArrayList() }

    companion object {
        internal var context: Context? = null
        private var defaultConfiguration: RealmConfiguration? = null
        private val files = HashMap<String, MutableMap<Class<*>, MutableList<RealmObject>>>()

        @JvmStatic
        fun init(context: Context) {
            this.context = context
        }

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        @JvmStatic
        fun getDefaultConfiguration(): RealmConfiguration? = defaultConfiguration

        @JvmStatic
        fun getDefaultInstance(): Realm {
            val configuration = checkNotNull(defaultConfiguration) { "Call `Realm.init(Context)` before calling this method." }
            return Realm(synchronized(files) { files.getOrPut(configuration.path) { HashMap() } })
        }
    }
}

/** The stored fields of a model class, from the class up to RealmObject. */
internal fun fieldsOf(clazz: Class<*>): List<Field> =
    generateSequence<Class<*>>(clazz) { it.superclass }.takeWhile { it != RealmObject::class.java }
        .flatMap { it.declaredFields.asSequence() }.filterNot { Modifier.isStatic(it.modifiers) }
        .onEach { it.isAccessible = true }.toList()

private fun <E : RealmObject> copy(obj: E): E {
    val copy = obj.javaClass.getDeclaredConstructor().newInstance()
    for (field in fieldsOf(obj.javaClass)) field.set(copy, field.get(obj))
    return copy
}
