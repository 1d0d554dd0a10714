/*
 * Status code and raw body of one HTTP reply, which Api.parse checks.
 */
package blue.stan.taken

data class HttpResponse(val code: Int, val body: String)
