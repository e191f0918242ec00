// Stand-in for Anko SQLite (not served by any registry): ManagedSQLiteOpenHelper, createTable, insert,
// select/update query builders (0.10.x API). Values always travel as bound SQL arguments.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.concurrent.atomic.AtomicInteger

abstract class ManagedSQLiteOpenHelper(
        ctx: Context,
        name: String?,
        factory: SQLiteDatabase.CursorFactory? = null,
        version: Int = 1
) : SQLiteOpenHelper(ctx, name, factory, version) {
    private val counter = AtomicInteger()
    private var db: SQLiteDatabase? = null

    /** Opens the database (shared by nested / concurrent users), runs [f] and closes it when the last user leaves. */
    fun <T> use(f: SQLiteDatabase.() -> T): T {
        try {
            return openDatabase().f()
        } finally {
            closeDatabase()
        }
    }

    @Synchronized
    private fun openDatabase(): SQLiteDatabase {
        if (counter.incrementAndGet() == 1) {
            db = writableDatabase
        }
        return db!!
    }

    @Synchronized
    private fun closeDatabase() {
        if (counter.decrementAndGet() == 0) {
            db?.close()
        }
    }
}

interface SqlTypeModifier {
    val modifier: String
}

interface SqlType {
    val name: String
    val modifier: String?

    fun render(): String = if (modifier == null) name else "$name $modifier"

    operator fun plus(m: SqlTypeModifier): SqlType =
            SqlTypeImpl(name, if (modifier == null) m.modifier else "$modifier ${m.modifier}")
}

private class SqlTypeImpl(override val name: String, override val modifier: String? = null) : SqlType

private class SqlTypeModifierImpl(override val modifier: String) : SqlTypeModifier

val INTEGER: SqlType = SqlTypeImpl("INTEGER")
val TEXT: SqlType = SqlTypeImpl("TEXT")

val PRIMARY_KEY: SqlTypeModifier = SqlTypeModifierImpl("PRIMARY KEY")

private fun String.escapeName(): String = "`" + replace("`", "``") + "`"

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val ifNotExistsText = if (ifNotExists) "IF NOT EXISTS " else ""
    execSQL(columns.joinToString(", ", prefix = "CREATE TABLE $ifNotExistsText${tableName.escapeName()}(", postfix = ");") {
        "${it.first.escapeName()} ${it.second.render()}"
    })
}

fun Array<out Pair<String, Any?>>.toContentValues(): ContentValues {
    val values = ContentValues()
    for ((key, value) in this) {
        when (value) {
            null -> values.putNull(key)
            is Boolean -> values.put(key, value)
            is Byte -> values.put(key, value)
            is ByteArray -> values.put(key, value)
            is Double -> values.put(key, value)
            is Float -> values.put(key, value)
            is Int -> values.put(key, value)
            is Long -> values.put(key, value)
            is Short -> values.put(key, value)
            is String -> values.put(key, value)
            else -> throw IllegalArgumentException("Non-supported value type: ${value.javaClass.name}")
        }
    }
    return values
}

fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
        insert(tableName, null, values.toContentValues())

fun SQLiteDatabase.select(tableName: String): SelectQueryBuilder = SelectQueryBuilder(this, tableName)

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>): UpdateQueryBuilder =
        UpdateQueryBuilder(this, tableName, values)

/** A where clause: `{name}` placeholders become `?` and their values become bound arguments, in order. */
internal class BoundWhere(val clause: String, val args: Array<String>)

private val PLACEHOLDER = Regex("\\{([^{}]+)}")

/**
 * Each `{name}` placeholder becomes `?` and its value is passed as a bound string argument
 * (Boolean as "1" or "0"). Anko itself writes the values into the SQL text as literals instead:
 * numbers as they are, Boolean as 1 or 0, anything else single-quoted with quotes doubled.
 */
internal fun bindWhere(select: String, args: Array<out Pair<String, Any>>): BoundWhere {
    val map = args.toMap()
    val bound = ArrayList<String>()
    val clause = PLACEHOLDER.replace(select) { m ->
        val key = m.groupValues[1]
        if (!map.containsKey(key)) throw IllegalStateException("Can't find a value for key $key")
        val value = map[key]
        bound.add(when (value) {
            is Boolean -> if (value) "1" else "0"
            else -> value.toString()
        })
        "?"
    }
    return BoundWhere(clause, bound.toTypedArray())
}

class SelectQueryBuilder(private val db: SQLiteDatabase, private val tableName: String) {
    private var where: BoundWhere? = null

    fun whereArgs(select: String, vararg args: Pair<String, Any>): SelectQueryBuilder {
        where = bindWhere(select, args)
        return this
    }

    fun <T> exec(f: Cursor.() -> T): T {
        val w = where
        // This stub always queries every column with no ordering, grouping or limit, because this
        // builder has only whereArgs. Anko's select builder also offers calls such as columns,
        // orderBy and limit that shape this query.
        val cursor = db.query(tableName, null, w?.clause, w?.args, null, null, null)
        return cursor.use { it.f() }
    }
}

class UpdateQueryBuilder(
        private val db: SQLiteDatabase,
        private val tableName: String,
        private val values: Array<out Pair<String, Any?>>
) {
    private var where: BoundWhere? = null

    fun whereArgs(select: String, vararg args: Pair<String, Any>): UpdateQueryBuilder {
        where = bindWhere(select, args)
        return this
    }

    fun exec(): Int {
        val w = where
        return db.update(tableName, values.toContentValues(), w?.clause, w?.args)
    }
}
