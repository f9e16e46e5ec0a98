/*
 * Condition that holds only when the input equals the configured afdeling string, so a null input
 * never matches.
 */
package be.syvirex.m

class AfdelingAdBasedCondition(private val afdeling: String) : Condition<String?> {

    override fun isMet(eventToken: String, input: String?): Boolean {
        return input == afdeling
    }

}
