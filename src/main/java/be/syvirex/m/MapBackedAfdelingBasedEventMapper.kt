/*
 * Maps a token to itself plus its map value, but only when the token is a key and the condition
 * accepts the input; with map a to b, token a yields [a, b].
 */
package be.syvirex.m

open class MapBackedAfdelingBasedEventMapper(private val eventMap : Map<String, String>,
                                        condition: Condition<String?>) : EventMapper<String?>(condition) {

    override fun doMapEvent(eventToken: String, input: String?): Array<String>
            = arrayOf(eventToken, eventMap[eventToken]!!)

    override fun canMapEvent(eventToken: String, input: String?): Boolean =
            eventMap.containsKey(eventToken) && condition.isMet(eventToken, input)

}
