package com.renreren.cockpit.nativeapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Note libre ; updatedAt en millisecondes epoch, l'ordre de la liste le suit. */
@Entity(tableName = "notes")
data class NoteEntity(
    @PrimaryKey val id: String,
    val title: String,
    val content: String,
    val updatedAt: Long = System.currentTimeMillis(),
)
