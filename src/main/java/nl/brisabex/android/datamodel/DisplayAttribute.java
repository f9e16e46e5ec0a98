/*
 * Plain data holder for one ad attribute: id, name, type, allowed values and numeric bounds, read
 * and written straight through public fields.
 */
package nl.brisabex.android.datamodel;

import java.util.List;

public class DisplayAttribute
{
	public static class Value
	{
		public String id;
		public String name;
	}

	public String id;
	public String name;

	public Integer categoryId;

	public Integer sortOrder;

	public String attributeType;
	public List<Value> supportedValues;
	public String unit;
	public Long minAllowedValue;
	public Long maxAllowedValue;

	public boolean mandatory;

	public String etag;

}
