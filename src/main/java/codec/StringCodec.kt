/*
 * Converts text to and from unwrapped Base64 of its UTF-8 bytes; a null string makes encode throw.
 */
package codec

import android.util.Base64

//region text encoding of a string: Base64 of its UTF-8 bytes
object StringCodec {
    fun encode(string: String?): String =
        Base64.encodeToString(string!!.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

    fun decode(string: String?): String =
        String(Base64.decode(string, Base64.NO_WRAP), Charsets.UTF_8)
}
//endregion
