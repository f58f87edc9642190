/*
 * Runs a fullscreen ExoPlayer screen driven by the plugin's intent extras. onCreate reads the URL,
 * type, key and headers, builds a PlayerView with a custom control overlay, and calls playSmart to
 * prepare the source, using ClearKey DRM when the type is "drm". Two main-thread handlers drive
 * the UI: one refreshes the time bar every second while playing, the other hides the controls one
 * second after the last call to resetControllerTimeout, which every control handler makes. Unless
 * the type is "live", the position is saved to SharedPreferences on pause, stop and destroy; for
 * "movie" and "series" it is keyed by URL and offered back through a resume dialog. Popup menus
 * change speed, audio and subtitles by rewriting trackSelectionParameters, and D-pad keys seek and
 * move focus while the controls are hidden.
 */
package com.cm.exomedia3

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.OptIn
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.MediaDrmCallback
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import androidx.media3.ui.TimeBar
import io.flutter.plugin.common.EventChannel
import java.util.Locale
import java.util.UUID
import kotlin.math.abs

/**
 * Converts dp to pixels using the system display density, truncating the result. For example, at
 * density 2.75, 5.dp is 13.75, which truncates to 13 px.
 */
val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()

class FullscreenActivity : AppCompatActivity() {

    // Extra key for the message that onBackPressed puts into its result intent.
    val RESULT_KEY = "result_from_second_activity"

    private var player: ExoPlayer? = null
    private var playerView: PlayerView? = null

    private var controlsRoot: ViewGroup? = null
    private var playPauseButton: ImageButton? = null
    private var timeBar: DefaultTimeBar? = null
    private var fullscreenButton: ImageButton? = null
    private var currentTimeTextView: TextView? = null
    private var durationTextView: TextView? = null


    // Copied once from the plugin companion in onCreate. If the plugin later replaces or clears
    // its sink, this copy still points at the old one.
    private var eventSink: EventChannel.EventSink? = null

    // Set by the first back press and cleared by a runnable posted two seconds later. A second
    // press inside that window lets super.onBackPressed finish the screen.
    private var doubleBackToExitPressedOnce = false


    private val sharedPrefs by lazy {
        getSharedPreferences("PlayerPrefs", Context.MODE_PRIVATE)
    }

    // Set in onCreate only for "movie" and "series", as "last_playback_position_" followed by the
    // URL. saveCurrentPosition and listenLastCheckPoint both use it.
    private var prefsKey = ""
    private var type: String =""
    private var isShowLogo: String =""

    // Generated when the activity is constructed, so buttons added in code get stable IDs.
    // findViewById can then tell whether a button already exists.
    private val EXPAND_COLLAPSE_BUTTON_ID = View.generateViewId()
    private val BACK_ARROW_BUTTON_ID = View.generateViewId()
    // Shared by toggleFullscreen and toggleControlsExpansion, so each one flips whatever state the
    // other set last.
    private var isControlsExpanded = false

    // Records the last input kind. It is ENTER after control setup and after the centre or enter
    // key, DIRECTION after a right seek, and NONE once the controls hide.
    private var pLayerAction: PLayerAction = PLayerAction.NONE
    private val controlsHandler = Handler(Looper.getMainLooper())
    // Posted by resetControllerTimeout and removed whenever the controls must stay up: while
    // scrubbing, while paused, and in onPause and onStop.
    private val hideControlsRunnable = Runnable {
        hideControls()
    }
    // How long the controls stay up after the last call to resetControllerTimeout.
    private val CONTROLS_TIMEOUT_MS = 1000L

    private val progressUpdateHandler = Handler(Looper.getMainLooper())
    // A linked map keeps insertion order, so the speed menu lists entries slowest first and item
    // ids 0 to 5 follow this order.
    private val playbackSpeeds = linkedMapOf(
        "0.5x" to 0.5f,
        "0.75x" to 0.75f,
        "Normal (1x)" to 1.0f,
        "1.25x" to 1.25f,
        "1.5x" to 1.5f,
        "2x" to 2.0f
    )

    // Mirrors the player's speed. onPlaybackParametersChanged overwrites it whenever the player
    // reports a change.
    private var currentPlaybackSpeed = 1.0f // Default playback speed
    // Reposts itself every second until removeCallbacks runs. That happens when playback stops,
    // and in onPause, onStop and onDestroy.
    private val progressUpdateRunnable = object : Runnable {
        override fun run() {
            updateProgress()
            progressUpdateHandler.postDelayed(this, 1000)
        }

    }
    // Removing before posting keeps at most one hide pending. Repeated interactions therefore push
    // the hide back instead of stacking several.
    private fun resetControllerTimeout() {
        controlsHandler.removeCallbacks(hideControlsRunnable)
        controlsHandler.postDelayed(hideControlsRunnable, CONTROLS_TIMEOUT_MS)
    }

    // Copies the player's position, duration and buffered position into the labels and time bar.
    // With no player it changes nothing.
    private fun updateProgress() {
        player?.run {
            val currentPosition = currentPosition
            // Duration is C.TIME_UNSET, a negative value, until the player knows it, so it is
            // clamped to 0. The duration label then shows 00:00.
            val duration = duration.coerceAtLeast(0L)

            currentTimeTextView?.text = formatTime(currentPosition)
            durationTextView?.text = formatTime(duration)

            timeBar?.setPosition(currentPosition)
            timeBar?.setDuration(duration)
            timeBar?.setBufferedPosition(bufferedPosition)
        }
    }

