/*
 * Outcome of one sync run; SyncWorker reruns only on RETRY.
 */
package blue.stan.taken

enum class SyncResult { OK, RETRY, AUTH, UNPAIRED }
