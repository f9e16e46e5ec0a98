/*
 * Gets the instance identifier from Google Play services InstanceID and asks for it again on each
 * read.
 */
package be.syvirex.m.network

import android.content.Context

import com.google.android.gms.iid.InstanceID

class GmsInstanceIdentifierSource(val context: Context) : InstanceIdentifierSource {
    override val instanceIdentifier: String
        get() = InstanceID.getInstance(context).id
}
