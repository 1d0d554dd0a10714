package blue.stan.taken

/** Synchronous key/value storage. */
interface KeyValue {
    /**
     * Calls must finish their read or write before returning.
     */
    fun get(key: String): String?
    fun put(key: String, value: String?)
}
