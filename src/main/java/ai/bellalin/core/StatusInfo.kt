/*
 * Holds a numeric status code, 0 by default, and an optional message.
 */
package ai.bellalin.core

class StatusInfo {
    var statusCode = 0;
    var message: String? = null
}
