/*
 * Hosts the Flutter UI and answers its platform-channel calls for downloads, emulator detection
 * and installed-app checks. Dart calls arrive on one MethodChannel whose handler, set in onStart,
 * turns them into calls on a shared Fetch instance and replies through the call's result. Fetch
 * reports events back through fetchListener, which posts a notification keyed by the download's
 * id, so one id links Dart, Fetch and the notification shade. The notification helpers share
 * notificationBuilders, so the builder last stored for an id decides what later updates of that id
 * show. onStart has to run before any Dart call, since it sets fetch, notificationManager and the
 * handler.
 */
package com.obvoza.cmtv

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.WorkManager
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.DownloadNotification
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Priority
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2.Status
import com.tonyodev.fetch2core.DownloadBlock
import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * The activity owns all state here: the Fetch instance, the per-id builders and the notification
 * manager live as long as this instance does.
 */
class MainActivity: FlutterActivity() {
    /**
     * Name of the MethodChannel the onStart handler listens on; the Dart side must use the same
     * string for its calls to arrive.
     */
    private val CHANNEL = "com.obvoza.cmtv/emulator_check"
    private val EVENT_CHANNEL = "download_progress"
    private var downloadId: Long = -1L
    private val NOTIFICATION_ID = 1
    private val CHANNEL_ID = "download_notification"
    private var notificationCounter = 1000

    // Tracks notifications by download ID
    private val downloadNotifications = mutableMapOf<Int, DownloadNotification>()
    /**
     * Null until the first onStart; every handler branch dereferences it with !!, so a call
     * arriving before onStart would throw.
     */
    private var fetch: Fetch? = null
    private lateinit var workManager: WorkManager
    // One builder a download, so that each notification keeps its own title, text and tap action.
    private val notificationBuilders = mutableMapOf<Int, NotificationCompat.Builder>()
    /**
     * Filled by createNotificationChannel; a notify through it before that throws
     * UninitializedPropertyAccessException, being lateinit.
     */
    private lateinit var notificationManager: NotificationManager
    companion object {
        /**
         * Set only in onCreate and held in the companion, so it stays readable by
         * getNotificationLaunchData for any later instance.
         */
        var initialIntent: Intent? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept so Dart can later ask whether this launch came from a notification tap, which
        // carries the from_notification extra set in onProgress.
        initialIntent = intent
    }

