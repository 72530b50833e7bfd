/*
 * Binds menu labels whose JSON keys contain spaces, so each property needs @SerializedName to
 * match its key; any missing label stays null.
 */
package com.calleren.model

import com.google.gson.annotations.SerializedName

data class WebHamburgerMenus(
    @SerializedName("Submit Feedback")
    val submitFeedback: String? = null,
    @SerializedName("App Overview")
    val appOverview: String? = null,
    @SerializedName("Clear Route")
    val clearRoute: String? = null,
    @SerializedName("Privacy Policy")
    val privacyPolicy: String? = null
)
