package ai.bellalin.rendering

/**
 * A custom tab could not be launched; message names the step that failed.
 */
internal class CustomTabsException(message: String) : Exception(message)
