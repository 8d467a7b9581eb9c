/*
 * Stores where each user stopped in each episode in a one-table Room database, opened through one
 * lazily built instance. The DAO reads the most recently updated episode of a media, reads one
 * episode's record, and saves with REPLACE, so a second save for the same episode and user
 * overwrites that row instead of adding one.
 */
package com.example.sadas.room

import androidx.room.Dao
import androidx.room.Database
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import com.example.sadas.SadaApplication
import com.example.sadas.room.table.MediaPlayRecordEntity

@Database(entities = [MediaPlayRecordEntity::class], version = 1, exportSchema = false)
abstract class SadaDatabase : RoomDatabase() {
    abstract fun mediaPlayRecordDao(): MediaPlayRecordDao

    companion object {
        /**
         * Built on first access, which needs SadaApplication.application to be set by then; every
         * later read returns the same database.
         */
        val instance: SadaDatabase by lazy {
            Room.databaseBuilder(SadaApplication.application, SadaDatabase::class.java, "sada.db").build()
        }
    }
}

@Dao
interface MediaPlayRecordDao {
    /** The episode of [mediaId] that [userId] played last. */
    @Query("SELECT subEpisodeId FROM media_play_record WHERE mediaId = :mediaId AND userId = :userId ORDER BY updateTime DESC LIMIT 1")
    suspend fun getRecentMediaPlayRecord(mediaId: String, userId: String): String?

    @Query("SELECT * FROM media_play_record WHERE subEpisodeId = :subEpisodeId AND userId = :userId")
    suspend fun getMediaPlayRecord(subEpisodeId: String, userId: String): MediaPlayRecordEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveMediaPlayRecord(record: MediaPlayRecordEntity)
}
