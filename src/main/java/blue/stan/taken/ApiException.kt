/*
 * IOException that keeps the HTTP status in code and in its message.
 */
package blue.stan.taken

import java.io.IOException

class ApiException(val code: Int, message: String) : IOException("HTTP $code: $message")
