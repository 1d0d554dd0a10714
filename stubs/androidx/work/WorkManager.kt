// Stand-in for androidx.work (WorkManager), which the registries reached here do not serve.
// Only the members that the app calls. It really runs each worker on a background thread,
// retries after the backoff with runAttemptCount counting up, repeats periodic work, and
// replaces, keeps and cancels by unique name. Constraints are accepted, not waited for.
package androidx.work

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

enum class NetworkType { CONNECTED }
enum class BackoffPolicy { EXPONENTIAL }
enum class ExistingWorkPolicy { REPLACE }
enum class ExistingPeriodicWorkPolicy { KEEP }

/** Accepted so that requests can name them; the stand-in does not wait for them. */
class Constraints private constructor() {
    class Builder {
        fun setRequiredNetworkType(t: NetworkType) = this
        fun build() = Constraints()
    }
}

/** Handle of an enqueue or cancel; the stand-in does its bookkeeping at once. */
interface Operation

class WorkerParameters(val runAttemptCount: Int)

abstract class Worker(context: Context, private val params: WorkerParameters) {
    val applicationContext: Context = context.applicationContext
    val runAttemptCount: Int get() = params.runAttemptCount

    abstract fun doWork(): Result

    class Result private constructor(internal val retry: Boolean) {
        companion object {
            fun success() = Result(false)
            fun retry() = Result(true)
        }
    }
}

/** A one-time request when [periodMs] is 0, else a periodic one. */
class WorkRequest internal constructor(
    internal val worker: Class<out Worker>,
    internal val periodMs: Long,
    internal val backoffMs: Long,
) {
    class Builder(private val worker: Class<out Worker>, private val periodMs: Long) {
        private var backoffMs = 30_000L

        fun setConstraints(c: Constraints) = this
        fun setBackoffCriteria(policy: BackoffPolicy, delay: Long, unit: TimeUnit) = apply { backoffMs = unit.toMillis(delay) }
        fun build() = WorkRequest(worker, periodMs, backoffMs)
    }
}

inline fun <reified W : Worker> OneTimeWorkRequestBuilder() = WorkRequest.Builder(W::class.java, 0)

inline fun <reified W : Worker> PeriodicWorkRequestBuilder(interval: Long, unit: TimeUnit) =
    WorkRequest.Builder(W::class.java, unit.toMillis(interval))

class WorkManager private constructor(private val app: Context) {
    // One thread: work runs off the main thread, one worker at a time.
    private val pool: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { Thread(it, "WorkManager").apply { isDaemon = true } }
    private val unique = HashMap<String, Job>()
    private val done = object : Operation {}

    fun enqueueUniqueWork(name: String, policy: ExistingWorkPolicy, req: WorkRequest): Operation {
        synchronized(unique) {
            unique.remove(name)?.cancelled = true
            unique[name] = Job(name, req).also { it.schedule(0, 0) }
        }
        return done
    }

    fun enqueueUniquePeriodicWork(name: String, policy: ExistingPeriodicWorkPolicy, req: WorkRequest): Operation {
        synchronized(unique) {
            if (name !in unique) unique[name] = Job(name, req).also { it.schedule(0, 0) }
        }
        return done
    }

    fun cancelUniqueWork(name: String): Operation {
        synchronized(unique) { unique.remove(name)?.cancelled = true }
        return done
    }

    private inner class Job(val name: String, val req: WorkRequest) {
        @Volatile var cancelled = false

        fun schedule(delayMs: Long, attempt: Int) {
            if (!cancelled) pool.schedule({ run(attempt) }, delayMs, TimeUnit.MILLISECONDS)
        }

        private fun run(attempt: Int) {
            if (cancelled) return
            val retry = try {
                req.worker.getConstructor(Context::class.java, WorkerParameters::class.java)
                    .newInstance(app, WorkerParameters(attempt)).doWork().retry
            } catch (e: Exception) {
                false // a worker that throws has failed
            }
            when {
                retry -> schedule(req.backoffMs shl minOf(attempt, 20), attempt + 1)
                req.periodMs > 0 -> schedule(req.periodMs, 0)
                else -> synchronized(unique) { if (unique[name] === this) unique.remove(name) }
            }
        }
    }

    companion object {
        private var instance: WorkManager? = null

        /** One instance per application; a new application (as each Robolectric test has) stops the old one's work. */
        @Synchronized
        fun getInstance(ctx: Context): WorkManager {
            val app = ctx.applicationContext
            instance?.takeIf { it.app === app }?.let { return it }
            instance?.pool?.shutdownNow()
            return WorkManager(app).also { instance = it }
        }
    }
}
