/*
 * Wraps varargs so that holders compare and hash by array contents, not identity.
 */
package ai.bellalin.prime

internal class ObjectArrayHolder constructor(
    vararg data: Any
) {

    /**
     * Reassigning this changes the hash, so don't replace it while the holder sits in a hashed
     * collection.
     */
    var data: Array<Any> = arrayOf(*data)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as ObjectArrayHolder
        return data.contentEquals(other.data)
    }

    override fun hashCode(): Int {
        return data.contentHashCode()
    }

    /**
     * Matches elements with ==, so nested arrays match only by equals.
     */
    fun contains(data: Any): Boolean {
        this.data.forEach { if (it == data) return true }
        return false
    }
}
