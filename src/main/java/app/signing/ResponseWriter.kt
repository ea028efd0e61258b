package app.signing

import com.jetbrains.ls.responses.AbstractResponse
import java.io.OutputStream
import javax.servlet.http.HttpServletResponse
import kara.ActionResult
import com.jetbrains.ls.util.ResponseMarshaller

class ResponseWriter(val rpcResponse: AbstractResponse, val signer: DataEncoder?) : ActionResult {
    override fun writeResponse(response: HttpServletResponse) {
        response.setContentType(CONTENT_TYPE)
        response.getOutputStream().use {
            writeSigned(rpcResponse, signer, it)
        }
    }

    companion object {
        const val CONTENT_TYPE = "application/xml"

        private val commentOpen = "<!-- ".toByteArray()

        private val commentClose = " -->\n".toByteArray()

        // Writes the XML, preceded by the signature in an XML comment when a signer is given
        fun writeSigned(response: AbstractResponse, signer: DataEncoder?, out: OutputStream) {
            val xml = ResponseMarshaller.serialize(response)!!
            val utf8 = xml.toByteArray()

            if (signer != null) {
                val signature = signer.encode(utf8)
                out.write(commentOpen)
                out.write(signature.toByteArray())
                out.write(commentClose)
            }

            out.write(utf8)
        }
    }
}
