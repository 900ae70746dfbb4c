package ai.bellalin.core

/**
 * The simple class name of LogTag, used as a log tag.
 */
val logTag: String = LogTag::class.java.simpleName
