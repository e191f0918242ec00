/*
 * Robolectric tests of where the launch screen goes on start: with no stored token it opens
 * LoginActivity and finishes, and with StubServer.running off it finishes without starting
 * anything.
 */
package com.pa.pianai

import com.pa.pianai.app.activity.LaunchActivity
import com.pa.pianai.app.activity.LoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {
    @Before
    fun setUp() = startServer()

    @After
    fun tearDown() {
        // Put back so later tests in the same JVM see the server running again.
        StubServer.running = true
    }

    @Test
    fun withoutStoredTokenOpensLogin() {
        val launch = launch(LaunchActivity::class.java)
        assertEquals(LoginActivity::class.java.name, nextStarted(launch).component?.className)
        assertTrue(launch.isFinishing)
    }

    @Test
    fun serverNotRunningFinishes() {
        StubServer.running = false
        val launch = launch(LaunchActivity::class.java)
        // The finish comes after background work, so the looper is polled until it happens.
        idleUntil { launch.isFinishing }
        assertNull(shadowOf(launch).nextStartedActivity)
    }
}