    /**
     * onStart runs on every return to the foreground, so the listener and the method handler are set
     * up again each time; the Fetch instance is made once.
     */
    override fun onStart() {
        super.onStart()
        // The configuration is built on every onStart but only used the first time, since an
        // existing fetch is kept below; it lets up to four downloads run at once.
        val fetchConfiguration: FetchConfiguration = FetchConfiguration.Builder(this)
            .setDownloadConcurrentLimit(4)
            .build()
        workManager = WorkManager.getInstance(this)

        // The Elvis operator keeps the instance from an earlier onStart, so getInstance is reached
        // only while fetch is still null.
        fetch = fetch ?: Fetch.getInstance(fetchConfiguration)
        // Must come before the handler is set, because branches such as startDownload post
        // notifications through notificationManager.
        createNotificationChannel()
    // Attach the listener
        fetch!!.addListener(fetchListener)
        // The !! throws if no Flutter engine is attached yet.
        MethodChannel(flutterEngine?.dartExecutor?.binaryMessenger!!, CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "getNotificationLaunchData" -> {
                        // Gives false when no intent was stored or it lacks the extra; e.g. an
                        // ordinary launcher start replies {from_notification: false}.
                        result.success(mapOf("from_notification" to (initialIntent?.getBooleanExtra("from_notification", false) ?: false)))

                    }
                    "isEmulator" -> {
                        result.success(isProbablyRunningOnEmulator())
                    }

                    "startDownload", "downloadFile" -> {
                        Log.d("###downloading", "starting")
                        // Both arguments may be null when Dart leaves them out; they are
                        // dereferenced with !! further down.
                        val url = call.argument<String>("url")
                        val fileName = call.argument<String>("fileName")
                        // mkdirs below creates the subfolder and any missing parents on first use;
                        // an existing folder is left as is.
                        val downloadDir: File =  File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                            "ObvoZaApp"
                        )

                        if (!downloadDir.exists()) {
                            downloadDir.mkdirs()
                        }

                        // Example: fileName "movie.mp4" gives "<public
                        // Downloads>/ObvoZaApp/movie.mp4". The !! throws if the Dart call
                        // leaves out fileName.
                        val file = File(downloadDir, fileName!!).absolutePath

                        // autoRetryMaxAttempts lets Fetch retry the download by itself up to 14
                        // times; NetworkType.ALL lets it run on any connection type.
                        val request = Request(url!!,file).apply {
                            priority = Priority.HIGH
                            networkType = NetworkType.ALL
                            autoRetryMaxAttempts = 14
                        }
                        Log.d("###downloading", "middle")

                        // The Dart result is answered from the enqueue callbacks: on success with
                        // request.id, which Dart then passes back as "id" to pause, resume,
                        // cancel, delete or remove; on failure with DOWNLOAD_ERROR.
                        fetch!!.enqueue(request, { updatedRequest ->


                            //Request was successfully enqueued for download.
                            result.success(request.id)
                            Log.d("Fetch", "Download request successfully enqueued: $updatedRequest")


                        }, { error ->
                            // Nothing was enqueued: the notification posted below is taken back.
                            notificationManager.cancel(request.id)
                            result.error("DOWNLOAD_ERROR", error.toString(), null)
                        })
                        // Posted as soon as the enqueue is requested, under request.id, the same
                        // id Fetch's listener callbacks later carry, so their updates land on this
                        // notification.
                        showNotificationForDownload(request.id, fileName)
                    }

                    "deleteDownload" -> {
                        // A missing id throws at !!; the reply is true as soon as the delete is
                        // requested, without waiting for Fetch.
                        val id = call.argument<Int>("id")
                        fetch!!.delete(id!!)
                        result.success(true)
                    }
                    "getOnlyDownloadingList" -> {
                        // Lists running and queued downloads only; paused ones are left out. Each
                        // download becomes a map of plain values the channel can encode, and
                        // etaPerSecond carries etaInMilliSeconds. The reply is sent from Fetch's
                        // callback, so Dart's future completes only once the query returns.
                        fetch!!.getDownloadsWithStatus(listOf(Status.DOWNLOADING, Status.QUEUED)) { downloads ->
                            val downloadList = downloads.map { download ->
                                Log.d("FetchListener", "file: ${download.downloadedBytesPerSecond} ${downloads.first().file}")
                                mapOf(
                                    "id" to download.id,
                                    "file" to download.file,
                                    "status" to download.status.toString(),
                                    "progress" to download.progress,
                                    "bytesPerSecond" to download.downloadedBytesPerSecond,
                                    "etaPerSecond" to download.etaInMilliSeconds,
                                    "downloaded" to download.downloaded,
                                    "total" to download.total,
                                    "created" to download.created
                                )
                            }
                            result.success(downloadList)
                        }
                    }

                    "getDownloadingList" -> {
                            // Same maps as getOnlyDownloadingList, with PAUSED added so paused
                            // downloads are listed too.
                            fetch!!.getDownloadsWithStatus(listOf(Status.DOWNLOADING, Status.QUEUED,Status.PAUSED)) { downloads ->
                                val downloadList = downloads.map { download ->
                                    Log.d("FetchListener", "file: ${download.downloadedBytesPerSecond} ${downloads.first().file}")
                                    mapOf(
                                        "id" to download.id,
                                        "file" to download.file,
                                        "status" to download.status.toString(),
                                        "progress" to download.progress,
                                        "bytesPerSecond" to download.downloadedBytesPerSecond,
                                        "etaPerSecond" to download.etaInMilliSeconds,
                                        "downloaded" to download.downloaded,
                                        "total" to download.total,
                                        "created" to download.created
                                    )
                                }
                                result.success(downloadList)
                            }
                    }
                    "getDownloadedList" -> {
                        // Only finished downloads; when none exist Dart receives an empty list.
                        fetch!!.getDownloadsWithStatus(listOf(Status.COMPLETED)) { downloads ->
                            val downloadList = downloads.map { download ->
                                Log.d("FetchListener", "file: ${download.downloadedBytesPerSecond} ${downloads.first().file}")
                                mapOf(
                                    "id" to download.id,
                                    "file" to download.file,
                                    "status" to download.status.toString(),
                                    "progress" to download.progress,
                                    "bytesPerSecond" to download.downloadedBytesPerSecond,
                                    "etaPerSecond" to download.etaInMilliSeconds,
                                    "downloaded" to download.downloaded,
                                    "total" to download.total,
                                    "created" to download.created
                                )
                            }
                            result.success(downloadList)
                        }
                    }
                    "cancelDownload" -> {
                        val id = call.argument<Int>("id")
                        // Fetch then calls fetchListener.onCancelled, which turns this download's
                        // notification into the canceled one.
                        fetch!!.cancel(id!!)
                        result.success(true)
                    }
                    "pauseDownload" -> {
                        val id = call.argument<Int>("id")
                        // Unlike the other id branches, a missing id replies false instead of
                        // throwing.
                        if (id != null) {
                            fetch!!.pause(id)
                            result.success(true)
                        } else {
                            result.success(false)
                        }
                    }
                    "resumeDownload" -> {
                        val id = call.argument<Int>("id")
                        val filename = call.argument<String>("fileName")
                        // Resume is requested first; when Dart passes fileName the notification is
                        // reset to its indeterminate starting state, otherwise the existing one is
                        // left for the listener to update.
                        fetch!!.resume(id!!)
                        if (filename != null) {
                            showNotificationForDownload(id, filename)
                        }
                        // The listener is added here on every resume as well as in onStart.
                        fetch!!.addListener(fetchListener)
                        result.success(true)
                    }
                    "isAppInstalled" -> {
                        // Get the list of package names from the Flutter side
                        val packageNames: List<String>? = call.argument<List<String>>("apps")
                        // A missing apps argument is the only case answered with an error; an
                        // empty list replies with an empty list.
                        if (packageNames != null) {
                            // Call the function to check installed apps
                            val installedApps = checkAppsInstalled(packageManager, packageNames)
                            // Return the result back to Flutter
                            result.success(installedApps)
                        } else {
                            result.error("INVALID_ARGUMENT", "List of package names is required", null)
                        }
                    }
                    "removeDownload" -> {
                        val id = call.argument<Int>("id")
                        fetch!!.remove(id!!);
                        result.success(true)
                    }
                    else -> result.notImplemented()
                }
            }
    }
    /**
     * Keeps input order and duplicates: e.g. [a, b, a] with only a installed gives [a, a].
     */
    private fun checkAppsInstalled(pm: PackageManager, packageNames: List<String>): List<String> {
        val installedApps = mutableListOf<String>()
        for (packageName in packageNames) {
            if (isAppInstalled(pm,packageName)) {
                installedApps.add(packageName)
            }
        }
        return installedApps
    }
    private fun isAppInstalled(pm: PackageManager,packageName: String): Boolean {
        return try {
            // Only whether the lookup succeeds matters; the returned info is discarded. A package
            // hidden by Android 11+ package visibility rules also throws NameNotFoundException and
            // counts as not installed.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
    /**
     * Returns true at the first hit among three checks in order: build strings, the qemu kernel
     * property, then known file paths. Matching is a case-insensitive substring test, so e.g. a
     * MODEL of "sdk_gphone64" matches "sdk" and a BRAND of "Generic" matches "generic".
     */
    private fun isProbablyRunningOnEmulator(): Boolean {
        // Check common emulator identifiers
        val emulatorIdentifiers = listOf(
            "generic",
            "unknown",
            "google_sdk",
            "Emulator",
            "Android SDK built for x86",
            "QC_Reference_Phone",
            "Genymotion",
            "Build",
            "google/sdk_gphone",
            "bluestacks",
            "nox",
            "x86",
            "x86_64",
            "goldfish",
            "ranchu",
            "sdk",
            "droid4x"
        )

        // Six fixed device-description fields from Build are each compared against every
        // identifier above.
        val buildProperties = listOf(
            Build.BRAND,
            Build.DEVICE,
            Build.HARDWARE,
            Build.MODEL,
            Build.PRODUCT,
            Build.MANUFACTURER
        )

        // Check if any build property contains emulator identifiers
        for (property in buildProperties) {
            // A null field is skipped rather than compared.
            if (property != null) {
                for (identifier in emulatorIdentifiers) {
                    if (property.contains(identifier, ignoreCase = true)) {
                        return true
                    }
                }
            }
        }

        // Additional checks for emulator-specific system properties
        val qemu = getSystemProperty("ro.kernel.qemu", "0")
        if (qemu == "1") {
            return true
        }

        // Check specific files that commonly exist on emulators
        if (checkEmulatorFiles()) {
            return true
        }

        return false
    }
    /**
     * android.os.SystemProperties is not in the public SDK, so its static get(String, String) is
     * reached by reflection with a null receiver; any failure along the way, including the cast,
     * yields defaultValue.
     */
    private fun getSystemProperty(key: String, defaultValue: String): String {
        return try {
            val clazz = Class.forName("android.os.SystemProperties")
            val get = clazz.getMethod("get", String::class.java, String::class.java)
            get.invoke(null, key, defaultValue) as String
        } catch (e: Exception) {
            defaultValue
        }
    }
    /**
     * The absolute entries are device nodes and sockets; the bare names are relative paths, which
     * File resolves against the process's working directory.
     */
    private fun checkEmulatorFiles(): Boolean {
        val emulatorFiles = listOf(
            "/dev/socket/genyd",
            "/dev/socket/baseband_genyd",
            "/dev/socket/qemud",
            "/dev/qemu_pipe",
            "ueventd.android_x86.rc",
            "x86.prop",
            "ueventd.ttVM_x86.rc",
            "init.ttVM_x86.rc",
            "fstab.ttVM_x86",
            "fstab.vbox86",
            "init.vbox86.rc",
            "ueventd.vbox86.rc",
            "fstab.andy",
            "ueventd.andy.rc",
            "fstab.nox",
            "init.nox.rc",
            "ueventd.nox.rc"
        )

        for (file in emulatorFiles) {
            // Stops at the first path that exists; an unreadable location simply reports false
            // from exists.
            if (File(file).exists()) {
                return true
            }
        }
        return false
    }
    private fun getDownloadingList () : List<Download>  {
        var downloads : List<Download>  = emptyList()
        fetch!!.getDownloadsWithStatus(Status.DOWNLOADING) { response ->
            downloads = response
        }
        return downloads;
    }

    /**
     * Called both when a download is enqueued and when Fetch reports it queued, so the id gets a
     * fresh indeterminate notification each time. Example: id 42 with "a.mp4" posts notification
     * 42 titled "Downloading... a.mp4" with a spinning bar.
     */
    private fun showNotificationForDownload(downloadId: Int, fileName: String) {
        // This replaces the download's builder; its later updates build from it.
        val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("Downloading... ${fileName}")
            .setContentText("Download in progress")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setGroup(CHANNEL_ID)
            .setProgress(100, 0, true)
            .setSilent(true)
            // Add download ID as sort key
            .setSortKey(downloadId.toString())
        // Create and store notification object
        val downloadNotification = object : DownloadNotification() {
        }
        // Both maps are keyed by the Fetch download id, which is also the notification id passed
        // to notify.
        downloadNotifications[downloadId] = downloadNotification
        notificationBuilders[downloadId] = notificationBuilder
        // Initial notification display
        notificationManager.notify(downloadId, notificationBuilder.build())
    }
    /**
     * Used by onPaused and onResumed; file only matters when no builder is stored for id yet,
     * where it supplies the title.
     */
    private fun showNotification(progress: Int, id : Int, file: String) {

            // Only the bar is changed here; the title and text stay as they were last set on the
            // download's builder.
            val notificationBuilder = notificationBuilder(id, file)
            // The builder's setters change the stored object itself, so this progress value stays
            // in it for later updates of the same id.
            notificationBuilder
                .setProgress(100, progress, false)
            notificationManager.notify(id, notificationBuilder.build())
    }

    private fun updateNotification(progress: Int) {
        val notificationBuilder = notificationBuilder(NOTIFICATION_ID)
        notificationBuilder
            .setProgress(100, progress, false)
            .setContentText("$progress% downloaded")
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build())
    }

    /**
     * The download's builder. A download that has posted nothing here yet (as after a restart) gets
     * a new one, titled with its file's name where that is known.
     */
    private fun notificationBuilder(id: Int, file: String? = null) = notificationBuilders.getOrPut(id) {
        // getOrPut runs this block only for ids missing from notificationBuilders and stores its
        // result; callers then change the stored builder in place. With no file the title is set
        // to null.
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(file?.let { "Downloading ${getFileNameFromPath(it)}" })
            .setSilent(true)
    }

    private fun getFileNameFromPath(path: String): String {
        // Example: "/storage/Download/ObvoZaApp/a.mp4" gives "a.mp4". A path without '/'
        // comes back whole.
        return path.substringAfterLast('/')
    }

    /**
     * setProgress(0, 0, false) removes the bar; the title and any tap intent stay as last stored
     * for this id.
     */
    private fun completeNotification(download: Download) {
        val notificationBuilder = notificationBuilder(download.id, download.file)
        notificationBuilder
            .setContentText("Download Complete")
            .setProgress(0, 0, false)
            .setSilent(true)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
        notificationManager.notify(download.id, notificationBuilder.build())
    }

    /**
     * Keeps the stored title and tap intent; only the text, bar and icon change, with the done
     * icon reused for the canceled state.
     */
    private fun canceledNotification(download: Download) {
        val notificationBuilder = notificationBuilder(download.id, download.file)
        notificationBuilder
            .setContentText("Download Canceled")
            .setProgress(0, 0, false)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)

        notificationManager.notify(download.id, notificationBuilder.build())
    }

    private fun showErrorNotification(download: Download) {
        val notificationBuilder = notificationBuilder(download.id, download.file)
        // Removes the bar and switches to the error icon on the download's stored builder.
        notificationBuilder
            .setContentText("Download Failed")
            .setProgress(0, 0, false)
            .setSmallIcon(android.R.drawable.stat_notify_error)
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build())
    }

    /**
     * Also fills notificationManager, so it has to run before any notify. Channels exist only from
     * API 26; below that the CHANNEL_ID passed to builders is ignored. Creating a channel that
     * already exists leaves its importance unchanged.
     */
    private fun createNotificationChannel() {
        notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Download Notifications",
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Receives Fetch's events for downloads and turns each visible event into a notification under
     * download.id; events with nothing to show are left empty.
     */
    private val fetchListener = object : FetchListener {
        override fun onQueued(download: Download, waitingOnNetwork: Boolean) {
            System.out.print("on queue network");
            // This replaces any stored builder for the id, so the tap intent set by onProgress is
            // absent until the next progress tick.
            showNotificationForDownload(download.id, getFileNameFromPath(download.file))
        }

        override fun onCompleted(download: Download) {
            completeNotification(download)
        }

        override fun onProgress(download: Download, etaInMilliseconds: Long, downloadedBytesPerSecond: Long) {
            // Create an intent for the PendingIntent
        val intent = Intent(applicationContext, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
            // stacking a new one on top.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("from_notification", true)  // Add extra data to the intent to identify it's from a notification
        }

        // Request code 0 with FLAG_UPDATE_CURRENT makes all downloads share one PendingIntent
        // whose extras are refreshed on each tick; FLAG_IMMUTABLE is required when targeting API
        // 31 or later.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
            val fileName = getFileNameFromPath(download.file)
                // A fresh builder is made on every progress tick and also becomes the download's
                // builder used by the other notification helpers.
                val notificationBuilder =
                    NotificationCompat.Builder(this@MainActivity, CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setContentTitle("Downloading ${fileName}")
                        .setContentText(if (download.progress==100) "Download complete" else "${download.progress}% completed")
                        .setPriority(NotificationCompat.PRIORITY_MIN)
                        .setSilent(true)
                        .setWhen(download.created)
                        .setSortKey(download.id.toString())
                        .setContentIntent(pendingIntent) // Opens the app when the notification is clicked
                    // Below 100 a determinate bar is drawn, e.g. progress 37 shows a 37/100 bar
                    // with "37% completed"; at 100 no bar is set and the done icon is used.
                    if (download.progress < 100) {
                        notificationBuilder.setProgress(100, download.progress, false)

                    } else {
                        notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                    }
                notificationBuilders[download.id] = notificationBuilder
                notificationManager.notify(download.id, notificationBuilder.build())
        }

        override fun onPaused(download: Download) {
            // Redraws only the bar at the current progress on the stored builder, so the text
            // still shows the last percentage written by onProgress.
            showNotification(download.progress, download.id, download.file)
        }

        override fun onResumed(download: Download) {
            showNotification(download.progress, download.id, download.file)
        }

        override fun onWaitingNetwork(download: Download) {
            System.out.print("waiting network");

        }

        override fun onCancelled(download: Download) {
            canceledNotification(download)
        }

        override fun onError(
            download: Download,
            error: Error,
            throwable: Throwable?
        ) {
            showErrorNotification(download)
        }

        // Implement other required methods with empty implementations if not needed
        override fun onAdded(download: Download) {}
        // Required by FetchListener; these events change no notification.
        override fun onDeleted(download: Download) {}
        override fun onDownloadBlockUpdated(download: Download, downloadBlock: DownloadBlock, totalBlocks: Int) {}
        override fun onRemoved(download: Download) {}
        override fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int) {}
    }

}
