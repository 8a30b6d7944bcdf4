/*
 * Wraps one Realm instance that stores calendar events, recent locations and reminder intervals.
 * Each write runs in its own transaction, and most reads return unmanaged copies, so callers can
 * keep results after close(). Sync code calls saveEvents with a fetched batch and its time window,
 * and that call also prunes events in the window that the batch did not contain.
 */
package com.example.calendarmobile

import io.realm.Realm
import io.realm.Sort

class RealmDB {

    private val _realm: Realm

    init {
        // Realm instances are tied to the thread that opened them, so each RealmDB must be used on
        // the thread that created it and released through close().
        _realm = Realm.getDefaultInstance()
        Realm.getDefaultConfiguration()?.let {
            println("*** Android Real Config Path ***")
            println(it.path)
        }
    }

    fun close() {
        _realm.close()
    }

    fun clear() {
        _realm.executeTransaction { realm ->
            realm.deleteAll()
        }
    }

    /**
     * For a recurring event, every stored occurrence sharing eventRecurrenceId gets the new
     * attendees; otherwise only rows whose eventId matches are changed. The results are managed
     * objects, so the assignments inside the transaction are written to the database.
     */
    fun updateAttendeesFor(attendeesJsonString: String, isRecurring: Boolean, eventId: String) {
        _realm.executeTransaction { realm ->
            if (isRecurring) {
                val events: List<CREvent> = realm.where(CREvent::class.java)
                    .equalTo("eventRecurrenceId", eventId)
                    .findAll()
                for (e in events) {
                    e.attendees = attendeesJsonString
                }
                realm.insertOrUpdate(events)
            } else {
                val events: List<CREvent> = realm.where(CREvent::class.java)
                    .equalTo("eventId", eventId)
                    .findAll()
                for (e in events) {
                    e.attendees = attendeesJsonString
                }
                realm.insertOrUpdate(events)
            }
        }
    }

    fun saveEvent(event: CREvent) {
        // A single save stamps the event with the current time, but unlike saveEvents it never
        // deletes anything.
        event.lastSyncTime = System.currentTimeMillis()
        _realm.executeTransaction { realm ->
            realm.insertOrUpdate(event)
        }
    }

    /**
     * Stores a fetched batch, then deletes every other stored event that overlaps [start, end], so
     * events removed at the source disappear locally.
     */
    fun saveEvents(events: List<CREvent>, start: Long, end: Long) {
        // captures the time of the sync so unsynchronized (deleted) events can be found easily
        val timestamp: Long = System.currentTimeMillis()
        // Every event in the batch must carry the same timestamp before insertion; the cleanup
        // query below keeps exactly the rows stamped with it.
        for (e in events) {
            e.lastSyncTime = timestamp
        }

        _realm.executeTransaction { realm ->
            realm.insertOrUpdate(events)
            // The four grouped branches select any event overlapping the window. For window
            // 100–200: 120–180 matches the first branch, 150–250 the second, 50–150 the third and
            // 50–250 the fourth. An event 200–300 matches none, and neither does 50–100, because
            // the window boundaries are half-open.
            realm.where(CREvent::class.java).notEqualTo("lastSyncTime", timestamp)
                .beginGroup()
                .greaterThanOrEqualTo("start", start).and().lessThanOrEqualTo("end", end)
                .or()
                .greaterThanOrEqualTo("start", start).and().lessThan("start", end).and()
                .greaterThan("end", end)
                .or()
                .lessThanOrEqualTo("end", end).and().greaterThan("end", start).and()
                .lessThan("start", start)
                .or()
                .lessThan("start", start).and().greaterThan("end", end)
                .endGroup()
                .findAll().deleteAllFromRealm()
        }
    }

    fun getAllEvents(): List<CREvent> {
        // copyFromRealm detaches the results from the database, so the returned list stays
        // readable after close() and does not change with later writes.
        return _realm.copyFromRealm(_realm.where(CREvent::class.java).findAll())
    }

