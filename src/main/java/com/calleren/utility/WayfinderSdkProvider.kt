/*
 * Launches MainActivity from the application context, with one method per entry point, each
 * building an explicit intent and starting it in a new task. Every method except openWayfinder
 * tags the intent with a screenType string extra, and gotoQuickLink also passes the caller's link.
 * Every method reads the context from AppInitProvider.instance, so that provider must already hold
 * a context before any call.
 */
package com.calleren.utility

import android.content.Context
import android.content.Intent

import com.calleren.activities.MainActivity
import com.calleren.storage.PrefUtils

class WayfinderSdkProvider {
    fun openWayfinder() {
        Utility.showLog("oncreate", "openWayfinder: "+AppInitProvider.instance.getAppContext())
        val intent = Intent(
            AppInitProvider.instance.getAppContext(),
            MainActivity::class.java
        )
        // The platform requires this flag when an activity is started from a non-Activity context
        // such as the application context.
        intent.flags=(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The !! throws a NullPointerException here if getAppContext returns null, so no activity
        // is started.
        AppInitProvider.instance.getAppContext()!!.startActivity(intent)
    }

    fun gotoDirectory() {
        val intent = Intent(
            AppInitProvider.instance.getAppContext(),
            MainActivity::class.java
        )
        // The hostName overload sends the same DirectoryScreen value; only that overload also
        // saves a host name.
        intent.putExtra("screenType", "DirectoryScreen")
        intent.flags=(Intent.FLAG_ACTIVITY_NEW_TASK)
        AppInitProvider.instance.getAppContext()!!.startActivity(intent)
    }

    fun gotoSavedLocations() {
        val intent = Intent(
            AppInitProvider.instance.getAppContext(),
            MainActivity::class.java
        )
        intent.putExtra("screenType", "SavedLocationScreen")
        intent.flags=(Intent.FLAG_ACTIVITY_NEW_TASK)
        AppInitProvider.instance.getAppContext()!!.startActivity(intent)
    }

    fun gotoHome() {
        val intent = Intent(
            AppInitProvider.instance.getAppContext(),
            MainActivity::class.java
        )
        intent.putExtra("screenType", "HomeScreen")
        intent.flags=(Intent.FLAG_ACTIVITY_NEW_TASK)
        AppInitProvider.instance.getAppContext()!!.startActivity(intent)
    }

    fun gotoEvents() {
        val intent = Intent(
            AppInitProvider.instance.getAppContext(),
            MainActivity::class.java
        )
        intent.putExtra("screenType", "EventScreen")
        intent.flags=(Intent.FLAG_ACTIVITY_NEW_TASK)
        AppInitProvider.instance.getAppContext()!!.startActivity(intent)
    }

    fun gotoQuickLink(quickLink: String) {
        val intent = Intent(
            AppInitProvider.instance.getAppContext(),
            MainActivity::class.java
        )
        intent.putExtra("screenType", "QuickLinkId")
        // The link string goes through unchanged, next to the QuickLinkId screenType.
        intent.putExtra("quickLink",quickLink)
        intent.flags=(Intent.FLAG_ACTIVITY_NEW_TASK)
        AppInitProvider.instance.getAppContext()!!.startActivity(intent)
    }

    fun gotoDirectory(hostName:String) {
        // The save call is made before the intent is built and started, under the n_hostname key
        // in the Constants.PREF_NAME file.
        PrefUtils.with(AppInitProvider.instance.getAppContext()!!, Constants.PREF_NAME, Context.MODE_PRIVATE).save("n_hostname",hostName)
        val intent = Intent(
            AppInitProvider.instance.getAppContext(),
            MainActivity::class.java
        )
        intent.putExtra("screenType", "DirectoryScreen")
        intent.flags=(Intent.FLAG_ACTIVITY_NEW_TASK)
        AppInitProvider.instance.getAppContext()!!.startActivity(intent)
    }
}
