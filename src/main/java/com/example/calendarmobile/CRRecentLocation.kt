package com.example.calendarmobile

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class CRRecentLocation : RealmObject() {
    // The place itself, so saving it again moves it up instead of adding a row.
    @PrimaryKey
    var location: String = ""
    var created: Long = 0
}
