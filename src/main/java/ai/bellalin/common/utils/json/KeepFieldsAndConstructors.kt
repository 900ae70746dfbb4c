package ai.bellalin.common.utils.json

/**
 * Marks a class whose fields and constructors JsonConverter reads by reflection, so shrinkers keep
 * them.
 */
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS)
annotation class KeepFieldsAndConstructors
