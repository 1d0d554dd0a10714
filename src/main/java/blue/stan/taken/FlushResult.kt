package blue.stan.taken

/** Result of draining the queue against the server. */
enum class FlushResult { OK, RETRY, AUTH }
