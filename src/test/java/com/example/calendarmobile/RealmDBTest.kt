package com.example.calendarmobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RealmDBTest {

    @Test
    fun savesAnEventAndReadsItBackByOid() {
        assertTrue(RuntimeEnvironment.getApplication() is CalendarApplication)
        val db = RealmDB()
        db.saveEvent(CREvent().apply { oid = "a"; start = 100; end = 200 })
        assertEquals(200L, db.getEventById("a")!!.end)
    }
}
