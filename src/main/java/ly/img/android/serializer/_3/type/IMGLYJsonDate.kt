/*
 * FileMapper writes it through toString, so the JSON gets the creation instant as text.
 */
package ly.img.android.serializer._3.type

import java.time.Instant

/** The time it is made, written in ISO 8601 in UTC. */
class IMGLYJsonDate {
    private val instant = Instant.now()

    override fun toString() = instant.toString()
}
