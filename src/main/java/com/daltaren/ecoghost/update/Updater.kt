/*
 * Checks a remote release file for a newer build, offers it in a dialog, downloads the APK through
 * DownloadManager and hands it to the system installer. UpdatePrompt fetches and decodes an
 * AppRelease once and keeps it only when its versionCode is above the installed one. Pressing
 * Descargar calls Updater.enqueue, and the returned id drives a receiver that waits for the
 * completion broadcast, checks the status with isDownloadSuccessful and then calls install.
 * enqueue and install must agree on the file, which both take from updateFile. The dialog and the
 * receiver share remembered Compose state: release, downloadId and ready.
 */
package com.daltaren.ecoghost.update

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.getSystemService
import androidx.core.net.toUri
import com.daltaren.ecoghost.BuildConfig
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Shape of the release file; notes defaults to empty, so the file may omit it.
 */
@Serializable
data class AppRelease(
    @SerialName("versionCode") val versionCode: Int,
    @SerialName("versionName") val versionName: String,
    @SerialName("url") val url: String,
    @SerialName("notes") val notes: String = "",
)

object Updater {
    /** The release file; the system property points runs and tests at a local server. */
    val URL: String get() = System.getProperty("ecoghost.updateUrl") ?: BuildConfig.UPDATE_URL

    /**
     * Returns the DownloadManager id that UpdatePrompt stores as downloadId and the receiver
     * matches against; the !! throws if the system has no DownloadManager.
     */
    fun enqueue(context: Context, release: AppRelease): Long {
        // An earlier update left in place would make DownloadManager save this one under another name.
        updateFile(context).delete()
        val rq = DownloadManager.Request(release.url.toUri()).apply {
            setTitle("EcoGhost")
            setDescription("Actualizando a ${release.versionName}…")
            setMimeType("application/vnd.android.package-archive")
            setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            )
            setAllowedNetworkTypes(
                DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE
            )
            // This name and folder must match updateFile, or install would open a file that was
            // never written.
            setDestinationInExternalFilesDir(
                context, Environment.DIRECTORY_DOWNLOADS, "ecoghost-update.apk"
            )
        }
        return context.getSystemService<DownloadManager>()!!.enqueue(rq)
    }

    /** Where DownloadManager saves the update and where [install] opens it. */
    private fun updateFile(context: Context) =
        File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ecoghost-update.apk")

    /**
     * Needs a FileProvider registered under packageName plus ".fileprovider" whose paths cover the
     * external downloads folder. The read grant lets the installer open the content URI, and
     * NEW_TASK allows starting from a context that is not an activity.
     */
    fun install(context: Context) {
        val uri = FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", updateFile(context)
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    }

    fun currentName(context: Context): String = context.packageManager
        .getPackageInfo(context.packageName, 0).versionName.orEmpty()

    /**
     * Truncates the long version code to Int so it can be compared with AppRelease.versionCode.
     */
    fun currentCode(context: Context): Int = context.packageManager
        .getPackageInfo(context.packageName, 0).longVersionCode.toInt()

    /**
     * Gives true only when the query finds a row for this id and its status is successful; a
     * missing service, a null cursor or an empty result all give false.
     */
    fun isDownloadSuccessful(context: Context, id: Long): Boolean {
        val dm = context.getSystemService<DownloadManager>() ?: return false
        dm.query(DownloadManager.Query().setFilterById(id))?.use { c ->
            if (!c.moveToFirst()) return false
            val status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
            return status == DownloadManager.STATUS_SUCCESSFUL
        }
        return false
    }
}

@Composable
fun UpdatePrompt(client: OkHttpClient) {
    val ctx = LocalContext.current
    // A non-null release shows the dialog, a non-null downloadId means a download is in flight,
    // and ready turns true once it has succeeded.
    var release by remember { mutableStateOf<AppRelease?>(null) }
    var downloadId by remember { mutableStateOf<Long?>(null) }
    var ready by remember { mutableStateOf(false) }

    // Look for a newer release once, off the main thread
    LaunchedEffect(Unit) {
        val rel = withContext(Dispatchers.IO) {
            runCatching {
                // Any network, HTTP or parse failure ends as null through runCatching, so the
                // prompt just stays hidden; ignoreUnknownKeys lets the file carry extra fields.
                client.newCall(Request.Builder().url(Updater.URL).build()).execute().use { resp ->
                    if (!resp.isSuccessful) null
                    else Json { ignoreUnknownKeys = true }.decodeFromString<AppRelease>(resp.body!!.string())
                }
            }.getOrNull()
        }
        // With 12 installed, a release of 13 is offered and one of 12 is ignored; a blank url is
        // never offered.
        if (rel != null && rel.versionCode > Updater.currentCode(ctx) && !rel.url.isBlank()) {
            release = rel
        }
    }

    // While a download is running, wait for DownloadManager to report it finished
    DisposableEffect(downloadId) {
        // Keyed on downloadId, so a new id registers a fresh receiver and going back to null
        // unregisters it.
        val id = downloadId ?: return@DisposableEffect onDispose { }
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // The broadcast arrives for every finished download on the device, so other ids
                // are ignored; the -1 default matches no real id.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != id) return
                if (Updater.isDownloadSuccessful(ctx, id)) {
                    ready = true
                    Updater.install(ctx)
                } else {
                    // Failed or cancelled: back to the offer, so it can be tried again or dismissed.
                    downloadId = null
                }
            }
        }
        // Exported so the broadcast sent by the system's download service can reach the receiver.
        ContextCompat.registerReceiver(
            ctx, receiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED
        )
        onDispose { ctx.unregisterReceiver(receiver) }
    }

    val rel = release ?: return

    // Tapping outside closes the dialog only when no download is running.
    AlertDialog(
        onDismissRequest = { if (downloadId == null) release = null },
        title = { Text("Nueva versión ${rel.versionName}") },
        text = {
            Text(
                when {
                    // Text priority is ready, then downloading, then the release notes, then a
                    // fallback.
                    ready -> "Descargada. Si no se abrió el instalador, permite \"instalar apps desconocidas\" y pulsa Instalar."
                    downloadId != null -> "Descargando…"
                    !rel.notes.isBlank() -> rel.notes
                    else -> "Hay una versión más nueva de EcoGhost."
                }
            )
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (ready) Updater.install(ctx)
                    else downloadId = Updater.enqueue(ctx, rel)
                },
                enabled = downloadId == null || ready,
            ) {
                // Label follows ready; the button is disabled while the download runs, and once
                // ready it runs install again.
                Text(if (ready) "Instalar" else "Descargar")
            }
        },
        dismissButton = {
            if (downloadId == null) {
                // Shown only with no download in flight, so the offer cannot be dropped
                // mid-download.
                TextButton(onClick = { release = null }) {
                    Text("Más tarde")
                }
            }
        },
    )
}
