/*
 * FileMapper writes it through toString; e.g. parts 3, 8 and 0 give "3.8.0".
 */
package ly.img.android.serializer._3.type

/** A file format version, written as "major.minor.patch". */
class IMGLYJsonSemVersion(private val major: Int, private val minor: Int, private val patch: Int) {
    override fun toString() = "$major.$minor.$patch"
}
