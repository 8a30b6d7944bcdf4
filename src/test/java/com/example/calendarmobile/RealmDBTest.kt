/*
 * Exercises RealmDB through its public calls on the default Realm. Each test saves CREvent,
 * recent-location or reminder-interval rows with small start and end numbers, calls one query,
 * update or delete method, then reads everything back and compares oids or fields. The helpers
 * build events with an optional setter block, save them one at a time through saveEvent, and
 * collect stored oids as a set. Several tests change a returned object and read again to check
 * that results are detached copies.
 */
package com.example.calendarmobile

import io.realm.Realm
import io.realm.RealmConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.io.PrintStream

// Robolectric creates CalendarApplication from the manifest for each test, on a new files folder,
// so every test starts from an empty database.
@RunWith(RobolectricTestRunner::class)
class RealmDBTest {

    /**
     * Lazy, so the database is first opened inside a test, after the application has set the
     * default configuration; the path test relies on this to capture what opening prints.
     */
    private val db by lazy { RealmDB() }

    /**
     * The set block runs last, so it can override any field, including oid, start or end.
     */
    private fun event(oid: String, start: Long = 0, end: Long = 0, set: CREvent.() -> Unit = {}) =
        CREvent().apply { this.oid = oid; this.start = start; this.end = end; set() }

    private fun save(vararg events: CREvent) = events.forEach { db.saveEvent(it) }

    /**
     * A set, because no test asserts the order of getAllEvents; oid is the primary key, so nothing
     * collapses.
     */
    private fun oids() = db.getAllEvents().map { it.oid }.toSet()

    @Test
    fun opensTheDefaultDatabaseThatTheAppSetUpAndPrintsItsPath() {
        assertTrue(RuntimeEnvironment.getApplication() is CalendarApplication)
        val out = ByteArrayOutputStream()
        val console = System.out
        // System.out is swapped only while db is first touched and restored in finally, so a
        // failure there cannot leave later output captured.
        System.setOut(PrintStream(out))
        try { db } finally { System.setOut(console) }
        val configuration = Realm.getDefaultConfiguration()!!
        // RealmConfiguration is a data class, so this compares both the path and the migration
        // object.
        assertEquals(RealmConfiguration.Builder().migration(RealmMigrations()).build(), configuration)
        assertTrue(out.toString().contains(configuration.path))
    }

    @Test
    fun savesAnEventAndGetsADetachedCopyBackByOid() {
        save(event("a", 100, 200), event("b", 300, 400))
        val copy = db.getEventById("a")!!
        // The built event had lastSyncTime 0, so a positive value shows that saving stamps it.
        assertTrue(copy.lastSyncTime > 0)
        copy.attendees = "[1]"
        // The earlier change to the copy has not reached the stored row; only the saveEvent below
        // stores it, replacing row a by its oid instead of adding one.
        assertNull(db.getEventById("a")!!.attendees)
        db.saveEvent(copy)
        assertEquals("[1]", db.getEventById("a")!!.attendees)
        assertEquals(setOf("a", "b"), oids())
        assertNull(db.getEventById("c"))
    }

    @Test
    fun syncDeletesStoredEventsOverlappingTheRangeThatTheBatchLacks() {
        // For the range 100–200, the first four shapes overlap it, while before ends at 100 and
        // after starts at 200, so they only touch it and must survive the sync.
        save(event("inside", 100, 200), event("startsInside", 100, 201), event("endsInside", 99, 200),
            event("spans", 99, 201), event("before", 50, 100), event("after", 200, 300))
        Thread.sleep(2) // the sync's stamp must differ from the saves'
        db.saveEvents(listOf(event("new", 120, 180), event("newer", 150, 160)), 100, 200)
        assertEquals(setOf("before", "after", "new", "newer"), oids())
        val stamps = db.getAllEvents().associate { it.oid to it.lastSyncTime }
        // Equal stamps on both batch events show one time is taken for the whole batch.
        assertEquals(stamps["new"], stamps["newer"])
        assertTrue(stamps["new"]!! > stamps["before"]!!)
    }

    @Test
    fun getsAllEventsAsDetachedCopies() {
        save(event("a", 100, 200), event("b", 300, 400))
        // Changing start on the returned copies must not reach the store, so the next call still
        // sees 100 and 300.
        db.getAllEvents().forEach { it.start = 0 }
        assertEquals(listOf(100L, 300L), db.getAllEvents().map { it.start }.sorted())
    }

    @Test
    fun getsAllDayEventsByGmtBoundsFirstThenTimedEventsByLocalBounds() {
        save(event("timed", 100, 200), event("timedAtGmt", 300, 400),
            event("allDay", 300, 400) { category = 3 }, event("allDayAtLocal", 100, 200) { category = 3 })
        // Timed events are matched only against the first pair, 100–200, and category 3 events
        // only against the second, 300–400. So timedAtGmt and allDayAtLocal are left out, and the
        // all-day match comes first.
        assertEquals(listOf("allDay", "timed"), db.getEventsByRange(100, 200, 300, 400).map { it.oid })
    }

    @Test
    fun mapsOverlappingEventsToTheirDashboardIds() {
        save(event("a", 100, 200) { dashboardId = "d1"; category = 3; attendees = "[1]" },
            event("b", 150, 250) { dashboardId = "d2"; attendees = " " }, event("c", 300, 400))
        val expected = listOf(
            hashMapOf("start" to 100L, "end" to 200L, "dashboardId" to "d1", "category" to 3, "attendees" to "[1]"),
            hashMapOf("start" to 150L, "end" to 250L, "dashboardId" to "d2", "category" to 0, "attendees" to "")
        )
        // Event b's blank attendees come back as an empty string, and c at 300–400 lies outside
        // the range; the results are sorted because their order is not fixed.
        assertEquals(expected, db.getDatesToDashboardIdMap(100, 200).sortedBy { it["start"] as Long })
    }

