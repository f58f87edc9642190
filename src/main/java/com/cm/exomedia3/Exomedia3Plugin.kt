/*
 * Bridges Flutter to native playback. The "exomedia3" method channel takes a "play" call, copies
 * its arguments into an Intent and starts FullscreenActivity in a new task. The "exomedia3/events"
 * event channel exposes its sink through the companion object, so the activity can post events to
 * Dart without holding a plugin reference. The sink is set when Dart listens and cleared on cancel
 * or detach. onAttachedToEngine must run before any call, because it stores the binding whose
 * application context launches the activity. The private play helpers each call stopPlayer first,
 * so the plugin holds at most one ExoPlayer and PlayerView at a time.
 */
package com.cm.exomedia3

import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.ExoMediaDrm
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.MediaDrmCallback
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.ui.PlayerView

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.util.UUID

class Exomedia3Plugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private val PLAY_REQUEST_CODE = 1001
    private lateinit var channel: MethodChannel
    private var eventChannel: EventChannel? = null

    /**
     * Set in onAttachedToEngine and cleared in onDetachedFromEngine. onMethodCall and the play
     * helpers read its application context, and the helpers return without building a player while
     * it is null.
     */
    private var flutterPluginBinding: FlutterPlugin.FlutterPluginBinding? = null
    private var player: ExoPlayer? = null
    private var playerView: PlayerView? = null
    /**
     * Holds the last Result passed to onMethodCall. Every branch of onMethodCall also answers that
     * Result before returning.
     */
    private var pendingResult: MethodChannel.Result? = null // Stores the result callback

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        this.flutterPluginBinding = flutterPluginBinding
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "exomedia3")
        channel.setMethodCallHandler(this)
        // Events flow one way, from native to Dart, through the sink that the stream handler below
        // stores.
        eventChannel = EventChannel(flutterPluginBinding.getBinaryMessenger(), "exomedia3/events")
        eventChannel?.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                // Storing the sink in the companion lets FullscreenActivity read it in onCreate.
                // Only the latest listener's sink is kept, because each onListen overwrites it.
                eventSink = events
            }

            override fun onCancel(arguments: Any?) {
                // Once Dart cancels, activities created afterwards copy null and send nothing.
                eventSink = null
            }
        })
    }



    /**
     * SHA-256 fingerprint of the DER encoding of the X.509 certificate in [pemContent], as uppercase
     * hex pairs joined by ':'.
     */
    fun getCertificateHash(pemContent: String): String {
        // Input that is not a parseable X.509 certificate makes generateCertificate throw
        // CertificateException, and the exception reaches the caller unchanged.
        val certificate = CertificateFactory.getInstance("X.509")
            .generateCertificate(pemContent.byteInputStream())
        // The digest covers the DER bytes from certificate.encoded, not the PEM text. Each byte
        // becomes two uppercase hex digits, so a 32-byte SHA-256 digest yields 32 pairs joined by
        // 31 colons, 95 characters in all.
        return MessageDigest.getInstance("SHA-256").digest(certificate.encoded)
            .joinToString(":") { "%02X".format(it) }
    }


    /**
     * Only "play" is handled. It needs a "url" argument and fills the others with defaults: type
     * becomes "movie" and the rest become empty strings. It then starts FullscreenActivity and
     * answers success at once, without waiting for playback to start or end.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val context = flutterPluginBinding?.applicationContext

        if (call.method == "play") {
            pendingResult = result  // Save the result callback

            // A missing url answers ARGUMENT_ERROR and returns before any Intent is built, so no
            // activity is started.
            val videoUrl = call.argument<String>("url") ?: run {
                result.error("ARGUMENT_ERROR", "URL argument is missing", null)
                return
            }
            val type = call.argument<String>("type") ?: "movie"
            val drmKey = call.argument<String>("drmKey") ?: ""
            val referral = call.argument<String>("referral") ?: ""
            val userAgent = call.argument<String>("userAgent") ?: ""
            // The logo flag travels as a string. FullscreenActivity shows its logo only when the
            // value equals "yes", so the empty default hides it.
            val isShowLogo = call.argument<String>("so_will_show") ?: ""

            if (type == "drm") {
            }

            // Pass data to the fullscreen activity
            val intent = Intent(context, FullscreenActivity::class.java).apply {
                // These extra keys must match the names FullscreenActivity reads in onCreate. Note
                // that the url is sent under "video_url", not "url".
                putExtra("video_url", videoUrl)
                putExtra("type", type)
                putExtra("drmKey", drmKey)
                putExtra("referral", referral)
                putExtra("userAgent", userAgent)
                putExtra("so_will_show", isShowLogo)
                // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                // application context rather than from an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Start the activity
            context!!.startActivity(intent)
            // The success reply means only that the activity was launched. Playback progress
            // reaches Dart through the event channel instead.
            result.success(null)

        } else {
            pendingResult = result
            // Any other method name is reported to Dart as not implemented.
            result.notImplemented()
        }
    }
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Teardown runs in a fixed order: notify Dart, unregister both handlers, release the
        // player, then drop the references.
        Log.d("Exomedia3Plugin", "Detaching from engine")

        // First notify via event channel
        eventSink?.let { sink ->
            try {
                // The final "detached" event and endOfStream are sent before the stream handler is
                // removed, so Dart receives them while the stream is still set up.
                sink.success(mapOf("event" to "detached", "message" to "Plugin detached from engine"))

                sink.endOfStream()
            } catch (e: Exception) {
                // A failure while sending is logged and swallowed, so channel and player cleanup
                // below still runs.
                Log.e("Exomedia3Plugin", "Error sending detach event", e)
            }
        }

        // Clean up channels
        channel.setMethodCallHandler(null)
        eventChannel?.setStreamHandler(null)

        // Clean up player
        stopPlayer()

        // Clear references
        flutterPluginBinding = null
        // Clearing the shared sink means activities created later copy null in onCreate. An
        // activity that already copied the sink keeps its own reference.
        eventSink = null
        eventChannel = null

        Log.d("Exomedia3Plugin", "Successfully detached")
    }



    /**
     * Plays videoUrl with a default ExoPlayer, which infers the media type from the URI. The
     * PlayerView is only held in a field and is not added to any layout here.
     */
    private fun playVideo(videoUrl: String) {
        stopPlayer()
        val context = flutterPluginBinding?.applicationContext ?: return
        player = ExoPlayer.Builder(context).build()

        playerView = PlayerView(context).apply {
            player = this@Exomedia3Plugin.player
            useController = true
        }

        val mediaItem = MediaItem.fromUri(videoUrl)
        player?.setMediaItem(mediaItem)
        player?.prepare()
        // playWhenReady starts playback automatically once prepare has buffered enough.
        player?.playWhenReady = true
    }

    /**
     * Plays an HLS stream. The MIME type is forced, so the stream is parsed as HLS even when the
     * URL lacks a .m3u8 extension, and optional User-Agent and Referer headers go with every HTTP
     * request.
     */
    private fun playLiveVideo(
        url: String,
        referrer: String?,
        userAgent: String?
    ) {
        // Stop any existing player
        stopPlayer()

        val context = flutterPluginBinding?.applicationContext ?: return

        // Setup HTTP data source with custom headers
        val dataSourceFactory = DefaultHttpDataSource.Factory().apply {
            // A null or blank value is skipped, so the data source keeps its default user agent.
            if (!userAgent.isNullOrBlank()) {
                setUserAgent(userAgent)
            }
            if (!referrer.isNullOrBlank()) {
                // Referer is the only default request property set, and it is added only when a
                // non-blank referrer is given.
                setDefaultRequestProperties(mapOf("Referer" to referrer))
            }
        }

        // Handing the header-carrying factory to DefaultMediaSourceFactory makes playlist, segment
        // and key fetches all use those headers.
        val mediaSourceFactory = DefaultMediaSourceFactory(
            dataSourceFactory
        )

        val mediaItem = MediaItem.Builder()
            .setUri(url)
            .setMimeType(MimeTypes.APPLICATION_M3U8)
            .build()

        player = ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()


        playerView = PlayerView(context).apply {
            player = this@Exomedia3Plugin.player
            useController = true
        }

        player?.setMediaItem(mediaItem)
        player?.prepare()
        player?.playWhenReady = true
    }

    /**
     * Plays ClearKey-protected media. The key request is answered locally from clearKeyJson
     * instead of contacting a license server, so the string must already hold the ClearKey license
     * response.
     */
    private fun playDrmPlayer(
        clearKeyJson: String,
        userAgent: String?,
        url: String,
        referrer: String?
    ) {
        // Stop any existing player
        stopPlayer()

        val context = flutterPluginBinding?.applicationContext ?: return

        // Create ClearKey callback with raw JSON
        val drmCallback = object : MediaDrmCallback {
            // No provisioning step is done; an empty response is returned.
            override fun executeProvisionRequest(uuid: UUID, request: ExoMediaDrm.ProvisionRequest): ByteArray {
                return ByteArray(0)
            }

            override fun executeKeyRequest(uuid: UUID, request: ExoMediaDrm.KeyRequest): ByteArray {
                // Use the raw JSON string directly
                return clearKeyJson.trimIndent().toByteArray(Charsets.UTF_8)
            }
        }

        // CLEARKEY_UUID selects the platform ClearKey scheme. setMultiSession(false) allows only
        // one DRM session at a time.
        val drmSessionManager: DefaultDrmSessionManager = DefaultDrmSessionManager.Builder()
            .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
            .setMultiSession(false)
            .build(drmCallback)

        // Set up HTTP data source factory with custom headers
        val dataSourceFactory = DefaultHttpDataSource.Factory().apply {
            if (!userAgent.isNullOrBlank()) {
                setUserAgent(userAgent)
            }
            if (!referrer.isNullOrBlank()) {
                // The headers are set only when non-blank, the same rule used in playLiveVideo.
                setDefaultRequestProperties(mapOf("Referer" to referrer))
            }
        }

        // Create media source factory with ClearKey DRM
        val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)
            .setDrmSessionManagerProvider { drmSessionManager } // Provide DRM manager

        // Build the player with ClearKey DRM configuration
        player = ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()

        playerView = PlayerView(context).apply {
            player = this@Exomedia3Plugin.player
            useController = true
        }

        // Create and play DRM-protected media item
        val mediaItem = MediaItem.fromUri(Uri.parse(url))

        player?.setMediaItem(mediaItem)
        player?.prepare()
        player?.playWhenReady = true
    }


    /**
     * Releases the player before dropping references. The view is detached so it stops pointing at
     * the released player. With no player, it only clears the fields.
     */
    private fun stopPlayer() {
        player?.release()
        player = null
        playerView?.player = null
        playerView = null
    }



    /**
     * A single sink shared by every plugin instance and every FullscreenActivity. The private
     * setter limits writes to this class; others can only read it.
     */
    companion object {
        var eventSink: EventChannel.EventSink? = null
            private set
    }
}
