/*
 * Stand-in for Realm's Android library, which runs only on a device: queries over the objects
 * that Realm.kt keeps in memory.
 */
package io.realm

import java.math.BigDecimal

class RealmQuery<E : RealmObject> internal constructor(
    private val clazz: Class<E>,
    private val rows: MutableList<RealmObject>
) {
    // Each open group is a list of OR-ed terms, each term a list of AND-ed conditions.
    private val groups = ArrayDeque<MutableList<MutableList<(Any) -> Boolean>>>().apply { addLast(newGroup()) }
    private var sortField: String? = null
    private var sortOrder = Sort.ASCENDING
    private var limit = Long.MAX_VALUE

    fun equalTo(fieldName: String, value: Any?) = where(fieldName) { valuesEqual(it, value) }

    fun notEqualTo(fieldName: String, value: Any?) = where(fieldName) { !valuesEqual(it, value) }

    fun greaterThan(fieldName: String, value: Number) = compared(fieldName, value) { it > 0 }

    fun greaterThanOrEqualTo(fieldName: String, value: Number) = compared(fieldName, value) { it >= 0 }

    fun lessThan(fieldName: String, value: Number) = compared(fieldName, value) { it < 0 }

    fun lessThanOrEqualTo(fieldName: String, value: Number) = compared(fieldName, value) { it <= 0 }

    /** Inclusive at both ends. */
    fun between(fieldName: String, from: Number, to: Number) =
        greaterThanOrEqualTo(fieldName, from).lessThanOrEqualTo(fieldName, to)

    fun and() = this

    fun or() = apply { groups.last().add(mutableListOf()) }

    fun beginGroup() = apply { groups.addLast(newGroup()) }

    fun endGroup() = apply {
        val group = groups.removeLast()
        groups.last().last().add { matches(group, it) }
    }

    fun sort(fieldName: String, sortOrder: Sort) = apply {
        sortField = fieldName
        this.sortOrder = sortOrder
    }

    fun limit(limit: Long) = apply { this.limit = limit }

    /** The stored objects themselves, so changes made to them inside a transaction are stored. */
    fun findAll(): RealmResults<E> {
        var found = rows.filter { matches(groups.first(), it) }.map { clazz.cast(it) }
        sortField?.let { fieldName ->
            val field = field(fieldName)
            val order = Comparator<E> { a, b -> compare(field.get(a), field.get(b)) ?: 0 }
            found = found.sortedWith(if (sortOrder == Sort.DESCENDING) order.reversed() else order)
        }
        return RealmResults(rows, found.take(minOf(limit, Int.MAX_VALUE.toLong()).toInt()))
    }

    fun findFirst(): E? = findAll().firstOrNull()

    fun count(): Long = findAll().size.toLong()

    private fun newGroup(): MutableList<MutableList<(Any) -> Boolean>> = mutableListOf(mutableListOf())

    private fun matches(group: List<List<(Any) -> Boolean>>, obj: Any) = group.any { term -> term.all { it(obj) } }

    private fun field(fieldName: String) = fieldsOf(clazz).single { it.name == fieldName }

    private fun where(fieldName: String, test: (Any?) -> Boolean) = apply {
        val field = field(fieldName)
        groups.last().last().add { test(field.get(it)) }
    }

    private fun compared(fieldName: String, value: Number, test: (Int) -> Boolean) =
        where(fieldName) { compare(it, value)?.let(test) == true }

    // Numbers compare by value whatever their boxed type; null or unlike values do not compare.
    private fun compare(a: Any?, b: Any?): Int? = when {
        a is Number && b is Number -> BigDecimal(a.toString()).compareTo(BigDecimal(b.toString()))
        a is String && b is String -> a.compareTo(b)
        else -> null
    }

    private fun valuesEqual(a: Any?, b: Any?) = a == b || compare(a, b) == 0
}

/** A List of query results. */
class RealmResults<E : RealmObject> internal constructor(
    private val rows: MutableList<RealmObject>,
    private val found: List<E>
) : AbstractList<E>() {

    override val size: Int get() = found.size

    override fun get(index: Int): E = found[index]

    /** Removes these results' objects from the Realm. */
    fun deleteAllFromRealm(): Boolean = rows.removeAll(found.toSet())
}
