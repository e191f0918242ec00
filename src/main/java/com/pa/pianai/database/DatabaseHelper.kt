/*
 * Keeps the app's local SQLite schema in Anko's managed helper, with creation and upgrades sharing
 * one path. Creating the database is treated as an upgrade from version 0. Each version number in
 * the span is then applied in order. Only step 1 creates tables, which are user and comment.
 */
package com.pa.pianai.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.db.INTEGER
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper
import org.jetbrains.anko.db.PRIMARY_KEY
import org.jetbrains.anko.db.TEXT
import org.jetbrains.anko.db.createTable

class DatabaseHelper(val context: Context, val name: String = "luna", val version: Int = 1) : ManagedSQLiteOpenHelper(context, name, null, version), AnkoLogger {

    override fun onCreate(db: SQLiteDatabase) {
        // A fresh database runs steps 0 through version, so it reaches the same schema as an
        // upgraded one.
        onUpgrade(db, 0, version)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        (oldVersion..newVersion).forEach {
            upgrade(db, it)
        }
    }

    private fun upgrade(db: SQLiteDatabase, version: Int) {
        // Unlisted versions, including 0, change nothing.
        when (version) {
            1 -> createBaseTables(db)
            else -> {
            }
        }
    }

    private fun createBaseTables(db: SQLiteDatabase) {
        db.createTable("user", true,
                "id" to INTEGER + PRIMARY_KEY,
                "name" to TEXT,
                "avatar" to TEXT,
                "cover" to TEXT,
                "hi_enabled" to INTEGER)
        db.createTable("comment", true,
                "moment_id" to INTEGER,
                "content" to TEXT,
                "time" to TEXT)
    }
}
