/*
 * Base of the typed form fields built from a JsonProperty. The constructor copies the id, type,
 * title, hint, required flag and constraints, and newProperty picks the subclass from the JSON
 * type string, with a placeholder for unknown types. Each subclass turns its typed value into an
 * API object, a user-facing string and a list of strings for updates, and reads its value back
 * from that list. Constraints is an inner class over the JSON constraints that also reads the
 * owning property's value. Static helpers build the fixed alternative-language fields from string
 * resources.
 */
package be.syvirex.m.model;

import android.content.Context;
import android.text.TextUtils;

import be.syvirex.m.Logger;
import be.syvirex.m.R;
import be.syvirex.m.api.model.JsonProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nl.brisabex.android.datamodel.ValuePair;

public abstract class Property<T> {

	// Ids of internal fields handled as properties
	public static final String ID_ALLOW_BIDS = "allow_bieden";
	public static final String ID_MINIMUM_BID = "minimumbod";
	public static final String ID_PRICE = "bedragplaats";
	public static final String ID_TITLE = "title";
	public static final String ID_DESCRIPTION = "description";
	public static final String ID_ALT_SWITCHER = "alt_switcher";
	public static final String ID_ALT_TITLE = "alt_title";
	public static final String ID_ALT_DESCRIPTION = "alt_description";

    private final String id;
    private final Type type;
    private final String title;
    private final String hint;
    /**
     * Never null after construction, since Constraints substitutes an empty JsonConstraints when
     * none is given.
     */
    private Constraints constraints;
    private boolean isRequired;
    private T value;
    
    /**
     * Placeholder for types that newProperty does not know: it is always valid, has no API value
     * and no user text, and ignores updates.
     */
    private static class UnknownProperty extends Property<Void> {

		public UnknownProperty(JsonProperty jsonProperty) {
			super(jsonProperty);
		}

		@Override
		public boolean hasValidValue(){
			return true;
		}
		
		@Override
		public Object getValueForApi(){
			return null;
		}
		
		@Override
		public String getValueForUser(){
			return "";
		}
		
		@Override
		public void setValueFromUpdateValues(List<String> updateValue){}
	}
    
    public Property(JsonProperty jsonProperty) {
    	this.id = jsonProperty.id;
    	// The type is derived separately from the same string that newProperty switches on, so an
    	// unknown string gives UNKNOWN here and an UnknownProperty there.
    	this.type = Type.fromJsonType(jsonProperty.type);
    	this.title = jsonProperty.title;
    	this.hint = jsonProperty.form_hint_html;
    	this.constraints = new Constraints(jsonProperty.constraints);
    	this.isRequired = jsonProperty.required;
    }
    
    public abstract Object getValueForApi();
    
    public abstract String getValueForUser();
    
    public Constraints getConstraints() {
        return constraints;
    }

    public String getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public boolean isRequired() {
        return isRequired;
    }

