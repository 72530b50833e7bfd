/*
 * Groups six nested objects from a JSON response. Gson binds each one to its exact key, mixing
 * capitalized and camel-case names, and leaves it null when that key is absent.
 */
package com.calleren.model

import com.google.gson.annotations.SerializedName

data class PortalParamDictionary(

	@field:SerializedName("CustomEvents")
	val customEvents: CustomEvents? = null,

	@field:SerializedName("legendArray")
	val legendArray: LegendArray? = null,



	@field:SerializedName("ClientViewModel")
	val clientViewModel: ClientViewModel? = null,

	@field:SerializedName("mobappconfigs")
	val mobappconfigs: Mobappconfigs? = null,

	@field:SerializedName("WebHamburgerMenus")
	val webHamburgerMenus: WebHamburgerMenus? = null,

	@field:SerializedName("DirectoryColumns")
	val directoryColumns: DirectoryColumns? = null
)
