package blue.stan.taken

data class Task(
    val id: String, val title: String, val owner: String,
    val recurrence: String?, val dueLabel: String?, val overdue: Boolean,
    val pending: Boolean = false
) {
    fun meta(): String =
        listOfNotNull(
            if (owner == "samen") "samen" else null, recurrence, dueLabel,
            if (pending) "versturen…" else null
        ).joinToString("")
}
