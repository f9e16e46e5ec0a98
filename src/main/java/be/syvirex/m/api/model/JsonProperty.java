/*
 * Describes one ad form field as the API sends it: a type string matching one of the TYPE_
 * constants, an id, a title, a required flag and optional constraints. Static factories build the
 * title, description and price fields locally. The price field carries five options, each pairing
 * a fixed key with a label from string resources, and has a constraint of at most one possible
 * value.
 */
package be.syvirex.m.api.model;

import android.content.res.Resources;

import be.syvirex.m.R;

import java.util.ArrayList;
import java.util.List;

import nl.brisabex.android.datamodel.ValuePair;

public class JsonProperty {
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_URL = "url";
    public static final String TYPE_LOCALIZED_TEXT = "localized_text";
    public static final String TYPE_OPTION = "option";
    public static final String TYPE_YEAR = "year";
    public static final String TYPE_YEAR_MONTH = "year_month";
    public static final String TYPE_BOOLEAN = "boolean";
    public static final String TYPE_INTEGER = "integer";
    public static final String TYPE_PRICE = "price";
    public static final String TYPE_UNKNOWN = "unknown";

    public String title;
    public String id;
    public String type;
    public String form_hint_html;
    public boolean required;
    public JsonConstraints constraints;

    /**
     * Create new mocked up title property.
     *
     * @return JsonProperty
     */
    public static JsonProperty newTitleProperty() {
        // Only type, id and required are set here; title and constraints stay null.
        JsonProperty property = new JsonProperty(TYPE_LOCALIZED_TEXT, "title");
        property.required = true;
        return property;
    }

    /**
     * Create new mocked up description property.
     *
     * @return JsonProperty
     */
    public static JsonProperty newDescriptionProperty() {
        JsonProperty property = new JsonProperty(TYPE_LOCALIZED_TEXT, "description");
        property.required = true;
        return property;
    }

    /**
     * Create new mocked up price property.
     *
     * @return JsonProperty
     */
    public static JsonProperty newPriceProperty(Resources resources) {
        // Unlike the title and description factories, this one needs Resources, because its title
        // and option labels come from string resources.
        JsonProperty property = new JsonProperty(TYPE_PRICE, "bedragplaats");
        property.required = true;
        property.title = resources.getString(R.string.price);
        property.constraints = new JsonConstraints();
        // Together with possible_values, this sets a limit of one possible value.
        property.constraints.max_possible_values = 1;
        property.constraints.possible_values = new ArrayList<ValuePair>();
        ValuePair fixedPrice = new ValuePair("fixed", resources.getString(R.string.price_fixed));
        ValuePair priceGratis = new ValuePair("gratis", resources.getString(R.string.price_gratis));
        ValuePair priceRuilen = new ValuePair("ruilen", resources.getString(R.string.price_ruilen));
        ValuePair priceTeab = new ValuePair("teab", resources.getString(R.string.price_teab));
        ValuePair priceNvt = new ValuePair("nvt", resources.getString(R.string.price_nvt));

        // The ArrayList keeps insertion order, so consumers see fixed first and nvt last.
        property.constraints.possible_values.add(fixedPrice);
        property.constraints.possible_values.add(priceGratis);
        property.constraints.possible_values.add(priceRuilen);
        property.constraints.possible_values.add(priceTeab);
        property.constraints.possible_values.add(priceNvt);
        return property;
    }

    /**
     * Leaves every field null or false; callers fill the public fields afterwards.
     */
    public JsonProperty() {
    }

    public JsonProperty(String type, String id) {
        this.type = type;
        this.id = id;
    }

    @Override
    public String toString() {
        // Leaves out constraints and form_hint_html.
        return "JsonProperty{" +
                "title='" + title + '\'' +
                ", type='" + type + '\'' +
                ", id='" + id + '\'' +
                ", required=" + required +
                '}';
    }

    /**
     * All numeric limits are boxed Integers, so a constraint the API leaves out stays null instead
     * of reading as 0.
     */
    public static class JsonConstraints {
        public List<ValuePair> possible_values;
        public Integer max_text_length;
        public Integer range_start;
        public Integer range_end;
        public Integer max_possible_values;
        public Integer maximum_price;
        public Integer minimum_price;
    }
}