    fun deleteEventById(id: String) {
        _realm.executeTransaction { realm ->
            realm.where(CREvent::class.java).equalTo("id", id).findAll().deleteAllFromRealm()
        }
    }

    fun deleteEventByRecurrenceId(id: String) {
        _realm.executeTransaction { realm ->
            realm.where(CREvent::class.java).equalTo("eventRecurrenceId", id).findAll()
                .deleteAllFromRealm()
        }
    }

    fun deleteEventByRecurrenceIdStartingAtDate(id: String, start: Long) {
        _realm.executeTransaction { realm ->
            realm.where(CREvent::class.java).equalTo("eventRecurrenceId", id)
                .greaterThanOrEqualTo("start", start).findAll().deleteAllFromRealm()
        }
    }

    fun getEventById(id: String): CREvent? {
        // Looks up the oid field and returns a detached copy, or null when nothing matches.
        _realm.where(CREvent::class.java).equalTo("oid", id).findFirst()?.let {
            return _realm.copyFromRealm(it)
        }
        return null
    }

    fun eventExistByProviderEventId(eventId: String): Boolean {
        // Matches on the provider's eventId, not the local id, and counts rows instead of loading
        // them.
        return _realm.where(CREvent::class.java).equalTo("eventId", eventId).count() >= 1
    }

    /**
     * Returns a list of all events between the given **start** and **end** dates.
     *
     * Note all events are normally viewed in their local time zones, but all-day events
     * should be query against the UTC start and end dates.  Those events are handled separately
     * by the __gmtStart__ and __gmtEnd__ parameters.
     *
     * @param start start date.
     * @param end end date.
     * @param gmtStart For all-day events start date. This is diferent from local **start** date.
     * Therefore all-day events should be queried against these dates.
     * @param gmtEnd For all-day events end date. This is diferent from local **end** date.
     * Therefore all-day events should be queried against these dates..
     * @return List of [CREvent]
     */
    fun getEventsByRange(
        start: Long,
        end: Long,
        gmtStart: Long,
        gmtEnd: Long
    ): List<CREvent> {
        // Timed events (any category other than 3) use the same four-branch overlap test as
        // saveEvents, against the local bounds.
        val allNonAllDayEvents: List<CREvent> =
            _realm.copyFromRealm(_realm.where(CREvent::class.java).notEqualTo("category", 3)
                .beginGroup()
                .greaterThanOrEqualTo("start", start).and().lessThanOrEqualTo("end", end)
                .or()
                .greaterThanOrEqualTo("start", start).and().lessThan("start", end).and()
                .greaterThan("end", end)
                .or()
                .lessThanOrEqualTo("end", end).and().greaterThan("end", start).and()
                .lessThan("start", start)
                .or()
                .lessThan("start", start).and().greaterThan("end", end)
                .endGroup()
                .findAll())

        val allAllDayEvents: MutableList<CREvent> =
            _realm.copyFromRealm(_realm.where(CREvent::class.java).equalTo(
                "category",
                3
            ) // category 3 = all-day event
                .beginGroup()
                .greaterThanOrEqualTo("start", gmtStart).and()
                .lessThanOrEqualTo("end", gmtEnd)
                .or()
                .greaterThanOrEqualTo("start", gmtStart).and()
                .lessThan("start", gmtEnd).and()
                .greaterThan("end", gmtEnd)
                .or()
                .lessThanOrEqualTo("end", gmtEnd).and()
                .greaterThan("end", gmtStart).and()
                .lessThan("start", gmtStart)
                .or()
                .lessThan("start", gmtStart).and()
                .greaterThan("end", gmtEnd)
                .endGroup()
                .findAll())

        // The all-day events come first in the returned list, followed by the timed events.
        allAllDayEvents.addAll(allNonAllDayEvents)
        return allAllDayEvents
    }

