/*
 * Maps the JSON key "ColumnNames" to one nullable string through Gson.
 */
package com.calleren.model

import com.google.gson.annotations.SerializedName

data class DirectoryColumns(

    @field:SerializedName("ColumnNames")
    val columnNames: String? = null
)
