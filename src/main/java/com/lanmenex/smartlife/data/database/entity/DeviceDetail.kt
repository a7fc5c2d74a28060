package com.lanmenex.smartlife.data.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A device of the user's; deviceId is its MAC.
 */
@Entity
data class DeviceDetail(
    @PrimaryKey var deviceId: String,
    var meshType: String? = null,
    var switchStatus: Int = 0
)
