/*
 * Checks the plug-in's channel handling: what play starts and answers, the events sent when the
 * engine detaches or the player screen stops, and the certificate hash helper.
 */
package com.cm.exomedia3

import android.content.Intent
import com.obvoza.cmtv.App
import com.obvoza.cmtv.App.Companion.DETACHED
import com.obvoza.cmtv.App.Companion.END
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PluginTest {
    private val app = App()

    private fun started(): Intent? = shadowOf(app.host.application).nextStartedActivity

    private fun extras(intent: Intent) =
        listOf("video_url", "type", "drmKey", "referral", "userAgent", "so_will_show").map { intent.getStringExtra(it) }

    @Test
    fun playStartsTheScreenWithItsExtrasOrAnswersAnError() {
        // A full play call answers success and starts FullscreenActivity as a new task, with url
        // copied to video_url and the other arguments kept under their own names.
        val answer = app.send("exomedia3", "play", mapOf("url" to "http://h/v.mp4", "type" to "live", "drmKey" to "k",
            "referral" to "http://r/", "userAgent" to "ua", "so_will_show" to "yes"))
        assertTrue(answer.given && answer.error == null)
        val intent = started()!!
        assertEquals(FullscreenActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertEquals(listOf("http://h/v.mp4", "live", "k", "http://r/", "ua", "yes"), extras(intent))

        // With only url given, type defaults to movie and every other extra to an empty string.
        app.send("exomedia3", "play", mapOf("url" to "http://h/v.mp3"))
        assertEquals(listOf("http://h/v.mp3", "movie", "", "", "", ""), extras(started()!!))

        // Without url the call answers ARGUMENT_ERROR and starts nothing, and a method the plug-in
        // lacks answers not implemented.
        assertEquals("ARGUMENT_ERROR", app.call("exomedia3", "play", mapOf<String, Any>()).error)
        assertNull(started())
        assertTrue(app.call("exomedia3", "stop").notImplemented)
    }

    @Test
    fun detachingTellsTheListenerThenEndsTheStream() {
        val events = app.listen()
        // Destroying the activity that holds the engine sends the detached event and then ends the
        // stream.
        app.main.pause().stop().destroy()
        assertEquals(listOf(DETACHED, END), events.map { it.toString() })
    }

    @Test
    fun thePlayerScreenTellsTheListenerWhenItStops() {
        val events = app.listen()
        // The media never needs to load, because pausing and stopping the screen alone must send
        // detached and then end of stream.
        app.send("exomedia3", "play", mapOf("url" to "http://127.0.0.1:1/none.wav"))
        app.host.step()
        val screen = app.host.activities.last()
        assertTrue(screen.get() is FullscreenActivity)
        screen.pause().stop()
        assertEquals(listOf(DETACHED, END), events.map { it.toString() })
    }

    @Test
    fun certificateHashIsTheSha256FingerprintOfTheDer() {
        // The hash must be the SHA-256 of the certificate's decoded DER bytes, written as
        // uppercase hex pairs joined by colons.
        val pem = """
            -----BEGIN CERTIFICATE-----
            MIIBdDCCARmgAwIBAgIUSVA0b4eBw88tuGv9HFusmPVu+QEwCgYIKoZIzj0EAwIw
            DzENMAsGA1UEAwwEdGVzdDAeFw0yNjEyMTYwNjAzMDFaFw0zNjEyMTMwNjAzMDFa
            MA8xDTALBgNVBAMMBHRlc3QwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAASEUhlY
            ktoIKO3OwraH3RmnUCAo2fqxiLgbMY42B68HgMAjE7jzIqlu73143iZLFKhv6WhB
            EqTiJ7vdihppuvKQo1MwUTAdBgNVHQ4EFgQUqkbCyCc9+oY6OdGJystce6ivkT8w
            HwYDVR0jBBgwFoAUqkbCyCc9+oY6OdGJystce6ivkT8wDwYDVR0TAQH/BAUwAwEB
            /zAKBggqhkjOPQQDAgNJADBGAiEAjRL0AZmITLwOvGsod0Klaio7GJwJD5u90dD6
            2saiE6kCIQCz9l664aO8dMUsnSMTBwjMLJH6JMBuPzufaApJXyiDQA==
            -----END CERTIFICATE-----
        """.trimIndent()
        // openssl x509 -noout -fingerprint -sha256
        assertEquals("E0:46:E8:26:55:6A:61:74:A6:E7:C3:32:03:70:66:96:E7:EC:10:67:02:24:C2:94:3B:00:D2:8D:60:87:A9:34",
            Exomedia3Plugin().getCertificateHash(pem))
    }
}
