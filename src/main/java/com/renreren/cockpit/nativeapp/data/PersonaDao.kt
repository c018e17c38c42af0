/*
 * Room access to personas: a live list, lookup by id, replacing writes, deletion of custom rows
 * only and a count.
 */
package com.renreren.cockpit.nativeapp.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PersonaDao {
    /**
     * Room stores isBuiltin as 1 or 0, so DESC puts builtin personas first, then sorts each group
     * by id.
     */
    @Query("SELECT * FROM personas ORDER BY isBuiltin DESC, id ASC")
    fun observeAll(): Flow<List<PersonaEntity>>

    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM personas WHERE id = :id")
    suspend fun getById(id: String): PersonaEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(persona: PersonaEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(personas: List<PersonaEntity>)

    /**
     * The isBuiltin = 0 check makes a builtin id delete nothing.
     */
    @Query("DELETE FROM personas WHERE id = :id AND isBuiltin = 0")
    suspend fun deleteCustom(id: String)

    @Query("SELECT COUNT(*) FROM personas")
    suspend fun count(): Int
}
