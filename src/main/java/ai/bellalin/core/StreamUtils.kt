/*
 * Closes resources without raising I/O errors; exceptions other than IOException still propagate.
 */
package ai.bellalin.core

import java.io.Closeable
import java.io.IOException

object StreamUtils {
    /**
     * Closes the stream, if any, and ignores a failure to close it.
     */
    fun closeQuietly(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (ignored: IOException) {
        }
    }
}
