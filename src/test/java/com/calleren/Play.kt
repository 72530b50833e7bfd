package com.calleren

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.location.Location
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.common.api.internal.GoogleApiManager
import com.calleren.utility.Constants
import com.calleren.utility.UtilityTransition
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Plays the web app's start, GPS and Play services for jobs 10-15 and 19. */
object Play {
    const val READY = "{\"type\":\"point\"}"
    const val CAMPUS = "0,0 0,1 1,1 1,0"
    val app get() = RuntimeEnvironment.getApplication()

    /** Forgets what earlier tests left in singletons: receivers, Play services calls, flags. */
    fun fresh() {
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        GoogleApiManager::class.java.declaredFields.single { it.type == GoogleApiManager::class.java }
            .apply { isAccessible = true }.set(null, null)
        UtilityTransition.initDefaultValue()
        Constants.isAroundCampus = false
    }

    fun ready() = WebApp.callback(WebApp.launch()).apply { passDataToWebApp(READY) }

    /** Without Play services, an activity's calls wait behind its error dialog; cancelled, they fail. */
    fun cancelPlayServicesDialog() {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { it.cancel(); WebApp.events(); return }
            Thread.sleep(20)
        }
        throw AssertionError("no Play services dialog")
    }

    fun fix(lat: Double, lng: Double, accuracy: Float = 5f) =
        Location("fused").apply { latitude = lat; longitude = lng; this.accuracy = accuracy }

    fun started(service: Class<*>): Intent? =
        shadowOf(app).allStartedServices.lastOrNull { it.component?.className == service.name }

    fun stopped() = generateSequence { shadowOf(app).nextStoppedService }.map { it.component!!.className }.toList()

    /** Runs the service as Android would, by default with its last start. */
    fun <T : Service> run(service: Class<T>, intent: Intent? = started(service)): T =
        Robolectric.buildService(service, intent).create().startCommand(0, 1).get()

    /** Sends the PendingIntent the app made for this receiver, with Play services' extras. */
    fun deliver(receiver: Class<*>, extras: Intent) {
        PendingIntent.getBroadcast(app, 0, Intent(app, receiver), PendingIntent.FLAG_NO_CREATE)!!.send(app, 0, extras)
        WebApp.events()
    }
}
