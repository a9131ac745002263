package com.galdavio.pos.data.remote

import com.google.gson.annotations.SerializedName

/** DTO حالة النسخ. */
data class BackupStatus(
    @SerializedName("last_backup_at") val lastBackupAt: String?,
    @SerializedName("hours_ago") val hoursAgo: Double?,
    val offsite: Boolean,
    @SerializedName("last_restore_check") val lastRestoreCheck: String?,
    val healthy: Boolean
)