    @Test
    fun tellsWhetherAProviderEventIdIsStored() {
        save(event("a") { eventId = "p1"; id = "p2" }, event("b") { eventId = "p3" })
        assertTrue(db.eventExistByProviderEventId("p1"))
        // Only eventId is matched, so p2, which is held in id, does not count.
        assertFalse(db.eventExistByProviderEventId("p2"))
    }

    @Test
    fun updatesAttendeesOfASeriesOrOfOneEvent() {
        save(event("a") { eventRecurrenceId = "r"; eventId = "e" }, event("b") { eventRecurrenceId = "r" },
            event("c") { eventId = "r" })
        db.updateAttendeesFor("[1]", true, "r")
        db.updateAttendeesFor("[2]", false, "e")
        // The series call with r sets a and b through eventRecurrenceId; the single call with e
        // then overwrites only a. Event c has eventId r but is not in the series, so it stays
        // null.
        assertEquals(mapOf("a" to "[2]", "b" to "[1]", "c" to null), db.getAllEvents().associate { it.oid to it.attendees })
    }

    @Test
    fun deletesByIdBySeriesAndBySeriesFromADate() {
        save(event("a", 100) { id = "1"; eventRecurrenceId = "r" }, event("b", 50) { eventRecurrenceId = "r" },
            event("c", 200) { eventRecurrenceId = "r" }, event("d", 300) { eventRecurrenceId = "r" },
            event("e") { eventRecurrenceId = "s" }, event("f") { eventRecurrenceId = "s" }, event("g") { id = "7" })
        db.deleteEventById("1")
        db.deleteEventByRecurrenceIdStartingAtDate("r", 200)
        db.deleteEventByRecurrenceId("s")
        // Deleting id 1 removes a; the date cut at 200 is inclusive, removing c at 200 and d at
        // 300 but keeping b at 50; series s removes e and f; g is untouched.
        assertEquals(setOf("b", "g"), oids())
    }

    @Test
    fun removesTheEventsOfTheGivenCalendarsOnly() {
        save(event("a") { calendarId = "c1" }, event("b") { calendarId = "c2" }, event("c") { calendarId = "c3" })
        // An empty calendar list removes nothing.
        db.removeCalendarEvents(emptyList())
        assertEquals(setOf("a", "b", "c"), oids())
        db.removeCalendarEvents(listOf("c1", "c2"))
        assertEquals(setOf("c"), oids())
    }

    @Test
    fun clearAndDeleteAllEachEmptyTheDatabase() {
        // Rows are saved again before each call, so each method is tested on a filled database.
        for (empty in listOf(db::clear, db::deleteAll)) {
            save(event("a"), event("b"))
            db.saveRecentLocation(CRRecentLocation().apply { location = "home" })
            db.addReminderInterval(CRReminderInterval().apply { intervalInSec = 60 })
            empty()
            assertTrue(db.getAllEvents().isEmpty() && db.getRecentLocations(10).isEmpty())
            assertTrue(db.getAllSelectedReminderIntervals().isEmpty())
        }
    }

    @Test
    fun keepsTheNewestHundredRecentLocationsNewestFirst() {
        // Creation times run 1 to 101, so place 1, the oldest, is the one dropped to keep 100.
        for (i in 1L..101L) db.saveRecentLocation(CRRecentLocation().apply { location = "place $i"; created = i })
        assertEquals(listOf("place 101", "place 100"), db.getRecentLocations(2).map { it.location })
        assertEquals(100, db.getRecentLocations(1000).size)
        // Location is the primary key, so saving place 50 again replaces its row: the count stays
        // 100, and its created value of 200 moves it to the front.
        db.saveRecentLocation(CRRecentLocation().apply { location = "place 50"; created = 200 })
        assertEquals("place 50", db.getRecentLocations(1)[0].location)
        assertEquals(100, db.getRecentLocations(1000).size)
    }

    @Test
    fun removesEveryReminderIntervalOfTheSameLength() {
        // With no primary key, both 300-second rows are stored, and they come back in insertion
        // order.
        for (seconds in listOf(300, 300, 600)) db.addReminderInterval(CRReminderInterval().apply { intervalInSec = seconds })
        assertEquals(listOf(300, 300, 600), db.getAllSelectedReminderIntervals().map { it.intervalInSec })
        // Removal matches by length, so this one object removes both 300 rows.
        db.removeReminderInterval(CRReminderInterval().apply { intervalInSec = 300 })
        assertEquals(listOf(600), db.getAllSelectedReminderIntervals().map { it.intervalInSec })
    }

    @Test
    fun rangeQueriesMatchEachOverlapBranchButNotEventsThatOnlyTouch() {
        val events = mapOf("inside" to 100L..200L, "startsInside" to 100L..201L, "endsInside" to 99L..200L,
            "spans" to 99L..201L, "before" to 50L..100L, "after" to 200L..300L)
        // Each of the six shapes is saved as a timed and as an all-day event, giving 12 events
        // named like inside0 or spans3.
        for (c in listOf(0, 3)) for ((name, r) in events) save(event("$name$c", r.first, r.last) { category = c })
        // The map keeps insertion order, so take(4) picks the four overlapping shapes, giving
        // eight expected oids.
        val overlapping = listOf(0, 3).flatMap { c -> events.keys.take(4).map { it + c } }.toSet()
        assertEquals(overlapping, db.getEventsByRange(100, 200, 100, 200).map { it.oid }.toSet())
        // The dashboard map's between is inclusive at both ends, so events touching the range count there.
        assertEquals(12, db.getDatesToDashboardIdMap(100, 200).size)
    }
}
