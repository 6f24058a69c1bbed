package com.zalremex.creditlog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    private val activity = startMainActivity()

    @Test
    fun platformDetailComesFromTheManifest() {
        assertEquals(mapOf("packageName" to "com.zalremex.creditlog", "version" to "1.0.0", "buildNumber" to "1"),
            activity.call("getPlatformDetail").value)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertTrue(activity.call("noSuchMethod").notImplemented)
    }
}
