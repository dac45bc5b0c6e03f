/*
 * Reflects an object's fields into ordered maps, lists and scalars that JSONObject can take,
 * recursing into nested objects so each becomes a nested map.
 */
package ly.img.android.serializer._3.type

import java.lang.reflect.Modifier

/** Turns a file object into maps, lists and plain values, by its fields. */
object FileMapper {

    /** Every non-static field of [value]'s class and superclasses, superclass first; nulls are left out. */
    fun writeFrom(value: Any): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        // Reversing the superclass chain lists inherited fields before a subclass's own, and
        // LinkedHashMap keeps that order in the output.
        generateSequence<Class<*>>(value.javaClass) { it.superclass }.toList().asReversed()
            .flatMap { it.declaredFields.asList() }
            .filter { !Modifier.isStatic(it.modifiers) }
            .forEach { field ->
                field.isAccessible = true
                field.get(value)?.let { map[field.name] = convert(it) }
            }
        return map
    }

    /**
     * Enums are written by lower-case name, e.g. MULTIPLY as "multiply".
     */
    private fun convert(value: Any?): Any? = when (value) {
        null, is String, is Number, is Boolean -> value
        is Enum<*> -> value.name.lowercase()
        is IMGLYJsonSemVersion, is IMGLYJsonDate -> value.toString()
        is Array<*> -> value.map(::convert)
        is Iterable<*> -> value.map(::convert)
        else -> writeFrom(value)
    }
}
