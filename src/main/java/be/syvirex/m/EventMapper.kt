/*
 * Chain of mappers: mapEvent uses this mapper when canMapEvent accepts the token and otherwise
 * hands the token to the successor. The last link, which has no successor, returns the token alone
 * in a one-element array.
 */
package be.syvirex.m

abstract class EventMapper<T>(condition: Condition<T>) {

    protected val condition : Condition<T> = condition
    private var successor : EventMapper<T>? = null

    fun setSuccessor(successor : EventMapper<T>) {
        this.successor = successor
    }

    fun mapEvent(eventToken: String, input: T) : Array<String> =
            if (canMapEvent(eventToken, input)) doMapEvent(eventToken, input)
            else successor?.mapEvent(eventToken, input) ?: arrayOf(eventToken)

    protected abstract fun canMapEvent(eventToken: String, input: T): Boolean
    protected abstract fun doMapEvent(eventToken: String, input: T): Array<String>

}
