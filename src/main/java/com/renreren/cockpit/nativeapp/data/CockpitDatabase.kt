/*
 * Room database over persona, conversation, message and note tables that hands out DAOs for
 * conversations, notes and personas; callers obtain an instance through build, which opens the
 * cockpit.db file.
 */
package com.renreren.cockpit.nativeapp.data

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        PersonaEntity::class,
        ConversationEntity::class,
        MessageEntity::class,
        NoteEntity::class,
    ],
    version = 2,
    exportSchema = false,
)
abstract class CockpitDatabase : RoomDatabase() {
    abstract fun conversationDao(): ConversationDao
    abstract fun noteDao(): NoteDao
    abstract fun personaDao(): PersonaDao

    companion object {
        /**
         * Each call builds a new database object; with destructive fallback, an upgrade that has
         * no matching migration, such as from version 1 to 2, drops and recreates every table and
         * loses stored data.
         */
        fun build(context: Context): CockpitDatabase =
            Room.databaseBuilder(context, CockpitDatabase::class.java, "cockpit.db")
                .fallbackToDestructiveMigration()
                .build()
    }
}
