/*
 * Holds a price as an integer, where non-negative numbers are cents and the negative codes -1 to
 * -4 stand for named price types. The API gets either a formatted cents string or the type name,
 * and users see a fixed-price string only for real amounts. valueToType and typeToValue convert
 * between the codes and the names.
 */
package be.syvirex.m.model;

import be.syvirex.m.api.model.JsonProperty;

import java.util.List;

import nl.brisabex.android.datamodel.PriceType;
import nl.brisabex.android.utils.PriceUtils;

public class PriceProperty extends Property<Integer> {
	
	private static final String TYPE_GRATIS = "gratis";
	private static final String TYPE_RUILEN = "ruilen";
	private static final String TYPE_TEAB = "teab";
	private static final String TYPE_NVT = "nvt";
	
	/**
	 * Negative codes cannot clash with a real amount, which getValueForApi relies on to tell types
	 * from amounts.
	 */
	private static final int TYPE_RUILEN_AS_INT = -1;
	private static final int TYPE_TEAB_AS_INT = -2;
	private static final int TYPE_NVT_AS_INT = -3;
	private static final int TYPE_GRATIS_AS_INT = -4;

	public PriceProperty(JsonProperty jsonProperty) { super(jsonProperty); }

	@Override
	public void setValue(Integer value) {
		super.setValue(value);
	}

	@Override
	public Object getValueForApi() {
		if (getValue() == null) {
			// No initialized value
			return null;
		} else if (getValue().intValue() == Integer.MIN_VALUE) {
			// Price is formatted incorrectly
			return null;
		} else if (getValue().intValue() < 0) {
			// Negative values stand for a price type
			return valueToType(getValue());
		} else {
			return PriceUtils.centsToStringForApi(getValue());
		}
	}
	
	@Override
	public String getValueForUser() {
		// Type codes have no amount to show, so they give empty text, as null does.
		if (getValue() != null && getValue().intValue() >= 0) {
			return PriceUtils.getPriceString(getValue(), PriceType.FIXED);
		}
		return "";
	}

	@Override
	public void setValueFromUpdateValues(List<String> updateValue) {
	}

	@Override
	public List<String> getValueForUpdateValues() {
		return null;
	}
	
	public static String valueToType(Integer value) {
		// Null and any unmapped code, such as -7, fall back to the gratis name.
		String type = TYPE_GRATIS;
		if (value == null) {
			return type;
		}
		
		if (value.intValue() == TYPE_RUILEN_AS_INT) {
			type = TYPE_RUILEN;
		} else if (value.intValue() == TYPE_GRATIS_AS_INT) {
			type = TYPE_GRATIS;
		} else if (value.intValue() == TYPE_TEAB_AS_INT) {
			type = TYPE_TEAB;
		} else if (value.intValue() == TYPE_NVT_AS_INT) {
			type = TYPE_NVT;
		}
		
		return type;
	}
	
	public static int typeToValue(String type) {
		int value;
		if (TYPE_RUILEN.equals(type)) {
			value = TYPE_RUILEN_AS_INT;
		} else if (TYPE_GRATIS.equals(type)) {
			value = TYPE_GRATIS_AS_INT;
		} else if (TYPE_TEAB.equals(type)) {
			value = TYPE_TEAB_AS_INT;
		} else if (TYPE_NVT.equals(type)) {
			value = TYPE_NVT_AS_INT;
		} else {
			// Unlike valueToType, this method rejects unknown names instead of defaulting them.
			throw new IllegalArgumentException("Unknown price type: " + type);
		}
		
		return value;
	}
}
