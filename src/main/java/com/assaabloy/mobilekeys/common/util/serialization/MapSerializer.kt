package com.assaabloy.mobilekeys.common.util.serialization

/**
 * Writes a map as text, its entries in key order, so that equal maps give equal text.
 */
object MapSerializer {

    /** Writes keys and values by their toString(), a missing value as empty. */
    object ToStringMapper {
        fun map(value: Any?): String = value?.toString().orEmpty()
    }

    @JvmStatic
    fun serialize(map: Map<*, *>, mapper: ToStringMapper): String =
        map.entries.map { mapper.map(it.key) + "=" + mapper.map(it.value) }.sorted().joinToString("\n")
}
