/*
 * One attribute value with its count, mapped from the JSON fields attr_value, id_name, value and
 * localized_label. Instances sort by their raw label with special placement, while equality and
 * hashing use only the value and type ids, so two entries for the same value with different counts
 * are equal.
 */
package nl.brisabex.android.datamodel;

import android.text.Html;
import android.text.Spanned;

import org.codehaus.jackson.annotate.JsonProperty;

public class MpAttributeCount implements Comparable<MpAttributeCount>
{
	@JsonProperty("attr_value")
	public String attributeId;

	@JsonProperty("id_name")
	public String attributeTypeId;

	@JsonProperty("value")
	public int count;

	@JsonProperty("localized_label")
	private String name;

	private static final String LAST_ITEM_1 = "Overige";  //$NON-NLS
	private static final String LAST_ITEM_2 = "tot en met"; //$NON-NLS

	/*
	 * "Overige" comes last.
	 * "tot en met" items come before the other items, which are sorted by name.
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(MpAttributeCount another) 
	{
		// Trace: "tot en met 100" against "Auto" returns -1; "Overige" against "Auto" returns 1;
		// two labels starting with "Overige" fall back to plain string order. Both labels must be
		// non-null.
		if(!name.startsWith(LAST_ITEM_1))
		{
			if(another.name.startsWith(LAST_ITEM_1))
			{
				return -1;
			}
			else
			{
				if(name.startsWith(LAST_ITEM_2) && !another.name.startsWith(LAST_ITEM_2))
				{
					return -1;
				}
				else if(another.name.startsWith(LAST_ITEM_2) && !name.startsWith(LAST_ITEM_2))
				{
					return 1;
				}
				else
				{
					// Plain String.compareTo is case-sensitive, so uppercase labels sort before
					// lowercase ones.
					return name.compareTo(another.name);
				}
			}
		}
		else
		{
			return another.name.startsWith(LAST_ITEM_1) ? name.compareTo(another.name) : 1;
		}
	}

	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((attributeId == null) ? 0 : attributeId.hashCode());
		result = prime * result + ((attributeTypeId == null) ? 0 : attributeTypeId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		MpAttributeCount other = (MpAttributeCount) obj;
		if (attributeId == null)
		{
			if (other.attributeId != null)
			{
				return false;
			}
		}
		else if (!attributeId.equals(other.attributeId))
		{
			return false;
		}
		if (attributeTypeId == null)
		{
			if (other.attributeTypeId != null)
			{
				return false;
			}
		}
		else if (!attributeTypeId.equals(other.attributeTypeId))
		{
			return false;
		}
		return true;
	}

	/**
	 * The label is HTML, so entities are decoded: "&amp;" becomes "&".
	 */
	@SuppressWarnings("deprecation")
	public Spanned getName()
	{
		// Decoded on each call; compareTo still sees the undecoded label, so labels containing
		// "&amp;" sort by their raw text.
		return Html.fromHtml(name);
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
