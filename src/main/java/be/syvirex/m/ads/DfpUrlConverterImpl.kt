package be.syvirex.m.ads

import java.net.MalformedURLException
import java.net.URL

/**
 * Generates URLs for use in Google DFP ad targeting by making sure the path
 * starts with [PREFIX]. Returns null if the given URL is malformed.
 */
class DfpUrlConverterImpl : DfpUrlConverter {
    override fun convert(urlSpec: String?): String? {
        var ret: String? = null
        try {
            val urlObj = URL(urlSpec)
            val path = if (urlObj.file.startsWith(PREFIX)) urlObj.file else PREFIX + urlObj.file
            // The fragment is not passed on, so it is dropped.
            ret = URL(urlObj.protocol, urlObj.host, urlObj.port, path).toExternalForm()
        } catch (ignored: MalformedURLException) {
        }
        return ret
    }

    companion object {
        const val PREFIX = "/link"
    }
}
