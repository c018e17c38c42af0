package com.renreren.cockpit.nativeapp.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Persona : nom, icône, prompt système et modèle préféré. */
@Entity(tableName = "personas")
data class PersonaEntity(
    @PrimaryKey val id: String,
    val name: String,
    val icon: String,
    val prompt: String,
    val model: String = "",
    val isBuiltin: Boolean = false,
)
