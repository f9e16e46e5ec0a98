package be.syvirex.m.ads

/**
 * Interface for classes that can convert URLs into URLs for use in DFP ads.
 */
interface DfpUrlConverter {
    /**
     * Both the input and the result may be null.
     */
    fun convert(urlSpec: String?): String?
}
