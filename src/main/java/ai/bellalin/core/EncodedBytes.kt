/*
 * Marks annotation classes with a byte array that is kept only in source.
 */
package ai.bellalin.core

@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.ANNOTATION_CLASS)
annotation class EncodedBytes(
    val value: ByteArray = [],
)
