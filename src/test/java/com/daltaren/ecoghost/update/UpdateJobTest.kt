package com.daltaren.ecoghost.update

import android.app.DownloadManager
import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.daltaren.ecoghost.AppTest
import com.daltaren.ecoghost.stub.EcoStub
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J12: a newer release in the stand-in's release file is offered, downloaded and handed to the installer. */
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
        app.onNodeWithText("Descargar").performClick()
        waitFor("Descargando…")
        val dm = app.activity.getSystemService(DownloadManager::class.java)!!
        val id = dm.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) }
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
