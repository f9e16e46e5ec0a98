/*
 * Extends ValuePair with a raw string, serialized to JSON as "raw_value" and carried through
 * copies and Parcel round trips. The parcel constructor and writeToParcel must handle fields in
 * the same order: superclass fields first, then rawValue.
 */
package nl.brisabex.android.datamodel

import android.os.Parcel
import android.os.Parcelable

import org.codehaus.jackson.annotate.JsonProperty

class ValuePairRaw : ValuePair
{
    @JsonProperty("raw_value")
    val rawValue: String?

    constructor(value: String?, title: String?, updateValue: Any?, rawValue: String?): super(value, title, updateValue) {
        this.rawValue = rawValue
    }

    // Chains through the two-argument constructor, so every field starts null.
    constructor(): this(null, null)

    constructor(value: String?, title: String?): this(value, title, null, null)

    private constructor(parcel: Parcel): super(parcel) {
        this.rawValue = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel?, flags: Int)
    {
        super.writeToParcel(dest, flags)
        // Written after the superclass fields, matching the read order in the parcel constructor.
        dest?.writeString(this.rawValue)
    }

    override fun copy(): ValuePairRaw {
        return ValuePairRaw(this.value, this.title, this.update_value, this.rawValue)
    }

    companion object {

        @JvmField val CREATOR = object : Parcelable.Creator<ValuePairRaw>
        {
            // A null source gives an instance whose fields are all null.
            override fun createFromParcel(source: Parcel?): ValuePairRaw = if (source != null) ValuePairRaw(source) else ValuePairRaw()
            override fun newArray(size: Int): Array<ValuePairRaw?> = arrayOfNulls(size)
        }
    }
}
