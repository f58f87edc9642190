/*
 * Exercises the app's download methods through its own channel against a FileServer that sends 8
 * KiB chunks with a 20 ms pause after each, so a download lasts long enough to pause or cancel.
 * Tests start a download, then poll the download lists, the notifications and the file under
 * Downloads/ObvoZaApp. They check the bytes on disk against the seeded random data the server
 * sent.
 */
package com.obvoza.cmtv

import android.app.NotificationManager
import android.os.Environment
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    /**
     * Fixed seeds give the same bytes every run. 200 000 bytes is 25 chunks (about 0.5 s), and 600
     * 000 bytes is 74 chunks (about 1.5 s).
     */
    private val small = Random(1).nextBytes(200_000)
    private val large = Random(2).nextBytes(600_000)
    private val server = FileServer(mapOf("/small.bin" to small, "/large.bin" to large), slowly = true)
    private val app = App()
    private val notifications = app.host.application.getSystemService(NotificationManager::class.java)

    @After
    fun stop() = server.close()

    private fun file(name: String) =
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ObvoZaApp/$name")

    /**
     * Answers the text line of the active notification with this id, or null when there is none.
     */
    private fun text(id: Int) = notifications.activeNotifications.find { it.id == id }?.notification?.extras?.getCharSequence("android.text")?.toString()

    /**
     * Both start methods answer the new download's id as an Int.
     */
    private fun start(path: String, name: String, method: String = "startDownload") =
        app.app(method, mapOf("url" to server.url(path), "fileName" to name)).value as Int

    @Suppress("UNCHECKED_CAST")
    private fun list(method: String) = app.app(method).value as List<Map<String, Any?>>

    /**
     * Answers the status of the entry with this id in the named list, or null when the entry is
     * not listed.
     */
    private fun status(method: String, id: Int) = list(method).find { it["id"] == id }?.get("status")

    @Test
    fun bothMethodsDownloadIntoTheNamedFolderAndNotify() {
        for ((method, name) in listOf("startDownload" to "a.bin", "downloadFile" to "b.bin")) {
            val id = start("/small.bin", name, method)
            app.waitFor("$name complete") { text(id) == "Download Complete" }
            assertArrayEquals(small, file(name).readBytes())
        }
        val done = list("getDownloadedList").single { it["file"] == file("a.bin").path }
        // Each listed download carries exactly these keys.
        assertEquals(setOf("id", "file", "status", "progress", "bytesPerSecond", "etaPerSecond", "downloaded", "total", "created"), done.keys)
        // A finished download reports 100 percent, with downloaded equal to total.
        assertEquals(listOf("COMPLETED", 100, 200_000L, 200_000L), listOf(done["status"], done["progress"], done["downloaded"], done["total"]))

        // A progress notification reopens the app marked as coming from a notification.
        assertEquals(mapOf("from_notification" to false), app.app("getNotificationLaunchData").value)
        // The shadow keeps the intent that tapping would send, so launching a fresh App with that
        // intent reproduces the tap.
        val tap = notifications.activeNotifications.first { it.id == done["id"] }.notification.contentIntent
        assertEquals(mapOf("from_notification" to true), App(shadowOf(tap).savedIntent).app("getNotificationLaunchData").value)
    }

    @Test
    fun pauseKeepsThePartAndResumeFinishesTheWholeFile() {
        val id = start("/large.bin", "large.bin")
        app.waitFor("some bytes") { file("large.bin").length() > 0 }
        // pauseDownload answers true for a known id and false when no id is given.
        assertEquals(true, app.app("pauseDownload", mapOf("id" to id)).value)
        app.waitFor("paused") { status("getDownloadingList", id) == "PAUSED" }
        val progress = list("getDownloadingList").single { it["id"] == id }["progress"]
        // The paused notification must show the same progress as the list entry.
        app.waitFor("the paused notification") { notifications.activeNotifications.single { it.id == id }.notification.extras.getInt("android.progress") == progress }
        // A paused download stays in getDownloadingList but leaves getOnlyDownloadingList.
        assertFalse(list("getOnlyDownloadingList").any { it["id"] == id })
        assertEquals(false, app.app("pauseDownload", mapOf<String, Any>()).value)

        // Resuming continues from the bytes already on disk, which the server sees as a Range
        // request, and the whole file must still match.
        app.app("resumeDownload", mapOf("id" to id, "fileName" to "large.bin"))
        app.waitFor("complete") { text(id) == "Download Complete" }
        assertArrayEquals(large, file("large.bin").readBytes())
        assertTrue(server.requests.any { it["Range"]?.startsWith("bytes=") == true })
    }

    @Test
    fun cancelDeleteAndRemove() {
        // Cancelling in the middle of the transfer posts the cancelled notification.
        val cancelled = start("/large.bin", "cancelled.bin")
        app.waitFor("some bytes") { file("cancelled.bin").length() > 0 }
        app.app("cancelDownload", mapOf("id" to cancelled))
        app.waitFor("cancelled notification") { text(cancelled) == "Download Canceled" }

        val deleted = start("/small.bin", "deleted.bin")
        val removed = start("/small.bin", "removed.bin")
        app.waitFor("both complete") { status("getDownloadedList", deleted) != null && status("getDownloadedList", removed) != null }
        // Both calls drop the entry from the list, but delete also removes the file while remove
        // keeps it.
        app.app("deleteDownload", mapOf("id" to deleted))
        app.app("removeDownload", mapOf("id" to removed))
        val left = list("getDownloadedList").map { it["id"] }
        assertFalse(deleted in left || removed in left)
        assertFalse(file("deleted.bin").exists())
        assertArrayEquals(small, file("removed.bin").readBytes())
    }

    @Test
    fun aNewScreenNotifiesOfAStoredPausedDownload() {
        val id = start("/large.bin", "stored.bin")
        app.waitFor("some bytes") { file("stored.bin").length() > 0 }
        app.app("pauseDownload", mapOf("id" to id))
        app.waitFor("paused") { status("getDownloadingList", id) == "PAUSED" }
        // The paused download must outlive the activity, since a fresh App can still cancel it by
        // id.
        app.main.pause().stop().destroy()

        val restarted = App()
        restarted.app("cancelDownload", mapOf("id" to id))
        restarted.waitFor("cancelled notification") { text(id) == "Download Canceled" }
    }

    @Test
    fun aMissingFileEndsInTheFailedNotification() {
        // The test expects a fresh run to give its first download id 1, and the 404 ends in the
        // failed notification after exactly 15 requests.
        start("/missing.bin", "missing.bin")
        app.waitFor("failed notification") { text(1) == "Download Failed" }
        assertEquals(15, server.requests.count { it["path"] == "/missing.bin" })
    }
}
