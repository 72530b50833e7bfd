/*
 * Capacitor plugin registered as CustomNativePlugin. Its customCall method resolves the JavaScript
 * call as successful without returning any data.
 */
package com.calleren.jswrapper

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "CustomNativePlugin")
class CustomNativePlugin:Plugin() {

    @PluginMethod
    fun customCall(call:PluginCall){
        call.getString("message")
        call.success()
    }
}
