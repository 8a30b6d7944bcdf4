/*
 * A Realm migration that reads the schema but changes nothing; equals and hashCode make all
 * instances equal, so configurations holding separate instances compare as equal.
 */
package com.example.calendarmobile

import io.realm.DynamicRealm
import io.realm.RealmMigration

class RealmMigrations : RealmMigration {
    override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
        val schema = realm.schema
    }

    override fun equals(other: Any?): Boolean {
        return other != null && other is RealmMigrations
    }

    override fun hashCode(): Int {
        return RealmMigrations::class.java.hashCode()
    }
}
