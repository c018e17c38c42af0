/*
 * A Room row for one conversation; its pinned and updatedAt values set where it appears in the
 * conversation lists.
 */
package com.renreren.cockpit.nativeapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "conversations")
data class ConversationEntity(
    @PrimaryKey val id: String,
    val title: String,
    val modelId: String,
    val pinned: Boolean = false,
    val updatedAt: Long = System.currentTimeMillis(),
)
