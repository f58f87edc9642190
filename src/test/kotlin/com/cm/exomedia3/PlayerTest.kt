/*
 * Tests the full-screen player end to end under Robolectric. Each test serves media from a local
 * FileServer and sends a play call on exomedia3 as the Dart side does. It then steps the host
 * until the started FullscreenActivity's player is ready, and works on the PlayerView inside
 * video_container through clicks, keys, popup menus and the looper clock. Checks read the player's
 * state, the PlayerPrefs preferences, dialogs, toasts and local broadcasts. Every test gets its
 * own server, app and preferences, and the server is closed after each test.
 */
package com.cm.exomedia3

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import com.obvoza.cmtv.App
import com.obvoza.cmtv.FileServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * Each served path maps to the bytes of the test resource under /media, so a missing resource
     * fails at construction. Any other path, such as /missing.mkv, gets a 404.
     */
    private val server = FileServer(listOf("tracks.mkv", "tone.wav", "live/index.m3u8", "live/seg0.ts", "live/seg1.ts").associate { "/$it" to javaClass.getResource("/media/$it")!!.readBytes() })
    private val app = App()
    /**
     * This is the preferences file the screen keeps resume positions in, which the resume test
     * reads and writes directly.
     */
    private val prefs = app.host.application.getSharedPreferences("PlayerPrefs", Context.MODE_PRIVATE)

    @After
    fun stop() = server.close()

    /**
     * Plays [path] through the plug-in as the Dart side does, and returns the screen it opens once its
     * player is ready. Robolectric's AudioTrack takes audio at once, so playing media runs to its end.
     */
    private fun open(path: String = "/tracks.mkv", vararg extras: Pair<String, String>, ready: Boolean = true): FullscreenActivity {
        // The extras are merged after url, so a later pair with the same key wins. The step that
        // follows is what launches the activity the call started.
        app.send("exomedia3", "play", mapOf("url" to server.url(path)) + extras)
        app.host.step()
        // The screen the call started is the newest controller in the host's list.
        val screen = app.host.activities.last().get() as FullscreenActivity
        // Pass ready = false for media that never loads, or this wait fails at its 20 s timeout.
        if (ready) app.waitFor("ready") { player(screen).playbackState >= Player.STATE_READY }
        return screen
    }

    /**
     * Takes the newest screen off the host's list and runs it through pause, stop and destroy,
     * which releases its player.
     */
    private fun close() = app.host.activities.removeLast().pause().stop().destroy()

    /**
     * The PlayerView is expected as the first child of video_container.
     */
    private fun playerView(screen: FullscreenActivity) = screen.findViewById<FrameLayout>(R.id.video_container).getChildAt(0) as PlayerView

    private fun player(screen: FullscreenActivity) = playerView(screen).player!!

    private fun click(screen: FullscreenActivity, id: Int) = screen.findViewById<View>(id).performClick()

    /**
     * A depth-first search that answers the first ListView it finds, the view itself included, or
     * null when there is none.
     */
    private fun findList(view: View): ListView? =
        view as? ListView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findList(group.getChildAt(it)) } }

    /** Opens the menu of [button] and answers its item titles, choosing [choice] when given. */
    private fun menu(screen: FullscreenActivity, button: Int, choice: String? = null): List<String> {
        click(screen, button)
        app.host.step()
        // Windows are searched newest first, so the popup just opened by the click wins over the
        // screen's own window.
        val list = Shadow.extract<ShadowWindowManagerImpl>(screen.windowManager).views.reversed().firstNotNullOf { findList(it) }
        val titles = (0 until list.adapter.count).map { (list.adapter.getItem(it) as MenuItem).title.toString() }
        // Clicking by position goes through the list's item-click path, as a real selection would,
        // and the step after it lets the menu act and close.
        if (choice != null) titles.indexOf(choice).let { list.performItemClick(null, it, list.adapter.getItemId(it)) }
        app.host.step()
        return titles
    }

    /** Pauses the player at [position] and waits until it is ready there. */
    private fun pauseAt(screen: FullscreenActivity, position: Long) = player(screen).run {
        pause()
        seekTo(position)
        // Seeking while paused leaves playWhenReady false, so READY here means the frame at
        // position is loaded and the position does not advance.
        app.waitFor("ready at $position") { playbackState == Player.STATE_READY }
    }

    /** Runs the main looper through [ms] of its clock. */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Answers the language of each selected track group of the given type, taken from the group's
     * first format. An empty list means nothing of that type is selected.
     */
    private fun selected(screen: FullscreenActivity, type: Int) =
        player(screen).currentTracks.groups.filter { it.type == type && it.isSelected }.map { it.getTrackFormat(0).language }

    @Test
    fun playsEachTypeWithTheHeadersAndRetriesOnErrors() {
        // The drm pass plays the same wav as movie with no drmKey, so it only shows that this type
        // still loads and plays with the headers.
        for ((type, path) in listOf("movie" to "/tone.wav", "live" to "/live/index.m3u8", "drm" to "/tone.wav")) {
            val screen = open(path, "type" to type, "referral" to "http://referrer/", "userAgent" to "agent/1")
            app.waitFor("$type played to the end") { player(screen).playbackState == Player.STATE_ENDED }
            // The buffering spinner must be hidden once playback has ended.
            assertEquals(View.GONE, screen.findViewById<View>(R.id.progress_buffering).visibility)
            close()
        }
        // Live playback must have fetched both segments as well as the playlist.
        assertTrue(server.requests.map { it["path"] }.containsAll(listOf("/tone.wav", "/live/index.m3u8", "/live/seg0.ts", "/live/seg1.ts")))
        // Every request, segments included, must carry the referral and userAgent values as
        // Referer and User-Agent.
        assertTrue(server.requests.all { it["Referer"] == "http://referrer/" && it["User-Agent"] == "agent/1" })

        // The server answers 404 here, and the wait expects the player to request the file at
        // least three times in all.
        open("/missing.mkv", ready = false)
        app.waitFor("retries") { server.requests.count { it["path"] == "/missing.mkv" } >= 3 }
    }

    @Test
    fun theLogoShowsOnlyWhenAsked() {
        // With so_will_show = yes, a view tagged playerLogoTag appears inside the PlayerView; with
        // any other value it is left out.
        val shown = open("/tone.wav", "so_will_show" to "yes")
        assertNotNull(playerView(shown).findViewWithTag<TextView>("playerLogoTag"))
        close()
        assertNull(playerView(open("/tone.wav", "so_will_show" to "no")).findViewWithTag<TextView>("playerLogoTag"))
    }

    @Test
    fun aSavedPositionOffersToResumeAndPausingSavesIt() {
        // The saved position is keyed by this prefix plus the full URL, so another URL or port
        // gets its own entry.
        val key = "last_playback_position_" + server.url("/tracks.mkv")
        prefs.edit().putLong(key, 7_000).commit()
        var screen = open()
        // A stored 7 000 ms makes the screen open a dialog with Resume and Start over buttons.
        val (resume, startOver) = listOf(R.id.btn_resume, R.id.btn_start_over).map { ShadowDialog.getLatestDialog().findViewById<View>(it) }
        // The focused button takes the selected background and the other button the normal one,
        // with no tint over either.
        startOver.requestFocus()
        assertEquals(R.drawable.button_selected_bg, shadowOf(startOver.background).createdFromResId)
        assertEquals(R.drawable.button_normal_bg, shadowOf(resume.background).createdFromResId)
        assertTrue(resume.backgroundTintList == null && startOver.backgroundTintList == null)
        resume.performClick()
        // Resume seeks to the saved 7 000 ms and plays, and the range allows for playback running
        // on before the check.
        assertTrue(player(screen).currentPosition in 7_000..8_000 && player(screen).playWhenReady)
        close()

        screen = open()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_start_over).performClick()
        assertTrue(player(screen).currentPosition < 1_000 && player(screen).playWhenReady)
        player(screen).seekTo(4_000)
        // Pausing the screen stores the player's position, here 4 000.
        app.host.activities.last().pause()
        assertEquals(4_000, prefs.getLong(key, -1))
        // This is half a second before the 20 s end of tracks.mkv (its duration text reads 00:20),
        // and pausing there removes the entry instead of saving it.
        player(screen).seekTo(19_500)
        app.host.activities.last().resume().pause()
        assertFalse(prefs.contains(key))
        close()

        prefs.edit().putLong(key, 7_000).commit()
        val dialog = ShadowDialog.getLatestDialog()
        // For live media no dialog opens, since the newest dialog is still the earlier one, and
        // pausing leaves the stored 7 000 unchanged.
        screen = open("/tracks.mkv", "type" to "live")
        assertTrue(ShadowDialog.getLatestDialog() === dialog)
        player(screen).seekTo(4_000)
        app.host.activities.last().pause()
        assertEquals(7_000, prefs.getLong(key, -1))
    }

    @Test
    fun theControls() {
        val screen = open()
        val player = player(screen)
        pauseAt(screen, 2_000)
        // Each click on the play/pause button toggles playWhenReady.
        click(screen, R.id.btn_play_pause)
        assertTrue(player.playWhenReady)
        click(screen, R.id.btn_play_pause)
        assertFalse(player.playWhenReady)

        // Forward adds 15 s, so 2 000 becomes 17 000.
        click(screen, R.id.btn_forward)
        assertEquals(17_000, player.currentPosition)
        // Rewind takes off 5 s, so 17 000 becomes 12 000.
        click(screen, R.id.btn_rewind)
        assertEquals(12_000, player.currentPosition)
        player.seekTo(3_000)
        // From 3 000 a 5 s rewind would go below zero, so the position stops at 0.
        click(screen, R.id.btn_rewind)
        assertEquals(0, player.currentPosition)
        assertEquals("00:20", screen.findViewById<TextView>(R.id.txt_duration).text)

        val fullscreen = screen.findViewById<ImageButton>(R.id.btn_fullscreen)
        // The fullscreen button switches the PlayerView between fill and fit and swaps its icon
        // between collapse and expand.
        click(screen, R.id.btn_fullscreen)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, playerView(screen).resizeMode)
        assertEquals(R.drawable.ic_collapse, shadowOf(fullscreen.drawable).createdFromResId)
        click(screen, R.id.btn_fullscreen)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, playerView(screen).resizeMode)
        assertEquals(R.drawable.ic_expand, shadowOf(fullscreen.drawable).createdFromResId)

        val controls = screen.findViewById<View>(R.id.controls_root)
        // The controls hide themselves about a second after the last action. A tap on the player
        // shows them again at full alpha, and another tap hides them.
        app.waitFor("controls hidden after a second") { controls.visibility == View.INVISIBLE }
        playerView(screen).performClick()
        app.waitFor("controls shown on a tap") { controls.visibility == View.VISIBLE && controls.alpha == 1f }
        playerView(screen).performClick()
        // The 900 ms limit shows that the tap hides the controls itself, without waiting for the
        // one-second timer.
        app.waitFor("controls hidden on a tap", timeoutMs = 900) { controls.visibility == View.INVISIBLE }

        // Each key on the time bar moves it 5 s; the time text shows the position snapped to 5 s, and
        // the player seeks there when the scrub stops.
        player.seekTo(1_000)
        val bar = screen.findViewById<DefaultTimeBar>(R.id.time_bar)
        bar.setPosition(1_000)
        repeat(2) { bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)) }
        // From 1 000, two 5 s steps reach 11 000, which the text shows snapped to 10 000 as 00:10.
        assertEquals("00:10", screen.findViewById<TextView>(R.id.txt_current_time).text)
        // The seek waits for the scrub to stop, so 1.1 s of looper clock runs before the player is
        // expected at 10 000.
        idle(1_100)
        assertEquals(10_000, player.currentPosition)

        // The back button finishes the screen at once, unlike the back key, which needs two
        // presses.
        click(screen, R.id.btn_back)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun theMenus() {
        var screen = open()
        pauseAt(screen, 1_000)
        // Menu items are chosen by their title text, so these strings must match the screen's
        // labels exactly.
        menu(screen, R.id.btn_playback_speed, "1.5x")
        assertEquals(1.5f, player(screen).playbackParameters.speed)

        // The audio menu lists a default entry, then each track as language, channels and sample
        // rate.
        assertEquals(listOf("Default Audio", "English , Mono , 8000 Hz", "French , Mono , 8000 Hz"),
            menu(screen, R.id.btn_audio_tracks, "French , Mono , 8000 Hz"))
        // The track selection is applied asynchronously, so the test waits for the player's
        // selected tracks to change.
        app.waitFor("French audio") { selected(screen, C.TRACK_TYPE_AUDIO) == listOf("fr") }

        assertEquals(listOf("Off", "English"), menu(screen, R.id.btn_subtitles, "English"))
        app.waitFor("English subtitles") { selected(screen, C.TRACK_TYPE_TEXT) == listOf("en") }
        // Choosing Off clears the text selection.
        menu(screen, R.id.btn_subtitles, "Off")
        app.waitFor("no subtitles") { selected(screen, C.TRACK_TYPE_TEXT).isEmpty() }
        close()

        screen = open("/tone.wav")
        // For media with no text tracks, the subtitles button shows a toast instead of a menu.
        click(screen, R.id.btn_subtitles)
        assertEquals("No subtitles available", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun remoteKeysWithTheControlsHidden() {
        val screen = open()
        val player = player(screen)
        pauseAt(screen, 3_000)
        val controls = screen.findViewById<View>(R.id.controls_root)
        // Keys are tested with the controls hidden. The helper waits until the controls are fully
        // shown or hidden, hides them with a tap if they are shown, waits for that, and then sends
        // the key to the activity.
        fun key(code: Int) {
            app.waitFor("controls settled") { controls.alpha == 1f || controls.visibility == View.INVISIBLE }
            if (controls.visibility == View.VISIBLE) playerView(screen).performClick()
            app.waitFor("controls hidden") { controls.visibility == View.INVISIBLE }
            screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        }
        // With the controls hidden, right and left move 5 s and fast-forward and rewind move 15 s:
        // 3 000 goes to 8 000, back to 3 000, on to 18 000, and back to 3 000.
        for ((code, position) in listOf(KeyEvent.KEYCODE_DPAD_RIGHT to 8_000L, KeyEvent.KEYCODE_DPAD_LEFT to 3_000L,
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD to 18_000L, KeyEvent.KEYCODE_MEDIA_REWIND to 3_000L)) {
            key(code)
            assertEquals(position, player.currentPosition)
        }
        // Center and Enter both resume a paused player.
        for (code in listOf(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER)) {
            player.pause()
            key(code)
            assertTrue(player.playWhenReady)
        }
        // Down moves the focus to the fullscreen button, and up moves it to play/pause.
        key(KeyEvent.KEYCODE_DPAD_DOWN)
        assertTrue(screen.findViewById<View>(R.id.btn_fullscreen).isFocused)
        key(KeyEvent.KEYCODE_DPAD_UP)
        assertTrue(screen.findViewById<View>(R.id.btn_play_pause).isFocused)
    }

    @Test
    fun backTwiceLeavesAndLeavingReleasesAndBroadcasts() {
        val screen = open("/tone.wav")
        // The first press of back only shows a toast.
        screen.onBackPressed()
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast())
        // After 2.1 s the first press no longer counts, so the next press only shows the toast
        // again and the press after it finishes the screen.
        idle(2_100)
        screen.onBackPressed()
        assertFalse(screen.isFinishing)
        screen.onBackPressed()
        assertTrue(screen.isFinishing)

        val received = mutableListOf<String?>()
        // The receiver is registered after the screen is finishing but before it is destroyed, so
        // it hears only the broadcast sent while closing.
        LocalBroadcastManager.getInstance(app.host.application).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { received += intent.action }
        }, IntentFilter("PLAYBACK_COMPLETE"))
        val player = player(screen)
        // Destroying the screen releases the player, which leaves it in STATE_IDLE.
        close()
        assertEquals(Player.STATE_IDLE, player.playbackState)
        // Local broadcasts are delivered through the main looper, so the receiver runs only after
        // one more step.
        app.host.step()
        assertEquals(listOf("PLAYBACK_COMPLETE"), received)
    }
}
