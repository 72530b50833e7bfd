/*
 * Robolectric tests that call the web-app bridge methods on a ready MainActivity and check what
 * each one leaves behind: files extracted into the app's storage folder, the activity started for
 * navigation, and the events the WebApp helper records. ready() runs before each test and resolves
 * the storage folder that zip(...) writes archives into and unzipFile reads from.
 */
package com.calleren

import android.content.Intent
import android.net.Uri
import android.os.Environment
import com.calleren.activities.MainActivity
import com.calleren.utility.Utility
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Jobs 16, 17, 18 and 20: unzip, navigation hand-off, the event switch and the API key. */
@RunWith(RobolectricTestRunner::class)
class WebAppCallsTest {
    private lateinit var activity: MainActivity
    private lateinit var storage: File

    @Before
    fun ready() {
        activity = WebApp.ready()
        // External storage is marked mounted before getStoragePath is asked for the folder, whose
        // result is then forced non-null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        storage = File(Utility.getStoragePath(activity)!!)
    }

    /**
     * Each entry's content is its name after the first slash: "maps/floor1.json" holds
     * "floor1.json", "../escaped.txt" holds "escaped.txt", and "kept.txt", having no slash, holds
     * itself.
     */
    private fun zip(name: String, vararg entries: String) =
        ZipOutputStream(FileOutputStream(File(storage, name))).use { out ->
            entries.forEach { out.putNextEntry(ZipEntry(it)); out.write(it.substringAfter("/").toByteArray()) }
        }

    @Test
    fun unzipFileExtractsTheArchiveIntoTheStorageFolder() {
        zip("maps.zip", "maps/", "maps/floor1.json")

        // The uri points at another folder than the one the archive was written to, so the test
        // expects the archive to be found by its file name in the storage folder.
        WebApp.callback(activity).unzipFile("{\"uri\":\"file:///downloads/maps.zip\"}")

        assertEquals("floor1.json", File(storage, "maps/floor1.json").readText())
        assertEquals("done", JSONObject(WebApp.last("callbackZipUnzipped")!!).getString("unzip"))
    }

    @Test
    fun unzipExtractsNothingOutsideTheStorageFolder() {
        // A uri ending in ".." must produce no event at all.
        WebApp.callback(activity).unzipFile("{\"uri\":\"file:///downloads/..\"}")
        assertTrue(WebApp.events().isEmpty())

        // The entry "../escaped.txt" would land in the storage folder's parent; it must be skipped
        // while "kept.txt" beside it is still extracted.
        zip("evil.zip", "../escaped.txt", "kept.txt")
        WebApp.callback(activity).unzipFile("{\"uri\":\"evil.zip\"}")

        assertFalse(File(storage.parentFile, "escaped.txt").exists())
        assertTrue(File(storage, "kept.txt").exists())
    }

    @Test
    fun openGoogleMapsStartsNavigationToThePointAndMode() {
        WebApp.callback(activity).openGoogleMaps("{\"lat\":42.3358,\"lng\":-71.1069,\"mot\":\"walking\"}")

        val maps = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, maps.action)
        // The destination is "lat,lng" and the mode is the "mot" value as given.
        assertEquals(Uri.parse("http://maps.google.com/maps?&daddr=42.3358,-71.1069&mode=walking"), maps.data)
        // The intent must name the Maps app's package, not leave the choice of app open.
        assertEquals("com.google.android.apps.maps", maps.component!!.packageName)
    }

    @Test
    fun disableJSEventsStopsWindowEventsUntilEnabled() {
        val web = WebApp.callback(activity)
        web.disableJSEvents()
        web.passAPIKeyToWebApp()
        assertTrue(WebApp.events().isEmpty())

        web.enableJSEvents()
        web.passAPIKeyToWebApp()
        // Only one name is recorded, so the call made while events were disabled was dropped, not
        // queued and sent once they were enabled.
        assertEquals(listOf("callbackAPIKEY"), WebApp.names())
    }

    @Test
    fun passAPIKeyToWebAppSendsTheManifestKey() {
        WebApp.callback(activity).passAPIKeyToWebApp()

        // This holds only while the manifest carries this placeholder as the client API key.
        assertEquals("REPLACE_WITH_CLIENT_API_KEY", JSONObject(WebApp.last("callbackAPIKEY")!!).getString("detail"))
    }
}
