/*
 * Copies all bytes of an input stream to an output stream, closing neither.
 */
package top.dorbeza.vcamera

import java.io.InputStream
import java.io.OutputStream

object IoUtils {
    fun copy(input: InputStream, output: OutputStream) {
        input.copyTo(output)
    }
}
