package ai.bellalin.core

/**
 * This class is an object representation of an HTTPResponse.
 */
class HttpResponse {
    var statusCode = 0
    private var bodyText: String? = null
    private var bodyBytes: ByteArray? = null
    var error: ErrorInfo? = null
    var headers: Map<String, List<String>>? = null

    /**
     * Returns whether the response contains error or not.
     *
     * @return True if response has error, else False
     */

    fun hasError(): Boolean {
        return error != null
    }

    /**
     * Returns the body text.
     *
     * @return String representation of body text if body bytes is available
     */
    fun getBodyText(): String {
        // Once bytes are set, they replace bodyText on every call, decoded as UTF-8; an empty
        // array gives "".
        bodyBytes?.let {
            bodyText = if (it.isNotEmpty()) {
                String(it, Charsets.UTF_8)

            } else {
                ""
            }
        }
        return bodyText ?: ""
    }

    /**
     * Returns the body bytes.
     *
     * @return ByteArray representation of the body bytes
     */
    fun getBodyBytes(): ByteArray {
        // Returns a fresh copy, so changes by the caller never reach the stored bytes; unset or
        // empty gives a zero-length array.
        val clonedByteArray: ByteArray
        val currentBytes = bodyBytes

        if (currentBytes == null || currentBytes.isEmpty()) {
            clonedByteArray = ByteArray(0)

        } else {
            clonedByteArray = ByteArray(currentBytes.size)
            System.arraycopy(currentBytes, 0, clonedByteArray, 0, currentBytes.size)
        }
        return clonedByteArray
    }

    /**
     * Sets the body bytes.
     *
     * @param responseBytes ByteArray representing the body bytes
     */
    fun setBodyBytes(responseBytes: ByteArray) {
        // Stores a copy, so later edits to the caller's array do not change this response.
        if (responseBytes.isEmpty()) {
            this.bodyBytes = ByteArray(0)
        } else {
            this.bodyBytes = ByteArray(responseBytes.size)
            System.arraycopy(responseBytes, 0, bodyBytes, 0, responseBytes.size)
        }
    }
}
