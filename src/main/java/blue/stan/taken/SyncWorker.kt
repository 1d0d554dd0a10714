/*
 * Runs one SyncEngine pass, with an Api only if a token is stored. It clears the pairing on AUTH
 * and refreshes widgets.
 */
package blue.stan.taken

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class SyncWorker(ctx: Context, params: WorkerParameters) : Worker(ctx, params) {
    override fun doWork(): Result {
        val store = Store.of(applicationContext)
        val token = store.token
        val api = if (token != null) Api(store.baseUrl, token) else null
        val result = SyncEngine(store, api).run()
        if (result == SyncResult.AUTH) { store.token = null; store.userName = null }
        Widgets.refresh(applicationContext)
        return when {
            // runAttemptCount starts at 0, so RETRY allows at most 30 runs; anything else ends as
            // success.
            result == SyncResult.RETRY && runAttemptCount < 30 -> Result.retry()
            else -> Result.success()
        }
    }
}
