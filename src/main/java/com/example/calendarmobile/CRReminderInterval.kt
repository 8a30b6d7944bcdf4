package com.example.calendarmobile

import io.realm.RealmObject

// No primary key: several rows can share one intervalInSec.
open class CRReminderInterval : RealmObject() {
    var intervalInSec: Int = 0
}
