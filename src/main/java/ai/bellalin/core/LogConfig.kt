package ai.bellalin.core

import android.util.Log

//Logger configuration and provides functions for logging.
//For SDK Logging, just call.
//
//logger.log(LogLevel.DEBUG, TAG, message)
//This message will only get printed if verbose or debug mode is set
//
//For exception logging, just call.
//logger.log(LogLevel.DEBUG, TAG, message, throwable)
//
//Tag is automatically handled.
internal object LogConfig {
    const val logTag: String = "[Bellalin]"

    val logger = Logger()

    @Retention(AnnotationRetention.SOURCE)
    internal annotation class LogLevel {
        companion object {
            const val OFF: Byte = 0
            const val ERROR: Byte = 1
            const val DEBUG: Byte = 2
            const val VERBOSE: Byte = 3
        }
    }

    /**
     * Starts at OFF (0), so DEBUG and ERROR messages print nothing until setLogLevel raises it.
     */
    var logLevel: Byte = LogLevel.OFF

    class Logger {

        fun setLogLevel(level:Byte){
            logLevel = level
        }

        fun log(
            level: Byte,
            tag: String,
            message: String,
            throwable: Throwable? = null
        ) {
            // Any level besides DEBUG, VERBOSE and ERROR, including OFF, logs nothing.
            when (level) {
                LogLevel.DEBUG -> {
                    if (logLevel == LogLevel.DEBUG || logLevel == LogLevel.VERBOSE) {
                        Log.d(logTag, message, throwable)
                    }
                }

                // VERBOSE messages print only when logLevel is VERBOSE, and use the caller's tag
                // instead of logTag.
                LogLevel.VERBOSE if logLevel == LogLevel.VERBOSE -> {
                    // The chunked path drops throwable.
                    if (message.length > 4000) {
                        // there is a constraint that log size can't be more than 4k.
                        logChunked(tag, message)
                    } else {
                        Log.d(tag, message, throwable)
                    }
                }

                LogLevel.ERROR -> {
                    if (logLevel == LogLevel.DEBUG || logLevel == LogLevel.VERBOSE || logLevel == LogLevel.ERROR) {
                        Log.e(logTag, message, throwable)
                    }

                }

                else -> {}
            }

        }

        /**
         * Recursive. A 9000-character message prints as 4000, 4000, then 1000 characters.
         */
        fun logChunked(tag: String, content: String) {
            if (content.length > 4000) {
                Log.d(tag, content.substring(0, 4000))
                logChunked(tag, content.substring(4000))
            } else {
                Log.d(tag, content)
            }

        }


        fun logWithThrowable(tag: String, message: String, throwable: Throwable? = null) {
            log(LogLevel.DEBUG, tag, message, throwable)
        }

    }
}
