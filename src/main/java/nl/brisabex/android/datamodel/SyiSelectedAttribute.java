package nl.brisabex.android.datamodel;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Jackson skips the partial_ad_id property for this class.
 */
@JsonIgnoreProperties({"partial_ad_id"})
public class SyiSelectedAttribute {
	
	public static final String SINGLE_SELECT_TYPE = "SINGLE_SELECT";
	public static final String MULTI_SELECT_TYPE = "MULTI_SELECT";
	public static final String NUMERIC_TYPE = "NUMERIC";	
	
	public Long partialAdId;
	public final String key;
	public String value;
	
	public final String attributeType; // any of SINGLE_SELECT, MULTI_SELECT or NUMERIC
	
	public SyiSelectedAttribute(Long partialAdId, String key, String value, String attributeType) {
		this.partialAdId = partialAdId;
		this.key = key;
		this.value = value;
		this.attributeType = attributeType;
	}
	
	// The hash is 31 * (31 + id hash) + type hash, where id is the key for numeric attributes and the value otherwise, with a null id or type counting as 0.
	@Override
	public int hashCode() {
		String id = NUMERIC_TYPE.equals(attributeType) ? key : value;
		int hash = 31 + (id==null ? 0 : id.hashCode());
		return 31 * hash + (getAttributeType()!=null ? getAttributeType().hashCode() : 0);
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
        if (o == null) return false;
        if (getClass() != o.getClass()) return false;
        SyiSelectedAttribute other = (SyiSelectedAttribute) o;
        
        if (getAttributeType() == null) {
        	if (other.getAttributeType() != null) return false;
        } else {
        	if (!getAttributeType().equals(other.getAttributeType())) return false;
        }
        
        // If numeric, just use the key as to identify the attribute, but for enums use the value info.
        if (NUMERIC_TYPE.equals(attributeType)) {
        	if (key == null) {
        		if (other.key != null) return false;
        	} else {
        		if (!key.equals(other.key)) return false;
        	}
        } else {
        	if (value == null) {
        		if (other.value != null) return false;
        	} else {
        		if (!value.equals(other.value)) return false;
        	}
        }
        
		return true;
	}

	public String getAttributeType() {
		return attributeType;
	}
}