    // Omits the hours field under one hour. For example, 3_725_000 ms gives "1:02:05" and 125_000
    // ms gives "02:05"; negative input gives "00:00".
    private fun formatTime(millis: Long): String {
        if (millis < 0) return "00:00"
        val totalSeconds = millis / 1000
        val seconds = totalSeconds % 60
        val minutes = (totalSeconds / 60) % 60
        val hours = totalSeconds / 3600

        return if (hours > 0) {
            String.format("%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format("%02d:%02d", minutes, seconds)
        }
    }


    // The steps run in order. The layout and PlayerView exist before the player is attached.
    // playSmart starts loading before the resume dialog can pause playback. initCustomControls
    // runs last so its listeners attach to the player created here.
    @OptIn(UnstableApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Taken once at creation. A sink the plugin sets later is not seen by this activity.
        eventSink = Exomedia3Plugin.eventSink
        window.decorView.systemUiVisibility = (
            // Immersive sticky - 4096 (1<<12)
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    // Fullscreen - 4 (1<<2)
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    // Hide navigation bar - 2 (1<<1)
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)

        // The action bar is hidden so the video takes the whole window.
        supportActionBar?.hide()
        // Keep screen on while video is playing
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContentView(R.layout.activity_fullscreen)

        val videoContainer = findViewById<FrameLayout>(R.id.video_container)

        // Without a URL, onCreate returns after setting the layout, leaving no player and no
        // controls wired.
        val videoUrl = intent.getStringExtra("video_url") ?: return
        type = intent.getStringExtra("type") ?: "movie"
        // A missing flag becomes "no", so the logo appears only for an explicit "yes".
        isShowLogo = intent.getStringExtra("so_will_show") ?: "no"
        val drmKey = intent.getStringExtra("drmKey")
        val referrer = intent.getStringExtra("referral")
        val userAgent = intent.getStringExtra("userAgent")
        Log.w("isShowingLogo", " bla $isShowLogo")


        // Create playerView and add it to layout
        playerView = PlayerView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // The built-in controller is off because the inflated custom_player_controls layout
            // provides the controls. SHOW_BUFFERING_WHEN_PLAYING still lets the view draw its
            // spinner.
            useController = false // disable built-in controller
            setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
        }
        videoContainer.addView(playerView)

        // Inflate custom controls and add them over playerView
        val controlsView = layoutInflater.inflate(R.layout.custom_player_controls, videoContainer, false)
        // Added after the PlayerView, so the controls draw on top of the video in the FrameLayout.
        videoContainer.addView(controlsView)

        // Find controls root
        controlsRoot = controlsView.findViewById(R.id.controls_root)

        // Create player and attach it to playerView
        player = ExoPlayer.Builder(this).build()

        // Attaching the player to the view gives it the view's surface for video output.
        playerView?.player = player

        if(isShowLogo == "yes"){
            // Posted, so the logo is built on a later main-thread pass after onCreate has
            // returned.
            playerView?.post {
                val logoTextView = TextView(baseContext).apply {
                    text = "player.example"
                    tag = "playerLogoTag"
                    textSize = 24f
                    setTextColor(Color.YELLOW)
                    setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)

                    val backgroundShape = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        setColor(Color.parseColor("#4D000000")) // 30% opaque black
                        // dpToPx(5) uses the Int overload, so the radius is truncated before it is
                        // turned into a Float.
                        cornerRadius = dpToPx(5).toFloat() // Rounded corners (5dp)
                    }
                    background = backgroundShape

                    val verticalPadding = dpToPx(5)
                    val horizontalPadding = dpToPx(10)
                    setPadding(horizontalPadding, dpToPx(3), horizontalPadding, verticalPadding)

                    val shadowRadius = dpToPx(1).toFloat()
                    setShadowLayer(shadowRadius, shadowRadius, shadowRadius, Color.BLACK)

                    val layoutParams = FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        gravity = Gravity.TOP or Gravity.END
                        topMargin = dpToPx(16)
                        rightMargin = dpToPx(16)
                    }
                    setLayoutParams(layoutParams)
                }
                // Fall back to the video container when the player has no overlay
                (playerView?.overlayFrameLayout ?: videoContainer).addView(logoTextView)
            }
        }
        // Starts loading before the resume check, so a saved position is applied through seekTo on
        // a player that is already prepared.
        playSmart(videoUrl, type, drmKey, referrer, userAgent)

        // Only on-demand types get a resume key and dialog. For any other type, prefsKey stays at
        // its initial value.
        if (type == "movie" || type == "series") {
            prefsKey = "last_playback_position_"+ intent.getStringExtra("video_url")
            listenLastCheckPoint()
        }

        // Setup custom controls and player listeners
        initCustomControls()
        // Tapping the video toggles the custom controls. showControls also restarts the auto-hide
        // timeout.
        playerView?.setOnClickListener {
            if (controlsRoot?.isVisible == true) {
                hideControls()
            } else {
                showControls()
            }
        }
    }

    // Builds the media source for videoUrl. The ClearKey DRM factory is used only when type equals
    // "drm", ignoring case. Every other type, "live" included, uses the plain factory, which
    // infers the format from the URL.
    @OptIn(UnstableApi::class) private fun playSmart(
        videoUrl: String,
        type: String,
        drmKey: String?,
        referrer: String?,
        userAgent: String?
    ) {
        val isLive = type.equals("live", true)
        val isDrm = type.equals("drm", true)

        // Use a common DataSource Factory builder approach
        val dataSourceFactoryBuilder = DefaultHttpDataSource.Factory()
        // A null user agent keeps the factory default. A non-null value is applied as given, even
        // when it is empty.
        userAgent?.let { dataSourceFactoryBuilder.setUserAgent(it) }
        // Use setDefaultRequestProperties for referrer
        referrer?.let {
            // Referer becomes a default header on every HTTP request this factory's sources make.
            dataSourceFactoryBuilder.setDefaultRequestProperties(mapOf("Referer" to it))
        }

        val mediaSourceFactory: DefaultMediaSourceFactory

        if (isDrm) {
            // Build the DRM session manager
            val drmSessionManager = DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(
                    C.CLEARKEY_UUID, // For ClearKey DRM
                    FrameworkMediaDrm.DEFAULT_PROVIDER
                )
                .build(object : MediaDrmCallback { // Implement the callback
                    override fun executeProvisionRequest(
                        uuid: UUID,
                        request: ExoMediaDrm.ProvisionRequest
                    ): ByteArray {
                        // For ClearKey, provisioning is not typically required.
                        return ByteArray(0)
                    }

                    // The key request is answered with the drmKey text as bytes in the default
                    // UTF-8 charset, instead of being sent to a server. A null drmKey yields an
                    // empty response.
                    override fun executeKeyRequest(uuid: UUID, request: ExoMediaDrm.KeyRequest): ByteArray {
                        // Answer with the given ClearKey response, or an empty one when none is set
                        return drmKey?.trimIndent()?.toByteArray() ?: byteArrayOf()
                    }
                })

            // Create the MediaSourceFactory and set the DRM session manager provider
            mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactoryBuilder)
                .setDrmSessionManagerProvider { drmSessionManager }
        } else {
            // For non-DRM content, just use the standard factory
            mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactoryBuilder)
        }

        player?.apply {
            // The source comes from this local factory, which may be DRM-aware. The player keeps
            // its own default media source factory for anything set later as a MediaItem.
            setMediaSource(mediaSourceFactory.createMediaSource(MediaItem.Builder().setUri(videoUrl).build()))
            prepare()
            playWhenReady = true
        }
    }

    // Looks up the controls inside controlsRoot and wires the click, scrub and player listeners.
    // It then shows the controls with focus on play/pause. If a view in the null check is missing,
    // it returns before attaching any listener.
    private fun initCustomControls() {
        val rootControls = controlsRoot ?: run {
            Log.e("FullscreenActivity", "controlsRoot is null, cannot initialize custom controls.")
            return
        }
        playPauseButton = rootControls.findViewById(R.id.btn_play_pause)
        val forwardButton = rootControls.findViewById<ImageButton>(R.id.btn_forward)
        val rewindButton = rootControls.findViewById<ImageButton>(R.id.btn_rewind)
        timeBar = rootControls.findViewById(R.id.time_bar)
        currentTimeTextView = rootControls.findViewById(R.id.txt_current_time)
        durationTextView = rootControls.findViewById(R.id.txt_duration)
        val backButton = rootControls.findViewById<ImageButton>(R.id.btn_back)
        fullscreenButton = rootControls.findViewById(R.id.btn_fullscreen)
        val subtitlesButton = rootControls.findViewById<ImageButton>(R.id.btn_subtitles)
        val audioTrackButton = rootControls.findViewById<ImageButton>(R.id.btn_audio_tracks)
        val playbackSpeedButton = rootControls.findViewById<ImageButton>(R.id.btn_playback_speed)

        // Each D-pad step on a focused time bar moves 5 s.
        timeBar?.setKeyTimeIncrement(5_000)
        // Check if essential views are found
        if (playPauseButton == null || forwardButton == null || rewindButton == null || timeBar == null ||
            currentTimeTextView == null || durationTextView == null || backButton == null ||
            fullscreenButton == null || subtitlesButton == null) {
            Log.e("FullscreenActivity", "Failed to initialize one or more custom control views")
            return
        }

        playPauseButton?.setOnClickListener {
            player?.let {
                // Toggles on isPlaying, so a player that is buffering with playWhenReady set
                // counts as not playing, and the tap calls play.
                if (it.isPlaying) it.pause() else it.play()
            }
            resetControllerTimeout()
        }

        forwardButton?.setOnClickListener {
            // Forward skips 15 s from the current position.
            player?.let { it.seekTo(it.currentPosition + 15000) }
            resetControllerTimeout()
        }

        rewindButton?.setOnClickListener {
            // Rewind steps back 5 s and never goes below 0, so at 3_000 ms it seeks to 0.
            player?.let { it.seekTo((it.currentPosition - 5000).coerceAtLeast(0)) }
            resetControllerTimeout()
        }

        backButton?.setOnClickListener {
            // Back finishes at once, unlike the system back key, which needs two presses.
            finish()
        }

        fullscreenButton?.setOnClickListener {
            toggleFullscreen()
            resetControllerTimeout()
        }

        subtitlesButton?.setOnClickListener {
            showSubtitleMenu(it)
            resetControllerTimeout()
        }

        audioTrackButton.setOnClickListener {
            showAudioTracksSelectionMenu(it) // Pass the clicked view as anchor
            resetControllerTimeout()
        }

        playbackSpeedButton.setOnClickListener { view -> // view here is the anchor
            showPlaybackSpeedSelectionMenu(view)
            resetControllerTimeout()

        }

        timeBar?.setPlayedColor(ContextCompat.getColor(this, R.color.orange_dark))
        timeBar?.setScrubberColor(ContextCompat.getColor(this, R.color.orange_dark))
        timeBar?.setBufferedColor(Color.GRAY)

        // Snaps touch scrubs to 5-second marks and keeps the controls visible while the user
        // drags.
        timeBar?.addListener(object : TimeBar.OnScrubListener {
            // Tracks if the initiated scrub was a "genuine" user interaction (like a tap)
            // rather than a rapid sequence of key presses.
            private var isActuallyScrubbing: Boolean = false
            private val SCRUB_SNAP_INTERVAL_MS = 5000L // Snap to nearest X milliseconds

            // isActuallyScrubbing is set on every scrub start, from touch or keys alike. The else
            // branches below therefore run only when a move or stop arrives without a start.
            override fun onScrubStart(timeBar: TimeBar, position: Long) { // 'position' is current view position when scrub starts
                resetControllerTimeout()
                // This callback can be triggered by keys / phone keyboard and or by touch.

                // Keep controller visible while scrubbing is in progress.
                isActuallyScrubbing = true
                // Removing the hide that resetControllerTimeout just posted keeps the controls up
                // for the whole scrub. onScrubMove posts it again on each move.
                controlsHandler.removeCallbacks(hideControlsRunnable)

            }

            override fun onScrubMove(timeBar: TimeBar, position: Long) {
                if (isActuallyScrubbing) {
                    // Show the snapped position while scrubbing.
                    resetControllerTimeout()
                    // The label shows the snapped time. For example, a scrub to 12_400 ms displays
                    // 00:10.
                    val snappedPositionDuringMove = roundToNearestInterval(position, SCRUB_SNAP_INTERVAL_MS)
                    currentTimeTextView?.text = formatTime(snappedPositionDuringMove)
                } else{

                    resetControllerTimeout()

                    // The timebar updates automatically. We can get the new position
                    // and update our text view immediately for responsiveness.
                    currentTimeTextView?.text = formatTime(position)
                }
            }
            override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
                if (isActuallyScrubbing && !canceled) {
                    // The seek uses the same snapped value the label showed. For example, 12_400
                    // seeks to 10_000 and 12_600 to 15_000.
                    val snappedPosition = roundToNearestInterval(position, SCRUB_SNAP_INTERVAL_MS)
                    player?.seekTo(snappedPosition)
                    Log.d("TimeBarScrub", "True Scrub stopped. Original: $position, Snapped: $snappedPosition")
                } else if (!isActuallyScrubbing && !canceled) {
                    Log.d("TimeBarScrub", "Key-related Scrub stop. Position: $position")
                }
                resetControllerTimeout()

                isActuallyScrubbing = false // Reset the flag for the next distinct scrub action.
            }
        })

        player?.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // Any playback error leads to retryPlayback, which prepares the current item
                // again.
                retryPlayback()
            }

            override fun onPlaybackStateChanged(state: Int) {
                // The icon is refreshed on every state change, in addition to isPlaying changes,
                // so it stays correct through buffering and the end of playback.
                updatePlayPauseButton()
                when (state) {
                    Player.STATE_BUFFERING -> {
                        // The buffering spinner is looked up by id on each change, not cached, and
                        // is hidden in every other state.
                        findViewById<ProgressBar>(R.id.progress_buffering)?.visibility = View.VISIBLE
                    }
                    Player.STATE_READY -> {
                        // Duration is read again here because it is only reliable once the player
                        // is ready.
                        durationTextView?.text = formatTime(player?.duration ?: 0)
                        timeBar?.setDuration(player?.duration ?: 0)
                        findViewById<ProgressBar>(R.id.progress_buffering)?.visibility = View.GONE
                        // Log when the player speed is out of sync
                        player?.playbackParameters?.speed?.let { currentPlayerSpeedAccordingToPlayer ->
                            if (currentPlayerSpeedAccordingToPlayer != currentPlaybackSpeed) {
                                Log.d("SpeedFix", "Reapplying speed $currentPlaybackSpeed on ready")
                            }
                        }
                    }
                    Player.STATE_ENDED -> {
                        findViewById<ProgressBar>(R.id.progress_buffering)?.visibility = View.GONE
                    }
                    Player.STATE_IDLE -> { /* Initial state, or after error before prepare/setMediaSource */
                        findViewById<ProgressBar>(R.id.progress_buffering)?.visibility = View.GONE
                    }
                }
            }

            override fun onIsPlayingChanged(playing: Boolean) {
                updatePlayPauseButton()
                // Progress polling runs only while playing. Pausing stops the polling and cancels
                // the pending hide, so the controls stay up.
                if (playing) {
                    progressUpdateHandler.post(progressUpdateRunnable)
                    resetControllerTimeout() // Start/reset timeout when playback starts
                } else {
                    progressUpdateHandler.removeCallbacks(progressUpdateRunnable)
                    // When paused, typically controls stay visible for interaction
                    controlsHandler.removeCallbacks(hideControlsRunnable) // So they don't hide while paused
                }
            }

            override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
                super.onPlaybackParametersChanged(playbackParameters)
                val oldSpeedVariable = currentPlaybackSpeed
                // Keeps currentPlaybackSpeed in step with the player, whatever set the speed.
                currentPlaybackSpeed = playbackParameters.speed
                Log.i(
                    "PlaybackSpeedListener",
                    "Player speed changed. Old member var speed: $oldSpeedVariable, New value from listener: $currentPlaybackSpeed. Actual player speed: ${player?.playbackParameters?.speed}"
                )
            }
            override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            }
        })

        // Initial UI state
        if (player?.isPlaying == true) {
            progressUpdateHandler.post(progressUpdateRunnable)
        }
        updatePlayPauseButton()
        pLayerAction = PLayerAction.ENTER
        playPauseButton?.requestFocus()
        // Showing the controls also starts the first auto-hide timeout.
        showControls()
    }

    // Sets the current media item again and prepares it. With no current item, nothing happens.
    private fun retryPlayback() {
        player?.let { exoPlayer ->
            val currentMediaItem = exoPlayer.currentMediaItem
            if (currentMediaItem != null) {
                exoPlayer.setMediaItem(currentMediaItem)
                exoPlayer.prepare()
                exoPlayer.playWhenReady = true // Start playing once ready
            }
        }
    }
    // Math.round rounds halves up. For example, 7_500 with a 5_000 interval gives 10_000, and
    // 7_499 gives 5_000; an interval of 0 or less returns the value unchanged.
    private fun roundToNearestInterval(value: Long, interval: Long): Long {
        if (interval <= 0) return value // Avoid division by zero
        return (Math.round(value.toDouble() / interval) * interval)
    }
    // Adds one checkable item per playbackSpeeds entry and checks the one within 0.01 of the
    // player's speed. A speed outside the list leaves every item unchecked.
    private fun showPlaybackSpeedSelectionMenu(anchorView: View) {
        resetControllerTimeout()
        val exoPlayer = player ?: return
        val currentSpeed = exoPlayer.playbackParameters?.speed
        Log.d("PlaybackSpeedMenu", "Showing menu. Current player speed: $currentSpeed")

        val popupMenu = PopupMenu(this, anchorView, Gravity.END) // Anchored to the button view passed
        var menuItemId = 0
        val speedMenuItemIdToSpeedValue = mutableMapOf<Int, Float>()

        playbackSpeeds.forEach { (displayName, speedValue) ->
            val item = popupMenu.menu.add(Menu.NONE, menuItemId++, Menu.NONE, displayName)
            item.isCheckable = true
            speedMenuItemIdToSpeedValue[item.itemId] = speedValue
            // Use approximate equality for floats
            if (exoPlayer.playbackParameters?.speed?.let { abs(it - speedValue) < 0.01f } == true) {
                item.isChecked = true
            }
        }

        if (playbackSpeeds.isNotEmpty()) {
            // All items share the Menu.NONE group, so an exclusive checkable group gives
            // radio-button behaviour.
            popupMenu.menu.setGroupCheckable(Menu.NONE, true, true)
        }

        popupMenu.setOnMenuItemClickListener { menuItem: MenuItem ->
            resetControllerTimeout()
            speedMenuItemIdToSpeedValue[menuItem.itemId]?.let { speedToSetFloat ->
                Log.d("PlaybackSpeedMenu", "Setting playback speed to: $speedToSetFloat")
                // currentPlaybackSpeed is updated afterwards by onPlaybackParametersChanged, not
                // here.
                player?.setPlaybackSpeed(speedToSetFloat)
            }
            true
        }
        if (popupMenu.menu.size() == 0) {
            Toast.makeText(this, "No speed options available", Toast.LENGTH_SHORT).show()
            return
        }
        popupMenu.show()
    }


    // Lists "Default Audio" plus each renderer-supported track from supported audio groups, and
    // checks either the player's selected track or Default. A click rewrites
    // trackSelectionParameters with at most one audio override.
    private fun showAudioTracksSelectionMenu(anchorView: View) {
        val exoPlayer = player ?: return // Smart cast: 'exoPlayer' is guaranteed non-null after this line

        resetControllerTimeout()
        Log.i("AudioTracksMenu", "--- Building Audio Tracks Menu ---")

        val popupMenu = PopupMenu(this, anchorView, Gravity.END)
        val trackGroups = exoPlayer.currentTracks.groups
        Log.d("AudioTracksMenu", "Total track groups from player: ${trackGroups.size}")

        // Maps each menu item id to its group index in trackGroups and its track index inside that
        // group.
        val audioTracksDataForMenu = mutableMapOf<Int, Pair<Int, Int>>() // MenuItem.itemId to (groupIndex, trackIndexInGroup)

        // --- Setup "Default Audio" Menu Item ---
        var menuItemIndex = 0
        // Id 0 is always Default Audio. Track items take ids from 1 in group order, so for two
        // groups of two tracks the ids are 1 to 4.
        val defaultMenuItem = popupMenu.menu.add(Menu.NONE, menuItemIndex++, Menu.NONE, "Default Audio")
        defaultMenuItem.isCheckable = true
        Log.d("AudioTracksMenu", "Added 'Default Audio' menu item (ID: ${defaultMenuItem.itemId})")

        // --- Iterate Track Groups to Populate Menu ---
        val renderedAudioMenuItems = mutableListOf<MenuItem>()
        var explicitAudioTrackIsSelectedByPlayer = false // Flag to track if any actual audio track is selected

        Log.d("AudioTracksMenu", "Iterating through player's track groups to find audio tracks:")
        trackGroups.forEachIndexed { groupIndex, trackGroup ->
            if (trackGroup.type == C.TRACK_TYPE_AUDIO && trackGroup.isSupported) { // Process only supported audio track groups
                Log.d("AudioTracksMenu", "  Found Audio Group ${groupIndex} (Supported: ${trackGroup.isSupported}, MediaTrackGroup ID: '${trackGroup.mediaTrackGroup.id}', Length: ${trackGroup.length})")
                for (trackIndexInGroup in 0 until trackGroup.length) {
                    val format = trackGroup.getTrackFormat(trackIndexInGroup)
                    val isTrackSupportedByRenderer = trackGroup.isTrackSupported(trackIndexInGroup)
                    val trackName = buildTrackName(format)

                    // A track the renderer cannot play gets no menu item and no id, so ids stay
                    // consecutive.
                    if (isTrackSupportedByRenderer) { // Crucial check: only add if renderer supports it
                        val trackMenuItem = popupMenu.menu.add(Menu.NONE, menuItemIndex++, Menu.NONE, trackName)
                        trackMenuItem.isCheckable = true
                        audioTracksDataForMenu[trackMenuItem.itemId] = Pair(groupIndex, trackIndexInGroup)
                        renderedAudioMenuItems.add(trackMenuItem)
                        Log.d("AudioTracksMenu", trackName)

                        Log.d("AudioTracksMenu", "    Added menu item for: '$trackName' (ID: ${trackMenuItem.itemId}), SupportedByRenderer: true")

                        // isTrackSelected reflects the player's current choice. That choice, not
                        // earlier menu clicks, decides which item is checked.
                        if (trackGroup.isTrackSelected(trackIndexInGroup)) {
                            trackMenuItem.isChecked = true
                            explicitAudioTrackIsSelectedByPlayer = true
                            Log.i("AudioTracksMenu", "    PLAYER STATE: Track '$trackName' (Group $groupIndex, Index $trackIndexInGroup) IS CURRENTLY SELECTED in player. Marking menu item as checked.")
                        } else {
                            trackMenuItem.isChecked = false // Explicitly set
                            Log.d("AudioTracksMenu", "    PLAYER STATE: Track '$trackName' (Group $groupIndex, Index $trackIndexInGroup) is NOT selected in player.")
                        }
                    } else {
                        Log.w("AudioTracksMenu", "    Skipping audio track '$trackName' (Group $groupIndex, Index $trackIndexInGroup) - Not supported by renderer.")
                    }
                }
            }
        }

        // --- Logic for "Default Audio" menu item's checked state and player selection state ---
        // This part needs to be after iterating through all track groups to know if *any* explicit track is selected.
        if (explicitAudioTrackIsSelectedByPlayer) {
            defaultMenuItem.isChecked = false
            Log.i("AudioTracksMenu", "Final Check: An explicit audio track is selected by player. 'Default Audio' menu item UNCHECKED.")
        } else {
            // No specific audio track is selected by the player.
            // This implies "Default Audio" should be considered the active setting.
            defaultMenuItem.isChecked = true
            Log.i("AudioTracksMenu", "Final Check: NO explicit audio track selected by player. 'Default Audio' menu item CHECKED.")
        }

        // --- Configure PopupMenu for checkable items ---
        // Set group checkable if there are any items that *could* be checked (like "Default Audio" or actual tracks).
        if (renderedAudioMenuItems.isNotEmpty() || popupMenu.menu.findItem(defaultMenuItem.itemId) != null) {
            popupMenu.menu.setGroupCheckable(Menu.NONE, true, true) // true for exclusive (radio button style group)
        }


        // --- Set Click Listener for the Menu ---
        popupMenu.setOnMenuItemClickListener { menuItemClicked: MenuItem ->
            resetControllerTimeout()
            val currentPlayerForInteraction = player ?: return@setOnMenuItemClickListener true

            val oldTrackSelectionParameters = currentPlayerForInteraction.trackSelectionParameters
            Log.d("AudioTracksMenu", "MenuItem clicked: '${menuItemClicked.title}'. Old Params: $oldTrackSelectionParameters")

            // Audio is re-enabled and earlier audio overrides are cleared first. Choosing Default
            // Audio therefore leaves the track selector's own choice, and choosing a track leaves
            // exactly one override.
            val parametersBuilder = oldTrackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
                .clearOverridesOfType(C.TRACK_TYPE_AUDIO)

            if (menuItemClicked.itemId == defaultMenuItem.itemId) {
                Log.i("AudioTracksMenu", "User selected 'Default Audio'. Parameters will use default track selection.")
            } else {
                val trackKeyForSelectedItem = audioTracksDataForMenu[menuItemClicked.itemId]
                if (trackKeyForSelectedItem != null) {
                    val (clickedTrackGroupIndex, clickedTrackIndexInGroup) = trackKeyForSelectedItem
                    // Indexes into the Tracks.Group list captured when this menu was built.
                    val selectedTrackGroup = trackGroups[clickedTrackGroupIndex] // Get the original Tracks.Group
                    // An override naming one track index in the group's media TrackGroup forces
                    // the player onto that track.
                    val trackOverride = TrackSelectionOverride(selectedTrackGroup.mediaTrackGroup, clickedTrackIndexInGroup)
                    parametersBuilder.addOverride(trackOverride)
                    Log.i("AudioTracksMenu", "Applying override for track: '${menuItemClicked.title}'. Override: $trackOverride")
                } else {
                    Log.e("AudioTracksMenu", "Error: No track key found for menu item ID ${menuItemClicked.itemId} ('${menuItemClicked.title}'). Cannot apply selection.")
                    // An unknown id changes no parameters but still reports the click as handled.
                    return@setOnMenuItemClickListener true
                }
            }

            val newTrackSelectionParameters = parametersBuilder.build()
            currentPlayerForInteraction.trackSelectionParameters = newTrackSelectionParameters
            Log.i("AudioTracksMenu", "New TrackSelectionParameters set: $newTrackSelectionParameters")

            true
        }

        // The toast is informational only; the menu with just Default Audio is still shown.
        if (renderedAudioMenuItems.isEmpty() && popupMenu.menu.size() <= 1) { // Only "Default Audio" present
            Toast.makeText(this, "No specific audio tracks to select.", Toast.LENGTH_SHORT).show()
            Log.w("AudioTracksMenu", "No specific audio tracks to show in menu beyond 'Default Audio'.")
        }

        if (popupMenu.menu.size() == 0) { // Should not happen if "Default Audio" is always added
            Toast.makeText(this, "No audio options available.", Toast.LENGTH_SHORT).show()
            return
        }

        popupMenu.show()
        Log.i("AudioTracksMenu", "--- Audio Tracks Menu Displayed ---")
    }

    // Starts from the format's label. Language, channel layout and sample rate are appended only
    // when the language is known, then role suffixes follow. For example, no label, "en", 2
    // channels and 48000 Hz give "English , Stereo , 48000 Hz" in an English locale.
    private fun buildTrackName(format: Format): String {
        var trackName = format.label ?: ""

        Log.d("Track name", format.toString())
        // Common layouts get names; any other count is shown as "<n>-Channel".
        val channelInfo = when (format.channelCount) {
            1 -> "Mono"
            2 -> "Stereo"
            6 -> "5.1 Surround"
            8 -> "7.1 Surround"
            else -> "${format.channelCount}-Channel"
        }
        val formattedSampleRate = "${format.sampleRate} Hz"
        if (format.language != null && format.language != C.LANGUAGE_UNDETERMINED && format.language != "und") {
            // displayLanguage is rendered in the device's default locale, so the same track shows
            // different text on devices set to other languages.
            val language = Locale(format.language!!).displayLanguage
            trackName += listOf(language, channelInfo, formattedSampleRate)
                .filter { it.isNotEmpty() }
                .joinToString(" , ")
        }
        if ((format.roleFlags and C.ROLE_FLAG_DESCRIBES_VIDEO) != 0) {
            trackName += " (AD)"
        }
        if ((format.roleFlags and C.ROLE_FLAG_COMMENTARY) != 0) {
            trackName += " (Commentary)"
        }

        // An empty result, with no label and no usable language, falls back to a fixed name.
        if (trackName.isEmpty()) {
            trackName = "Unknown Audio"
        }
        return trackName
    }

    // Uses the same naming rules as buildTrackName, without channel and sample-rate details. The
    // language is appended directly after any label.
    private fun buildSubtitleTrackName(format: Format): String {
        var trackName = format.label ?: ""

        Log.d("Track name", format.toString())

        if (format.language != null && format.language != C.LANGUAGE_UNDETERMINED && format.language != "und") {
            val language = Locale(format.language!!).displayLanguage
            trackName += language
        }
        if ((format.roleFlags and C.ROLE_FLAG_DESCRIBES_VIDEO) != 0) {
            trackName += " (AD)"
        }
        if ((format.roleFlags and C.ROLE_FLAG_COMMENTARY) != 0) {
            trackName += " (Commentary)"
        }

        if (trackName.isEmpty()) {
            // The fallback text is shared with the audio naming, so an unnamed subtitle shows as
            // "Unknown Audio".
            trackName = "Unknown Audio"
        }
        return trackName
    }


    // Shows the pause icon while playing and play otherwise, using media3 UI drawables. With no
    // player it shows play.
    private fun updatePlayPauseButton() {
        val isPlaying = player?.isPlaying ?: false
        playPauseButton?.setImageResource(
            if (isPlaying) androidx.media3.ui.R.drawable.exo_icon_pause
            else androidx.media3.ui.R.drawable.exo_icon_play
        )
    }

    // Switches between FILL, which stretches the video to the view and ignores the aspect ratio,
    // and FIT, which letterboxes. The flag starts false, so the first press selects FILL.
    private fun toggleFullscreen() {
        isControlsExpanded = !isControlsExpanded
        if (isControlsExpanded) {
            fullscreenButton?.setImageResource(R.drawable.ic_collapse)
            playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
        }
        else {
            fullscreenButton?.setImageResource(R.drawable.ic_expand)
            playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
        playerView?.requestLayout()
        resetControllerTimeout()
    }

    // Show and hide controls with animation
    fun showControls() {
        // A fully visible root only restarts the timeout. Otherwise it fades in from alpha 0 over
        // 300 ms. setListener(null) removes the fade-out listener that hideControls put on this
        // view's shared animator, so it cannot hide the view after this fade starts.
        controlsRoot?.apply {

            if (isVisible && alpha == 1f) {
                resetControllerTimeout()
                return
            }
            alpha = 0f
            visibility = View.VISIBLE
            animate().alpha(1f).setDuration(300).setListener(null).start()
        }
        resetControllerTimeout()
    }

    fun hideControls() {
        controlsRoot?.let { root ->
            if (!root.isVisible && root.alpha == 0f) return
            // Fades out over 300 ms, then sets INVISIBLE, which keeps the layout space. The check
            // above skips a root that is already hidden and transparent.
            root.animate().alpha(0f).setDuration(300)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        root.visibility = View.INVISIBLE
                    }
                }).start()
        }
        // The pending auto-hide is cancelled because the controls are already being hidden.
        controlsHandler.removeCallbacks(hideControlsRunnable)
        pLayerAction = PLayerAction.NONE

    }

    private fun showSubtitleMenu(anchorView: View) {
        // Opens the subtitle menu, then calls showControls, which restarts the hide timeout.
        showSubtitleSelectionMenu(anchorView)
        showControls()
    }
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // While the controls are visible, every key goes to normal focus navigation and only
        // restarts the timeout. While hidden, key-down events for the D-pad and media keys are
        // consumed here to seek, toggle playback or focus a control, and the controls are shown.
        val isControlsOSD = controlsRoot?.isVisible == true

        if(isControlsOSD){
            resetControllerTimeout()
            return super.dispatchKeyEvent(event)
        }
        if (event.action == KeyEvent.ACTION_DOWN) {
            resetControllerTimeout()

            when(event.keyCode){
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Seek backward
                    player?.seekTo((player!!.currentPosition - 5_000))
                    showControls()
                    timeBar?.requestFocus()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // Seek forward
                    player?.seekTo((player!!.currentPosition + 5_000))
                    pLayerAction = PLayerAction.DIRECTION
                    showControls()
                    timeBar?.requestFocus()
                    return true
                }
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_DPAD_CENTER -> {
                    pLayerAction = PLayerAction.ENTER
                    if (player?.isPlaying == true) {
                        player?.pause()
                    } else {
                        player?.play()
                    }
                    playPauseButton?.requestFocus()
                    showControls()
                    return true // Consume event for play/pause for now
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    // Down and up only pick which control gets focus once the controls appear.
                    fullscreenButton?.requestFocus()
                    showControls()
                    return true
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    playPauseButton?.requestFocus()
                    showControls()
                    return true
                }
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
                KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD -> {
                    player?.seekTo((player!!.currentPosition + 15_000))
                    showControls()
                    return true
                }
                KeyEvent.KEYCODE_MEDIA_REWIND,
                KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD -> {
                    player?.seekTo((player!!.currentPosition - 15_000))
                    showControls()
                    return true
                }
                // With the controls hidden, back reaches the final super call, which passes it on
                // to onBackPressed.
                KeyEvent.KEYCODE_BACK -> {
                    if (controlsRoot?.isVisible == true) {
                        hideControls()
                        return true
                    }
                    // Otherwise, propagate
                }
                else -> return super.dispatchKeyEvent(event)
            }

        }

        return super.dispatchKeyEvent(event)
    }

    // Same truncating conversion as Int.dp.
    fun dpToPx(dp: Int): Int {
        return (dp * Resources.getSystem().displayMetrics.density).toInt()
    }
    // The Float overload keeps the fraction: 5f at density 2.75 gives 13.75f.
    private fun dpToPx(dp: Float): Float {
        return dp * Resources.getSystem().displayMetrics.density
    }

    // Imitates an outline with a shadow of radius strokeWidth at zero offset.
    fun setStrokeText(textView: TextView, strokeWidth: Float, strokeColor: Int, textColor: Int) {
        textView.setTextColor(textColor)
        textView.setShadowLayer(strokeWidth, 0f, 0f, strokeColor)
    }


    // The first press only shows a toast and records RESULT_CANCELED. A second press within 2 s
    // calls super, which finishes the activity.
    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            // If the user presses back again within the timeout, call the super class's
            // method, which will finish the activity.
            super.onBackPressed()
            return
        }

        // First press
        doubleBackToExitPressedOnce = true
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show()

        // Reset the flag after 2 seconds
        Handler(Looper.getMainLooper()).postDelayed({
            doubleBackToExitPressedOnce = false
        }, 2000) // 2000 milliseconds = 2 seconds

        val resultIntent = Intent()
        resultIntent.putExtra(RESULT_KEY, "User pressed back")
        setResult(RESULT_CANCELED, resultIntent)
    }

    // Releases the player and clears both handlers, so no posted runnable touches the views after
    // stop. It then sends a final "detached" event and ends the stream on the sink copied in
    // onCreate.
    override fun onStop() {
        super.onStop()
        player?.release()
        player = null
        saveCurrentPosition()
        progressUpdateHandler.removeCallbacks(progressUpdateRunnable)
        controlsHandler.removeCallbacks(hideControlsRunnable)
        // Send result back
        setResult(RESULT_OK, intent) // Set the result code
        // Exceptions from the sink are logged and not rethrown, so onStop completes.
        try {
            eventSink?.success(mapOf(
                "event" to "detached",
                "message" to "Plugin detached from engine"
            ))
            eventSink?.endOfStream()
        } catch (e: Exception) {
            Log.e("Exomedia3Plugin", "Error sending detach event", e)
        }
    }
    private fun listenLastCheckPoint() {
        // The -1 default means no saved entry. A stored 0 also skips the dialog.
        val saved = sharedPrefs.getLong(prefsKey, -1L)
        if (saved > 0) showResumeDialog(saved)
    }
    // Pauses playback until a choice is made. Start Over plays from the current position; Resume
    // seeks to savedPosition first. Closing the dialog with back or an outside touch runs neither
    // button listener.
    private fun showResumeDialog(savedPosition: Long) {
        // Pause playback while dialog is shown
        player?.pause()

        // Inflate custom layout
        val dialogView = LayoutInflater.from(this)
            .inflate(R.layout.dialog_resume_playback, null)

        val builder = AlertDialog.Builder(this)
            .setView(dialogView)
            .setCancelable(true)

        val dialog = builder.create()

        val btnStartOver = dialogView.findViewById<Button>(R.id.btn_start_over)
        val btnResume = dialogView.findViewById<Button>(R.id.btn_resume)

        // Tracks which button is highlighted. Clicks and focus changes both set it, so D-pad focus
        // shows the selected background.
        var selectedOption = "" // Default selection



        // Set click listeners
        btnStartOver.setOnClickListener {
            selectedOption = "startOver"
            player?.play()
            dialog.dismiss()
        }

        btnResume.setOnClickListener {
            selectedOption = "resume"
            player?.seekTo(savedPosition)
            player?.play()
            dialog.dismiss()
        }

        // Visually update background for focus navigation
        btnStartOver.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) selectedOption = "startOver"
            updateButtonStyles(btnStartOver, btnResume, selectedOption)
        }

        btnResume.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) selectedOption = "resume"
            updateButtonStyles(btnStartOver, btnResume, selectedOption)
        }

        // Resume gets focus when the dialog shows, so its focus listener highlights it first.
        dialog.setOnShowListener {
            btnResume.requestFocus()
        }

        dialog.show()
        // Runs right after show, before focus arrives, so both buttons start with the normal
        // background.
        updateButtonStyles(btnStartOver, btnResume, selectedOption)

    }

    // Each button gets the selected background only when selected names it. Any other value, the
    // empty string included, leaves both buttons normal.
    private fun updateButtonStyles(startOver: Button, resume: Button, selected: String) {
        startOver.background = if (selected == "startOver")
            ContextCompat.getDrawable(this, R.drawable.button_selected_bg)
        else
            ContextCompat.getDrawable(this, R.drawable.button_normal_bg)

        resume.background = if (selected == "resume")
            ContextCompat.getDrawable(this, R.drawable.button_selected_bg)
        else
            ContextCompat.getDrawable(this, R.drawable.button_normal_bg)
    }

    override fun onPause() {
        // The position is saved before pausing, so the stored value is where the viewer left off.
        saveCurrentPosition()
        player?.pause()
        progressUpdateHandler.removeCallbacks(progressUpdateRunnable)
        controlsHandler.removeCallbacks(hideControlsRunnable)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Only restarts polling if the player is still playing. Playback paused in onPause is not
        // resumed here.
        player?.let {
            if (it.isPlaying) progressUpdateHandler.post(progressUpdateRunnable) // Restart if playing
        }
    }
    override fun onDestroy() {
        saveCurrentPosition()
        progressUpdateHandler.removeCallbacks(progressUpdateRunnable)
        controlsHandler.removeCallbacks(hideControlsRunnable)
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Broadcasts PLAYBACK_COMPLETE locally on every destroy, whether or not playback actually
        // finished.
        val completionIntent = Intent("PLAYBACK_COMPLETE")
        completionIntent.putExtra("message", "Playback finished or activity destroyed")
        LocalBroadcastManager.getInstance(this).sendBroadcast(completionIntent)

        super.onDestroy()
    }

    private fun saveCurrentPosition() {
        // Stores the position unless it falls in the last second of the content, in which case the
        // entry is removed. For example, with a duration of 600_000, position 599_500 clears the
        // entry and 300_000 is saved. Nothing is written while the position or duration is not
        // positive, or for "live".
        if (type != "live") {
            player?.let {
                val pos = it.currentPosition
                if (pos > 0 && player?.contentDuration!! > 0) {
                    if (pos < player?.contentDuration!! - 1000) {
                        // Save only if not done/finished
                        sharedPrefs.edit().putLong(prefsKey, pos).apply()
                    } else {
                        // If finished or at end, clear the saved position
                        sharedPrefs.edit().remove(prefsKey).apply()
                    }
                }
            }
        }
    }
    // Sent through LocalBroadcastManager, so only receivers registered in this app's process get
    // it.
    private fun sendPlaybackEvent(event: String, message: String? = null) {
        val intent = Intent("PLAYBACK_EVENT")
        intent.putExtra("event", event)
        intent.putExtra("message", message)
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(intent)
    }
    private fun onPlaybackEvent() {
        sendPlaybackEvent("buffering", "Buffering...")
    }

    // Shows an existing back button again instead of adding a second one. Otherwise it adds a
    // top-start button that finishes the activity and swaps ripple backgrounds on focus.
    private fun addBackArrowButton(container: PlayerView) {
        // Check if button already exists
        if (container.findViewById<View>(BACK_ARROW_BUTTON_ID) != null) {
            container.findViewById<ImageButton>(BACK_ARROW_BUTTON_ID)?.visibility = View.VISIBLE
            return
        }

        val backButton = ImageButton(container.context).apply {
            id = BACK_ARROW_BUTTON_ID
            setImageResource(R.drawable.baseline_arrow_back_24)
            background = ContextCompat.getDrawable(context, R.drawable.back_button_ripple)
            contentDescription = "Expand controls"
            layoutParams = FrameLayout.LayoutParams(
                resources.getDimensionPixelSize(R.dimen.player_button_size),
                resources.getDimensionPixelSize(R.dimen.player_button_size)
            ).apply {
                gravity = Gravity.TOP or Gravity.START
                // These margins are raw pixels, unlike the dp margins of the expand button.
                marginStart = 10
                leftMargin =10
            }

            // Clears the ripple set above, so the button has no background until its first focus
            // change.
            background = null

            setOnClickListener {
                finish()
            }
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    background = ContextCompat.getDrawable(context, R.drawable.red_ripple_background) // or a selected state drawable
                } else {
                    background = ContextCompat.getDrawable(context, R.drawable.back_button_ripple)
                }
            }
        }
        container.addView(backButton)
    }
    // Shows an existing expand button again instead of adding a second one. Otherwise it adds a
    // bottom-end button whose click calls toggleControlsExpansion.
    private fun addExpandCollapseButton(container: PlayerView) {
        // Check if button already exists
        if (container.findViewById<View>(EXPAND_COLLAPSE_BUTTON_ID) != null) {
            container.findViewById<ImageButton>(EXPAND_COLLAPSE_BUTTON_ID)?.visibility = View.VISIBLE
            return
        }

        val expandButton = ImageButton(container.context).apply {
            id = EXPAND_COLLAPSE_BUTTON_ID
            setImageResource(R.drawable.ic_expand)
            contentDescription = "Expand controls"
            layoutParams = FrameLayout.LayoutParams(
                resources.getDimensionPixelSize(R.dimen.player_button_size),
                resources.getDimensionPixelSize(R.dimen.player_button_size)
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                // Uses the Int.dp extension, so at density 2.75 the end margin is 275 px and the
                // bottom margin 13 px.
                marginEnd = 100.dp
                bottomMargin = 5.dp
            }

            background = null

            setOnClickListener {
                toggleControlsExpansion()
            }
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    background = ContextCompat.getDrawable(context, R.drawable.button_select_new_bg) // or a selected state drawable
                } else {
                    background = ContextCompat.getDrawable(context, R.drawable.button_normal_bg)
                }
            }
        }
        container.addView(expandButton)
    }

    // Flips the shared flag. When the expand button exists in playerView, it switches between
    // FIXED_HEIGHT and FIT; on collapse it also resets the PlayerView to centred full-size layout
    // params.
    private fun toggleControlsExpansion() {
        isControlsExpanded = !isControlsExpanded
        playerView?.findViewById<ImageButton>(EXPAND_COLLAPSE_BUTTON_ID)?.apply {
            if (isControlsExpanded) {
                setImageResource(R.drawable.ic_collapse)
                contentDescription = "Collapse controls"
                background = null // Ensure background is null
                background = ContextCompat.getDrawable(context, R.drawable.button_select_new_bg) // or a selected state drawable
                // FIXED_HEIGHT keeps the view's height and derives the width from the video's
                // aspect ratio.
                playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT

                playerView?.controllerHideOnTouch = true // Allow hiding on touch if desired
                playerView?.showController()
                requestFocus()
            }
            else {
                setImageResource(R.drawable.ic_expand)
                contentDescription = "Expand controls"
                background = null // Ensure background is null
                background = ContextCompat.getDrawable(context, R.drawable.button_select_new_bg) // or a selected state drawable
                val metrics = DisplayMetrics()
                windowManager.defaultDisplay.getMetrics(metrics)
                val playerLayoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                ).apply {
                    gravity = Gravity.CENTER
                }
                playerView?.layoutParams = playerLayoutParams
                playerView?.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                playerView?.controllerHideOnTouch = true
                playerView?.showController() // Keep controller visible after toggle
                requestFocus()
            }
        }
        playerView?.requestLayout()
    }

    // Collects supported text tracks first and shows a toast instead of a menu when there are
    // none. Otherwise the menu offers Off plus one item per track, with ids from 1.
    private fun showSubtitleSelectionMenu(anchorView: View) {
        resetControllerTimeout()
        val exoPlayer = player ?: return

        val trackGroups = exoPlayer.currentTracks.groups
        val subtitleTracksDataForMenu = mutableListOf<Pair<Format, Pair<Int, Int>>>()

        trackGroups.forEachIndexed { groupIndex, trackGroup ->
            if (trackGroup.type == C.TRACK_TYPE_TEXT && trackGroup.isSupported) {
                for (trackIndexInGroup in 0 until trackGroup.length) {
                    if (trackGroup.isTrackSupported(trackIndexInGroup)) {
                        val format = trackGroup.getTrackFormat(trackIndexInGroup)
                        subtitleTracksDataForMenu.add(Pair(format, Pair(groupIndex, trackIndexInGroup)))
                    }
                }
            }
        }

        if (subtitleTracksDataForMenu.isEmpty()) {
            Toast.makeText(this, "No subtitles available", Toast.LENGTH_SHORT).show()
            Log.d("SubtitlesMenu", "No subtitle tracks found.")
            return
        }

        val popupMenu = PopupMenu(this, anchorView, Gravity.END)
        var menuItemId = 0

        val offItem = popupMenu.menu.add(Menu.NONE, menuItemId++, Menu.NONE, "Off")
        offItem.isCheckable = true

        val subtitleMenuItemIdToTrackInfo = mutableMapOf<Int, Pair<Int, Int>>()
        var explicitSubtitleIsSelected = false

        subtitleTracksDataForMenu.forEach { (format, trackKey) ->
            val (groupIndex, trackIndexInGroup) = trackKey
            val displayName = buildSubtitleTrackName(format)
            val item = popupMenu.menu.add(Menu.NONE, menuItemId++, Menu.NONE, displayName)
            item.isCheckable = true
            subtitleMenuItemIdToTrackInfo[item.itemId] = trackKey

            val trackGroup = trackGroups[groupIndex]
            // A track counts as active only when both its group and the track are selected. When
            // none is active, Off is checked.
            if (trackGroup.isSelected && trackGroup.isTrackSelected(trackIndexInGroup)) {
                item.isChecked = true
                explicitSubtitleIsSelected = true // Mark that a specific subtitle is selected
            }
        }

        popupMenu.menu.setGroupCheckable(Menu.NONE, true, true) // Radio button behavior

        // If no explicit subtitle is selected by the player, "Off" is effectively the active setting.
        if (!explicitSubtitleIsSelected) {
            popupMenu.menu.findItem(offItem.itemId)?.isChecked = true
        }

        popupMenu.setOnMenuItemClickListener { menuItem: MenuItem ->
            resetControllerTimeout()
            val currentPlayerForInteraction = player ?: return@setOnMenuItemClickListener true
            val oldParams = currentPlayerForInteraction.trackSelectionParameters
            // Clearing text overrides first keeps at most one subtitle override.
            val parametersBuilder = oldParams.buildUpon().clearOverridesOfType(C.TRACK_TYPE_TEXT)

            if (menuItem.itemId == offItem.itemId) {
                // Off disables the whole text track type instead of only clearing overrides.
                parametersBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                Log.d("SubtitlesMenu", "Selected: Off")
            } else {
                // Text is re-enabled before the override is added, so picking a track after Off
                // works.
                parametersBuilder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                val trackKey = subtitleMenuItemIdToTrackInfo[menuItem.itemId]
                if (trackKey != null) {
                    val (groupIndex, trackIndexInGroup) = trackKey
                    val trackGroup = trackGroups[groupIndex]
                    val override = TrackSelectionOverride(trackGroup.mediaTrackGroup, trackIndexInGroup)
                    parametersBuilder.addOverride(override)
                    Log.d("SubtitlesMenu", "Selected subtitle: ${menuItem.title}")
                }
            }
            currentPlayerForInteraction.trackSelectionParameters = parametersBuilder.build()
            true
        }
        popupMenu.show()
    }
}
