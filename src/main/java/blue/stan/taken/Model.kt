/*
 * User and task models, plus a JSON string getter that returns null for null values.
 */
package blue.stan.taken

import org.json.JSONObject

// Domain types and JSON helpers.

data class Me(val id: String, val name: String)

data class Task(
    val id: String,
    val title: String,
    val owner: String,
    val recurrenceLabel: String?,
    val dueLabel: String?,
    val overdue: Boolean,
    val pending: Boolean,
) {
    /**
     * Joins only the non-null parts with " · ", so a shared, pending task with no labels gives
     * "samen · versturen…".
     */
    fun meta(): String =
        listOfNotNull(
            if (owner == "samen") "samen" else null, recurrenceLabel, dueLabel,
            if (pending) "versturen…" else null
        ).joinToString(" · ")
}

/**
 * A missing key and a JSON null both give null here.
 */
fun JSONObject.str(key: String): String? = if (isNull(key)) null else optString(key)
