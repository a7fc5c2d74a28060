/*
 * Room access to DeviceDetail rows by deviceId. updateDevice inserts the row or updates it by key,
 * and getDevice returns null when no row matches.
 */
package com.lanmenex.smartlife.data.database

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import com.lanmenex.smartlife.data.database.entity.DeviceDetail

@Dao
interface DeviceDao {
    @Upsert
    fun updateDevice(device: DeviceDetail)

    @Query("SELECT * FROM DeviceDetail WHERE deviceId = :deviceId")
    fun getDevice(deviceId: String): DeviceDetail?
}