    /**
     * Stores the value without checking it; validity is only assessed when hasValidValue is
     * called.
     */
    public void setValue(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
    
    public String getHint() {
    	return hint;
    }
    
    /**
     * Optional properties are always valid. Required ones fail on null, an empty string or an
     * empty collection, as isEmptyValue defines.
     */
    public boolean hasValidValue() {
    	return !isRequired() || (!isEmptyValue(getValue()));
    }

    /**
     * Matches the JSON type string exactly and case-sensitively. "url" yields a UrlProperty held
     * as a TextProperty, and any other type, null included, logs a warning and yields an
     * UnknownProperty, so the result is never null.
     */
    public static Property newProperty(JsonProperty jsonProperty) {
        Property property = null;
        
        if ("text".equals(jsonProperty.type)) {
        	property = newTextProperty(jsonProperty);
        } else if ("integer".equals(jsonProperty.type)) {
        	property = newIntegerProperty(jsonProperty);
        } else if ("url".equals(jsonProperty.type)) {
        	property = newUrlProperty(jsonProperty);
        } else if ("localized_text".equals(jsonProperty.type)) {
        	property = newLocalizedTextProperty(jsonProperty);
        } else if ("boolean".equals(jsonProperty.type)) {
        	property = newBooleanProperty(jsonProperty);
        } else if ("price".equals(jsonProperty.type)) {
        	property = newPriceProperty(jsonProperty);
        } else if ("option".equals(jsonProperty.type)) {
        	property = newOptionProperty(jsonProperty);
        } else if ("year_month".equals(jsonProperty.type)) {
        	property = newYearMonthProperty(jsonProperty);
        } else if ("year".equals(jsonProperty.type)) {
        	property = newYearProperty(jsonProperty);
        } else {
        	Logger.w("TWH", "Unknown property type: " + jsonProperty.type);
        	property = newUnknownProperty(jsonProperty);
        }

        return property;
    }
    
    private static Property newYearProperty(JsonProperty jsonProperty) {
    	return new YearProperty(jsonProperty);
	}
    
    private static Property newYearMonthProperty(JsonProperty jsonProperty) {
    	return new YearMonthProperty(jsonProperty);
	}

    private static Property newOptionProperty(JsonProperty jsonProperty) {
		return new OptionsProperty(jsonProperty);
	}

	private static Property newPriceProperty(JsonProperty jsonProperty) {
		return new PriceProperty(jsonProperty);
	}

	private static BooleanProperty newBooleanProperty(JsonProperty jsonProperty) {
		return new BooleanProperty(jsonProperty);
	}
    
    private static TextProperty newTextProperty(JsonProperty jsonProperty) {
		return new TextProperty(jsonProperty);
	}
    
	private static IntegerProperty newIntegerProperty(JsonProperty jsonProperty) {
		return new IntegerProperty(jsonProperty);
	}
    
	private static TextProperty newUrlProperty(JsonProperty jsonProperty) {
		return new UrlProperty(jsonProperty);
	}

	private static LocalizedTextProperty newLocalizedTextProperty(JsonProperty jsonProperty) {
		return new LocalizedTextProperty(jsonProperty);
	}
	
	private static Property newUnknownProperty(JsonProperty jsonProperty) {
		return new UnknownProperty(jsonProperty);
	}

	public abstract void setValueFromUpdateValues(List<String> updateValue);
    
    /**
     * Default update list: a single string made by String.valueOf from the API value, so an
     * Integer 42 becomes ["42"], or null when there is no API value. getValueForApi is called
     * twice here.
     */
    public List<String> getValueForUpdateValues() {
    	if (getValueForApi() == null) {
    		return null;
    	} else {
    		List<String> fallback = new ArrayList<String>(1);
    		fallback.add(String.valueOf(getValueForApi()));
    		return fallback;
    	}
    }
    
    @Override
    public String toString() {
    	// Gives id:TYPE:value, for example title:TEXT:Bike.
    	return id + ":" + type + ":" + value;
    }

    /**
     * A string counts as empty through TextUtils, so null or "" is empty, and a collection is
     * empty when it has no elements. Any other non-null object, including 0 or false, is never
     * empty.
     */
    public static boolean isEmptyValue(Object value) {
        if (value == null) {
            return true;
        } else if (value instanceof String) {
            return TextUtils.isEmpty((String) value);
        } else if (value instanceof Collection<?>) {
            return ((Collection<?>) value).isEmpty();
        } else {
            return false;
        }
    }

    public enum Type {
        BOOLEAN,
        TEXT,
        INTEGER,
        LOCALIZED_TEXT,
        OPTION,
        PRICE,
        URL,
        YEAR,
        YEAR_MONTH,
        UNKNOWN;
        
        /**
         * Uses the same type strings as newProperty. Null or unmatched input logs a warning and
         * maps to UNKNOWN.
         */
        public static Type fromJsonType(String jsonType) {
            Type type = null;
            if ("boolean".equals(jsonType)) {
                type = BOOLEAN;
            } else if ("text".equals(jsonType)) {
                type = TEXT;
            } else if ("integer".equals(jsonType)) {
                type = INTEGER;
            } else if ("localized_text".equals(jsonType)) {
                type = LOCALIZED_TEXT;
            } else if ("option".equals(jsonType)) {
                type = OPTION;
            } else if ("price".equals(jsonType)) {
                type = PRICE;
            } else if ("url".equals(jsonType)) {
                type = URL;
            } else if ("year".equals(jsonType)) {
                type = YEAR;
            } else if ("year_month".equals(jsonType)) {
                type = YEAR_MONTH;
            } else {
                Logger.w("TWH", "Unknown property type: " + jsonType);
                type = UNKNOWN;
            }

            return type;
        }
    }

    // constraints for input
    public class Constraints {
    	
    	private final JsonProperty.JsonConstraints jsonConstraints;
    	
    	/**
    	 * Constraints is an inner class, so it is created through a Property instance, and apply
    	 * reads that property's value.
    	 */
    	public Constraints(JsonProperty.JsonConstraints jsonConstraints) {
    		if (jsonConstraints == null) {
    			this.jsonConstraints = new JsonProperty.JsonConstraints();
    		} else {
    			this.jsonConstraints = jsonConstraints;
    		}
    	}
    	
    	public boolean hasMaxTextLengthConstraint() {
    		return jsonConstraints.max_text_length != null;
    	}
    	
    	/**
    	 * Call this only when hasMaxTextLengthConstraint is true, because unboxing a null field
    	 * throws NullPointerException.
    	 */
    	public int getMaxTextLength(){
    		return jsonConstraints.max_text_length;
    	}
    	
    	public boolean hasRangeStartConstraint() {
    		return jsonConstraints.range_start != null;
    	}
    	
    	public boolean hasRangeEndConstraint() {
    		return jsonConstraints.range_end != null;
    	}
    	
    	/**
    	 * The same precondition as for the text length applies: check hasRangeStartConstraint or
    	 * hasRangeEndConstraint first.
    	 */
    	public int getRangeStart(){
    		return jsonConstraints.range_start;
    	}
    	
    	public int getRangeEnd(){
    		return jsonConstraints.range_end;
    	}
    	
    	public boolean hasMaxPossibleValuesConstraint() {
    		return jsonConstraints.max_possible_values != null;
    	}
    	
    	public int getMaxPossibleValues() {
    		// Returns -1 as a no-limit marker when the constraint is absent, so callers need no
    		// prior check.
    		return !hasMaxPossibleValuesConstraint() ? -1 : jsonConstraints.max_possible_values;
    	}
    	
    	public List<ValuePair> getPossibleValues(){
    		// May be null when the JSON lists no possible values, and OptionsProperty checks for
    		// that.
    		return jsonConstraints.possible_values;
    	}
    	
    	/**
    	 * Returns whether or not to show these constraints to the user.
    	 * @return true if the property has a value
    	 */
    	public boolean apply() {
    		return Property.this.value != null;
    	}
    }

    /**
     * Builds an optional Boolean switch titled from resources; with no JSON constraints it gets
     * the empty default Constraints.
     */
    public static BooleanProperty newAlternativeLanguageSwitcherProperty(Context context) {
        JsonProperty jsonProperty = new JsonProperty();
		jsonProperty.type = "boolean";
		jsonProperty.required = false;
		jsonProperty.id = ID_ALT_SWITCHER;
		jsonProperty.title = context.getString(R.string.enter_alternative_language);
		return new BooleanProperty(jsonProperty);
	}
	
    /**
     * Required text field whose length limit is the SyiAd title maximum; the description builder
     * below does the same with the description maximum.
     */
    public static TextProperty newAlternativeLanguageTitleProperty(Context context) {
        JsonProperty jsonProperty = new JsonProperty();
        jsonProperty.type = "text";
        jsonProperty.title = context.getString(R.string.title_in_alternative_language);
        jsonProperty.required = true;
        jsonProperty.id = ID_ALT_TITLE;
        jsonProperty.constraints = new JsonProperty.JsonConstraints();
        jsonProperty.constraints.max_text_length = SyiAd.MAX_TITLE_LENGTH;
        return new TextProperty(jsonProperty);
   }
	
    public static TextProperty newAlternativeLanguageDescriptionProperty(Context context) {
        JsonProperty jsonProperty = new JsonProperty();
        jsonProperty.type = "text";
        jsonProperty.title = context.getString(R.string.description_in_alternative_language);
        jsonProperty.required = true;
        jsonProperty.id = ID_ALT_DESCRIPTION;
        jsonProperty.constraints = new JsonProperty.JsonConstraints();
        jsonProperty.constraints.max_text_length = SyiAd.MAX_DESCRIPTION_LENGTH;
        return new TextProperty(jsonProperty);
     }
}
