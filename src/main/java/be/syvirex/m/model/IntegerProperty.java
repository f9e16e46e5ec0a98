/*
 * Holds an integer form value that is checked against optional range constraints, shown to users
 * with dot-grouped digits, and restored from the first string of an update list. Validity combines
 * the base required check, a sentinel for malformed input and the range test. A parse failure
 * clears the value instead of keeping the old one.
 */
package be.syvirex.m.model;

import be.syvirex.m.api.model.JsonProperty;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.List;

import nl.brisabex.android.MpApplication;

public class IntegerProperty extends Property<Integer> {
	
    /**
     * Sentinel value; hasValidValue treats a property holding it as invalid.
     */
    public static final Integer MALFORMED_VALUE = Integer.MIN_VALUE;
	
	/**
	 * Shared formatter that groups thousands with dots, so 1234567 is shown as 1.234.567.
	 */
	public static final NumberFormat INTEGER_FORMAT;
	
	static {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setGroupingSeparator('.');
		
		INTEGER_FORMAT = new DecimalFormat("###,###", symbols);
		INTEGER_FORMAT.setGroupingUsed(true);
	}
	
	public IntegerProperty(JsonProperty jsonProperty) { super(jsonProperty); }
	
    @Override
    public boolean hasValidValue() {
    	return super.hasValidValue() && !isMalformed() && isInRange();
    }
    
    protected boolean isMalformed() {
    	return MALFORMED_VALUE.equals(getValue());
    }
    
    protected boolean isInRange() {
		boolean inRange = true;
    	
		if (getValue() != null) {
			int value = getValue();
			// Both bounds are inclusive: with range 1 to 10, 10 passes and 11 fails. A bound that
			// is absent is not checked.
			if (getConstraints().hasRangeEndConstraint() && value > getConstraints().getRangeEnd()) {
				inRange = false;
			} else {
				if (getConstraints().hasRangeStartConstraint() && value < getConstraints().getRangeStart()) {
					inRange = false;
				}
			}
		}
		
		return inRange;
    }

	@Override
	public Object getValueForApi() {
		return getValue();
	}
	
	@Override
	public String getValueForUser() {
		String valueForUser = null;
		if (getValue() != null) {
			try {
				valueForUser = INTEGER_FORMAT.format(getValue());
			} catch (IllegalArgumentException e) {
				MpApplication.getCrashlytics().logException(e);
			}
		}
		return valueForUser;
	}
	
	@Override
	public void setValueFromUpdateValues(List<String> updateValue) {
		if (updateValue == null || updateValue.isEmpty()) {
			setValue(null);
		} else {
			String updateValueStr = updateValue.get(0);
			try {
				int updateValueInt = Integer.parseInt(updateValueStr);
				setValue(updateValueInt);
			} catch (NumberFormatException e) {
				setValue(null);
				MpApplication.getCrashlytics().logException(e);
			}
		}
	}
}
