/*
 * Predicate over an event token and an input, consulted by event mappers before they map.
 */
package be.syvirex.m

interface Condition<in T> {

    fun isMet(eventToken: String, input: T): Boolean

}
