/*
 * Groups attribute values of one type id, keeping count as the sum of the members' counts.
 * Equality uses idName only; ordering puts groups with more values first.
 */
package nl.brisabex.android.datamodel;

import java.util.ArrayList;
import java.util.List;

public class MpAttributeGroup implements Comparable<MpAttributeGroup>
{
	public String idName;
	public int count = 0;
	public List<MpAttributeCount> attributesValues;
	
	public MpAttributeGroup()
	{
		attributesValues =  new ArrayList<MpAttributeCount>();
	}
	
	public MpAttributeGroup(MpAttributeCount mpAttributeCount)
	{
		attributesValues =  new ArrayList<MpAttributeCount>();
		this.idName = mpAttributeCount.attributeTypeId;
		
		attributesValues.add(mpAttributeCount);
		
		count += mpAttributeCount.count;
	}
	
	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((idName == null) ? 0 : idName.hashCode());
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
		MpAttributeGroup other = (MpAttributeGroup) obj;
		if (idName == null)
		{
			if (other.idName != null)
			{
				return false;
			}
		}
		else if (!idName.equals(other.idName))
		{
			return false;
		}
		return true;
	}
	
	@Override
	public int compareTo(MpAttributeGroup another) 
	{
		// Descending by value count: a group with 5 values sorts before one with 2.
		return another.attributesValues.size() - this.attributesValues.size();
	}
	
	public void addAttributeValue(MpAttributeCount attributeCount)
	{
		// indexOf matches on attributeId and attributeTypeId, so a repeat replaces the stored
		// count rather than adding an entry.
		int index = attributesValues.indexOf(attributeCount);
		if(index == -1)
		{
			attributesValues.add(attributeCount);
		}
		else
		{
			// replace
			count -= attributesValues.get(index).count;
			attributesValues.get(index).count = attributeCount.count;
		}
		
		// Example: total 10 with a stored value of 4 and a new count of 7: 10 minus 4 plus 7 gives
		// 13.
		count += attributeCount.count;
	}
}