    /**
     * @param start start date.
     * @param end end date.
     * @return a list of HashMap with following keys properties: start, end, dashboardId, category, attendees
     */
    fun getDatesToDashboardIdMap(start: Long, end: Long): ArrayList<HashMap<String, Any?>> {
        // Unlike the other range queries, this one has no grouping, and between() includes both of
        // its bounds. The results stay managed, so their fields are read while the database is
        // open.
        val dates = _realm.where(CREvent::class.java).greaterThanOrEqualTo("start", start).and()
            .lessThanOrEqualTo("end", end)
            .or().between("start", start, end).and()
            .greaterThan("end", end)
            .or().between("end", start, end).and()
            .lessThan("start", start)
            .or().lessThan("start", start).and()
            .greaterThan("end", end)
            .findAll()

        // Configurando o mapa
        val datesMap = ArrayList<HashMap<String, Any?>>()
        for (date in dates) {
            val map = HashMap<String, Any?>()
            map.put("start", date.start)
            map.put("end", date.end)
            map.put("dashboardId", date.dashboardId)
            map.put("category", date.category)
            // Null or blank attendees are stored as an empty string, so the "attendees" key is
            // never null.
            if (date.attendees == null || date.attendees!!.isBlank()) map.put("attendees", "")
            else map.put("attendees", date.attendees)
            datesMap.add(map)
        }
        return datesMap
    }


    /**
     * Inserts the location, then trims the table so that roughly the 100 newest entries by created
     * remain.
     */
    fun saveRecentLocation(location: CRRecentLocation) {
        _realm.executeTransaction { realm ->
            realm.insertOrUpdate(location)
            // Remove all other items besides the last 100
            val items = _realm.where(CRRecentLocation::class.java).sort("created", Sort.DESCENDING).limit(100).findAll()
            // The 100th-newest entry sets the cutoff, and only entries strictly older than it are
            // deleted. If several entries share that created value, more than 100 can remain; with
            // 100 or fewer rows, nothing older exists and nothing is removed.
            if(items.isNotEmpty() && items[items.size - 1] != null) {
                _realm.where(CRRecentLocation::class.java).lessThan("created", items[items.size - 1]!!.created)
                    .findAll().deleteAllFromRealm()
            }
        }
    }

    /**
     * Returns the newest recordCount locations first, as detached copies.
     */
    fun getRecentLocations(recordCount: Long): List<CRRecentLocation> {
        return _realm.copyFromRealm(_realm.where(CRRecentLocation::class.java)
            .sort("created", Sort.DESCENDING)
            .limit(recordCount).findAll())
    }

    fun deleteAll() {
        // Removes every object of every stored class in one transaction, the same as clear().
        _realm.executeTransaction { realm ->
            realm.deleteAll()
        }
    }

    fun addReminderInterval(reminderInterval: CRReminderInterval) {
        _realm.executeTransaction { realm ->
            realm.insertOrUpdate(reminderInterval)
        }
    }

    fun getAllSelectedReminderIntervals(): List<CRReminderInterval> {
        return _realm.copyFromRealm(
            _realm.where(CRReminderInterval::class.java).findAll()
        )
    }

    fun removeReminderInterval(reminderInterval: CRReminderInterval) {
        // Deletes by intervalInSec value, so every stored interval with the same seconds is
        // removed, not only the one passed in.
        _realm.executeTransaction { realm ->
            realm.where(CRReminderInterval::class.java)
                .equalTo("intervalInSec", reminderInterval.intervalInSec).findAll()
                .deleteAllFromRealm()
        }
    }

    fun removeCalendarEvents(calendarIds: List<String>) {
        // All calendars are deleted in one transaction, so either every listed calendar's events
        // go or none do.
        _realm.executeTransaction { realm ->
            for (calendarId in calendarIds) {
                realm.where(CREvent::class.java).equalTo("calendarId", calendarId).findAll()
                    .deleteAllFromRealm()
            }
        }
    }

}
