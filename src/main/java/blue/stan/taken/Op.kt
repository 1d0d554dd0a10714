/*
 * Pending task changes as three Op variants, each converted to and from a JSON object whose "t"
 * key names the variant.
 */
package blue.stan.taken

import org.json.JSONException
import org.json.JSONObject

sealed class Op {
    data class Create(val clientId: String, val title: String) : Op()
    /**
     * Data-class equality covers both taskId and opId, so two Done values match only when both are
     * equal.
     */
    data class Done(val taskId: String, val opId: String) : Op()
    data class Undo(val taskId: String, val opId: String) : Op()

    fun toJson(): JSONObject = when (this) {
        is Create -> JSONObject().put("t", "create").put("clientId", clientId).put("title", title)
        is Done -> JSONObject().put("t", "done").put("taskId", taskId).put("opId", opId)
        is Undo -> JSONObject().put("t", "undo").put("taskId", taskId).put("opId", opId)
    }

    companion object {
        /**
         * An unknown or missing "t" yields null, while a known tag lacking a required field throws
         * JSONException.
         */
        @Throws(JSONException::class)
        fun fromJson(o: JSONObject): Op? = when (o.optString("t")) {
            "create" -> Create(o.getString("clientId"), o.getString("title"))
            "done" -> Done(o.getString("taskId"), o.getString("opId"))
            "undo" -> Undo(o.getString("taskId"), o.getString("opId"))
            else -> null
        }
    }
}
