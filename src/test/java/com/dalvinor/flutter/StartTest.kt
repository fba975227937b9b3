/*
 * Starts the app through the harness and checks that each method channel answers only its own
 * methods. Initial share and login queues start empty, and the update channel rejects blank
 * inputs. A method sent on the wrong channel, or an unknown method, answers notImplemented.
 */
package com.dalvinor.flutter

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.Dart

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startsAndEachChannelAnswersItsOwnCallsOnly() {
        val dart = Dart()
        assertEquals("success []", dart.app("getInitialMedia").toString())
        assertEquals("success []", dart.app("getInitialWebLoginLinks").toString())
        assertEquals("error invalid_file", dart.update("installApk", mapOf("filePath" to " ")).toString())
        assertEquals("success false", dart.update("downloadAndInstallApk", mapOf("url" to " ")).toString())
        assertEquals("notImplemented", dart.update("getInitialWebLoginLinks").toString())
        assertEquals("notImplemented", dart.app("downloadAndInstallApk", mapOf("url" to " ")).toString())
        assertEquals("notImplemented", dart.app("noSuchCall").toString())
    }
}
