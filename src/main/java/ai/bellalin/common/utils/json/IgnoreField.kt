package ai.bellalin.common.utils.json

/**
 * JsonConverter neither writes nor reads a field carrying this annotation.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class IgnoreField
