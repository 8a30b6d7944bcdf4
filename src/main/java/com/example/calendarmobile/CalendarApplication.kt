package com.example.calendarmobile

import android.app.Application
import io.realm.Realm
import io.realm.RealmConfiguration

/**
 * Sets up the default Realm, with the app's migrations, before any RealmDB is opened.
 */
class CalendarApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        Realm.init(this)
        Realm.setDefaultConfiguration(RealmConfiguration.Builder().migration(RealmMigrations()).build())
    }
}
