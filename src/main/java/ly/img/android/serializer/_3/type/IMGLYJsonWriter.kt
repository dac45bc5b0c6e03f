/*
 * Turns a map into one JSON string through org.json's JSONObject, then sends that same text to a
 * file, stream, Writer or UTF-8 byte array, so every output holds identical content.
 */
package ly.img.android.serializer._3.type

import java.io.File
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.Writer
import org.json.JSONObject

/** Writes a map from [FileMapper] as JSON text in UTF-8. */
object IMGLYJsonWriter {

    /**
     * use closes the file stream after the stream overload has flushed it.
     */
    fun writerJson(map: Map<String, Any?>, file: File) = file.outputStream().use { writerJson(map, it) }

    /** The stream is flushed, not closed. */
    fun writerJson(map: Map<String, Any?>, stream: OutputStream) = writerJson(map, OutputStreamWriter(stream, Charsets.UTF_8))

    fun writerJson(map: Map<String, Any?>, writer: Writer) {
        writer.write(writerJsonAsString(map))
        writer.flush()
    }

    fun writerJsonAsByteArray(map: Map<String, Any?>) = writerJsonAsString(map).toByteArray(Charsets.UTF_8)

    fun writerJsonAsString(map: Map<String, Any?>): String = JSONObject(map).toString()
}
