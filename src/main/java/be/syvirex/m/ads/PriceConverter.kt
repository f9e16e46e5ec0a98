package be.syvirex.m.ads

interface PriceConverter {
    /**
     * Callers join the returned codes with commas as two-digit strings.
     */
    fun convertRange(fromEuro: Int, toEuro: Int): List<Int>

    /**
     * @param price: price of the VIP as a String
     * @return A price range encoded according to DFP specification, or null.
     */
    fun convertSinglePrice(price: String?): Int?
}
