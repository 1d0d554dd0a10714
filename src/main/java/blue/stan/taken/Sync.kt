/*
 * Enqueues SyncWorker with WorkManager under two unique names, both needing a connected network.
 * "sync-now" is replaced on each call, so repeated taps leave one request. It retries with
 * exponential backoff starting at 30 seconds. "sync-periodic" runs every 30 minutes and is kept if
 * already scheduled, so calling schedule again does not reset it.
 */
package blue.stan.taken

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.Operation
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object Sync {
    private val online = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /** Flush the queue now-ish; unique + replace keeps spam at one worker. */
    fun now(ctx: Context) {
        val req = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(online)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(ctx).enqueueUniqueWork("sync-now", ExistingWorkPolicy.REPLACE, req)
    }

    fun schedule(ctx: Context) {
        val req = PeriodicWorkRequestBuilder<SyncWorker>(30, TimeUnit.MINUTES)
            .setConstraints(online).build()
        WorkManager.getInstance(ctx)
            .enqueueUniquePeriodicWork("sync-periodic", ExistingPeriodicWorkPolicy.KEEP, req)
    }

    fun cancelPeriodic(ctx: Context): Operation =
        WorkManager.getInstance(ctx).cancelUniqueWork("sync-periodic")
}
