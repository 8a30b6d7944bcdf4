/*
 * A Realm model of one calendar event, stored under the unique key oid, with provider and series
 * ids, calendar and dashboard links, attendees text, a start–end span and a category code.
 */
package com.example.calendarmobile

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class CREvent : RealmObject() {
    @PrimaryKey
    var oid: String = ""
    var id: String? = null
    var eventId: String? = null
    var eventRecurrenceId: String? = null
    var calendarId: String? = null
    var dashboardId: String? = null
    var attendees: String? = null
    var start: Long = 0
    var end: Long = 0
    var lastSyncTime: Long = 0
    // 3 = all-day event
    var category: Int = 0
}
