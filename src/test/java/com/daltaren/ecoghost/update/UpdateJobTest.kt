package com.daltaren.ecoghost.update

import android.app.DownloadManager
import android.content.Intent
import android.os.Environment
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.daltaren.ecoghost.AppTest
import com.daltaren.ecoghost.stub.EcoStub
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** A newer release in the stand-in's release file is offered, downloaded and handed to the installer. */
class UpdateJobTest : AppTest() {
    override fun updateUrl(stub: EcoStub) = stub.updateUrl

    @Test fun offersDownloadsAndInstallsANewerRelease() {
        waitFor("Nueva versión 0.9.1")
        waitFor("Corrige el resumen de movimientos y acelera la carga del inicio.")
        app.onNodeWithText("Más tarde").performClick()
        app.waitUntil { app.onAllNodesWithText("Nueva versión 0.9.1").fetchSemanticsNodes().isEmpty() }
        // A new start checks again.
        app.activityRule.scenario.recreate()
        waitFor("Nueva versión 0.9.1")
        // An earlier update's file is still there: it goes, so the new one is saved under the name installed.
        val stale = File(app.activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ecoghost-update.apk")
        stale.writeText("0.9.0")
        app.onNodeWithText("Descargar").performClick()
        waitFor("Descargando…")
        assertFalse(stale.exists())
        val dm = app.activity.getSystemService(DownloadManager::class.java)!!
        val lastId = { dm.query(DownloadManager.Query()).use { c -> generateSequence { if (c.moveToNext()) c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) else null }.last() } }
        // A failed download brings the offer back, to dismiss or try again.
        shadowOf(shadowOf(dm).getRequest(lastId())).setStatus(DownloadManager.STATUS_FAILED)
        app.activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, lastId()))
        waitFor("Más tarde")
        app.onNodeWithText("Descargar").performClick()
        waitFor("Descargando…")
        val id = lastId()
        val request = shadowOf(shadowOf(dm).getRequest(id))
        assertEquals(stub.updateUrl.replace("latest.json", "app.apk"), request.uri.toString())
        // DownloadManager finishes it.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL)
        app.activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        waitFor("Instalar")
        val installer = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("content://com.daltaren.ecoghost.fileprovider/downloads/ecoghost-update.apk", installer.data.toString())
        assertEquals("application/vnd.android.package-archive", installer.type)
    }
}
