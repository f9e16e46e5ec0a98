/*
 * Declares a read-only string identifier that each implementing source supplies.
 */
package be.syvirex.m.network

interface InstanceIdentifierSource {
    val instanceIdentifier: String
}
