/*
 * Exception carrying an HTTP status code, with "HTTP <status>" as its message.
 */
package online.lanvonor.player

class ApiFailure(val status: Int) : Exception("HTTP $status")
