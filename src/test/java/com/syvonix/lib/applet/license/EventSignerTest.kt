/*
 * Checks that EventSigner.signEvent depends on the keys of the params JSON and not on their
 * values. Changing both values leaves the signature equal, while renaming method to header changes
 * it.
 */
package com.syvonix.lib.applet.license

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventSignerTest {

    @Test
    fun signatureFollowsTheKeysNotTheValues() {
        val first = EventSigner.signEvent("request", """{"url":"https://a.example","method":"GET"}""", "cb1")
        val sameKeys = EventSigner.signEvent("request", """{"url":"https://b.example","method":"POST"}""", "cb1")
        val otherKey = EventSigner.signEvent("request", """{"url":"https://a.example","header":"GET"}""", "cb1")

        assertEquals(first, sameKeys)
        assertNotEquals(first, otherKey)
    }
}
